package br.com.alsavel.gloobplay.support.ui.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width from its current width to a target width, re-laying it out on
 * every frame.
 */
public class ResizeWidthAnimation extends Animation {

    private final View mView;
    private final int mStartWidth;
    private final float mTargetWidth;

    /**
     * @param view        view whose {@code LayoutParams.width} is animated
     * @param targetWidth final width in pixels
     */
    public ResizeWidthAnimation(View view, float targetWidth) {
        mView = view;
        mStartWidth = view.getWidth();
        mTargetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().width = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
