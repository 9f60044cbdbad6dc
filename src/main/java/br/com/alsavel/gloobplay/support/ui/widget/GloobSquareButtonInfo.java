/*
 * A square button for the info entry that works like the games button but inflates a different
 * layout. Each constructor binds the image, label and touch area. A touch-area tap briefly presses
 * the image and then passes the click on to the listener stored by setOnClickListener, which never
 * registers it on the layout.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Finder;

public class GloobSquareButtonInfo extends LinearLayout implements android.view.View.OnClickListener {

    protected ImageButton mSquareImage;
    protected GloobTextView mSquareText;
    protected ImageButton mTouchArea;

    /**
     * Stays null until a listener is set. Until then, taps only flash the image.
     */
    private View.OnClickListener clickListener;


    public GloobSquareButtonInfo(Context context) {
        super(context);
        init(context);
    }

    public GloobSquareButtonInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GloobSquareButtonInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public GloobSquareButtonInfo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context) {
        inflate(context, R.layout.bt_square_info, this);

        mSquareImage = Finder.findViewById(this, R.id.bt_square_bt);
        mSquareText = Finder.findViewById(this, R.id.bt_square_text);
        mTouchArea = Finder.findViewById(this, R.id.bt_square_touch_area);
        mTouchArea.setOnClickListener(this);

    }

    /**
     * Storing the listener here without calling super keeps the layout's own click handling
     * unused. The touch area is the only entry point.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l){
        this.clickListener = l;
    }

    @Override
    public void onClick(View view){
        // custom pressed state
        mSquareImage.setPressed(true);
        // Without this redraw, the pressed state set on the image would not show until something
        // else invalidated it.
        mSquareImage.invalidate();
        // The runnable clears the pressed state 50 ms later on the UI thread, which ends the
        // flash.
        mSquareImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSquareImage.setPressed(false);
                mSquareImage.invalidate();
            }
        }, 50);
        if (clickListener != null){
            // The forwarded view is the touch area, so a listener comparing against this layout
            // will not match.
            clickListener.onClick(view);
        }
    }
}
