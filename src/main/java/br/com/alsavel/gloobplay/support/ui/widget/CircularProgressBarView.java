package br.com.alsavel.gloobplay.support.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ring-shaped progress bar (0 to 100) drawn clockwise from the top over an optional background
 * ring. Used as a timer through {@link #setProgressWithAnimation}.
 */
public class CircularProgressBarView extends View {

    private float mProgress = 0;
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircularProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.WHITE);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.GRAY);
    }

    /** Colour of the progress arc. */
    public void setColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    /** Colour of the background ring (not of the whole view). */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarWidth(float width) {
        mProgressPaint.setStrokeWidth(width);
        invalidate();
    }

    /** A zero width hides the background ring. */
    public void setBackgroundProgressBarWidth(float width) {
        mBackgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Progress from 0 to 100; also the "progress" property animated below. */
    public void setProgress(float progress) {
        mProgress = Math.min(progress, 100f);
        invalidate();
    }

    /**
     * Starts animating the progress from its current value to the given one.
     *
     * @return the running animator, so the caller can cancel it
     */
    public ObjectAnimator setProgressWithAnimation(float progress, int duration, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", mProgress, progress);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(listener);
        animator.start();
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the wider stroke so the ring stays inside the view.
        float inset = Math.max(mProgressPaint.getStrokeWidth(), mBackgroundPaint.getStrokeWidth()) / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A stroke width of 0 would draw a hairline, so a zero-width ring is skipped.
        if (mBackgroundPaint.getStrokeWidth() > 0) {
            canvas.drawOval(mRect, mBackgroundPaint);
        }
        if (mProgressPaint.getStrokeWidth() > 0) {
            canvas.drawArc(mRect, -90, 360 * mProgress / 100, false, mProgressPaint);
        }
    }
}
