package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the player screen that reports every scroll change (user drags as well as
 * ObjectAnimator runs on "scrollY") to a listener.
 */
public class PlayerScrollView extends ScrollView {

    private OnScrollChangesListener mScrollChangesListener;

    public PlayerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangesListener(OnScrollChangesListener listener) {
        mScrollChangesListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangesListener != null) {
            mScrollChangesListener.onScrollChange(l, t);
        }
    }

    public interface OnScrollChangesListener {
        /** Called with the new horizontal and vertical scroll offsets. */
        void onScrollChange(int l, int t);
    }
}
