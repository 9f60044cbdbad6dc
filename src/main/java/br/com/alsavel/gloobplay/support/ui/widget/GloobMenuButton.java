package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Finder;

/**
 * Menu entry: an icon and a label, the label shown only while the menu is expanded. Icon and label
 * come from {@code android:src} and {@code android:text} in the XML. The whole entry takes the
 * clicks (the icon and label are not clickable).
 */
public class GloobMenuButton extends LinearLayout {

    // Attributes read from the XML; obtainStyledAttributes needs them in ascending id order.
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    ImageView mButton;
    private GloobTextView mLabel;

    public GloobMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.gloob_menu_button, this);
        mButton = Finder.findViewById(this, R.id.gloob_menu_button_icon);
        mLabel = Finder.findViewById(this, R.id.gloob_menu_button_label);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mButton.setImageDrawable(a.getDrawable(0));
        mLabel.setText(a.getText(1));
        a.recycle();
    }

    public void setIcon(Drawable icon) {
        mButton.setImageDrawable(icon);
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    /** Shows the label when the menu is expanded, hides it when collapsed. */
    public void setExpanded(boolean expanded) {
        mLabel.setVisibility(expanded ? VISIBLE : GONE);
    }

    /** Tints the icon. */
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        mButton.setColorFilter(color, mode);
    }

    public void setTextColor(int color) {
        mLabel.setTextColor(color);
    }

    /**
     * Fixes the icon to the avatar size of the menu, so any avatar picture keeps the entry as
     * large as the others.
     */
    public void setupSizeForMenuButton() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButton.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.avatar_menu_width);
        params.height = (int) getResources().getDimension(R.dimen.avatar_menu_height);
        mButton.setLayoutParams(params);
        mButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
