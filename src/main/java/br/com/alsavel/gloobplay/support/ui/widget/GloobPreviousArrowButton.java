package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Finder;

/**
 * "Back" arrow with a label. Clicks arrive only through the inner touch area, which shows the
 * arrow pressed and then calls the listener given to {@link #setOnClickListener}.
 */
public class GloobPreviousArrowButton extends LinearLayout implements View.OnClickListener {

    protected ImageButton mBackButton;
    protected GloobTextView mBackText;
    protected View mTouchArea;

    private View.OnClickListener clickListener;

    public GloobPreviousArrowButton(Context context) {
        super(context);
        init(context);
    }

    public GloobPreviousArrowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GloobPreviousArrowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the white arrow; subclasses recolour it or inflate another layout with the same ids.
     */
    protected void init(Context context) {

        inflate(context, R.layout.bt_arrow_previous_white, this);

        mBackButton = Finder.findViewById(this, R.id.bt_arrow_previous_bt);
        mBackText = Finder.findViewById(this, R.id.bt_arrow_previous_text);
        mTouchArea = Finder.findViewById(this, R.id.bt_arrow_previous_touch_area);

        mTouchArea.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stored rather than passed to super: clicks come only through the touch area.
        this.clickListener = l;
    }

    @Override
    public void onClick(View view) {
        // custom pressed state: the arrow never gets the touch itself, so it is pressed by hand
        // and released 50 ms later.
        mBackButton.setPressed(true);
        mBackButton.invalidate();
        mBackButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackButton.setPressed(false);
                mBackButton.invalidate();
            }
        }, 50);
        if (clickListener != null) {
            // The listener receives the touch area view.
            clickListener.onClick(view);
        }
    }
}
