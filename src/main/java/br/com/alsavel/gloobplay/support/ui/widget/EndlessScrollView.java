package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener whenever it is scrolled to the bottom of its content, so more
 * content can be loaded.
 */
public class EndlessScrollView extends ScrollView {

    private OnScrollToEnd mOnScrollToEnd;

    public EndlessScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollToEndListener(OnScrollToEnd listener) {
        mOnScrollToEnd = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(getChildCount() - 1);
        // Fires on every scroll step that lands at (or past) the bottom; the listener guards
        // against requesting twice.
        if (mOnScrollToEnd != null && content != null && content.getBottom() - (getHeight() + t) <= 0) {
            mOnScrollToEnd.hasReachedEnd();
        }
    }

    public interface OnScrollToEnd {
        /** Called when the view is scrolled to the end of its content. */
        void hasReachedEnd();
    }
}
