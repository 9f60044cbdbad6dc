package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container that lets its single child be as large as it wants in both directions and scrolls it
 * both ways by dragging. Taps still reach the child: a touch becomes a drag only once it has moved
 * past the touch slop.
 */
public class TwoDimensionScrollView extends FrameLayout {

    private final int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mDragging = false;

    public TwoDimensionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The child keeps a fixed size it asks for; otherwise it is measured without bounds.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        child.measure(unboundedSpec(lp.width), unboundedSpec(lp.height));
    }

    private static int unboundedSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            default:
                mDragging = false;
                return true;
        }
    }

    /**
     * Keeps the scroll inside the child: from 0 to how much larger than this view the child is.
     */
    @Override
    public void scrollTo(int x, int y) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int maxX = Math.max(0, child.getWidth() - getWidth());
        int maxY = Math.max(0, child.getHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }
}
