package br.com.alsavel.gloobplay.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ImageUtils {

    /**
     * Draws the drawable resource into a new bitmap of width x height dp. Returns null for
     * resource id 0 (no such drawable).
     */
    public static Bitmap loadImage(Context context, int resId, float width, float height) {
        if (resId == 0) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * density)),
                Math.max(1, Math.round(height * density)), Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
