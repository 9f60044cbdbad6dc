/*
 * A compound square button for the games entry. Every constructor inflates the same layout and
 * binds an image, a label and a transparent touch area. Only touch-area clicks reach onClick.
 * onClick shows the image as pressed for 50 ms and then forwards the click to the listener stored
 * by the overridden setOnClickListener.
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

public class GloobSquareButtonGames extends LinearLayout implements View.OnClickListener {

    protected ImageButton mSquareImage;
    protected GloobTextView mSquareText;
    protected ImageButton mTouchArea;

    /**
     * The caller's listener. While it is null, a tap only shows the press effect.
     */
    private View.OnClickListener clickListener;


    public GloobSquareButtonGames(Context context) {
        super(context);
        init(context);
    }

    public GloobSquareButtonGames(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GloobSquareButtonGames(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public GloobSquareButtonGames(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context) {

        inflate(context, R.layout.bt_square_games, this);

        mSquareImage = Finder.findViewById(this, R.id.bt_square_bt);
        mSquareText = Finder.findViewById(this, R.id.bt_square_text);
        mTouchArea = Finder.findViewById(this, R.id.bt_square_touch_area);
        mTouchArea.setOnClickListener(this);

    }

    /**
     * The listener is kept rather than passed to super, so it is never attached to the layout
     * itself. Clicks reach it only through the touch area.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l){
        this.clickListener = l;
    }

    @Override
    public void onClick(View view){
        // custom pressed state
        mSquareImage.setPressed(true);
        // Invalidating forces a redraw, so the pressed drawable appears at once instead of at the
        // next layout change.
        mSquareImage.invalidate();
        // The reset runs on the image's message queue 50 ms later, which gives a short visible
        // flash even though the image itself was never touched.
        mSquareImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSquareImage.setPressed(false);
                mSquareImage.invalidate();
            }
        }, 50);
        if (clickListener != null){
            // The argument is the touch-area view that was clicked, not this layout.
            clickListener.onClick(view);
        }
    }
}
