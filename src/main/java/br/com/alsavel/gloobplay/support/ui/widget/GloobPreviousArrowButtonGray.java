/*
 * A gray variant of the previous-arrow button. Its init inflates the button layout, binds the
 * arrow, label and touch area into the fields it inherits, and sends touch-area clicks to this
 * view's own click handling. It then recolors the label with the violet color and tints the arrow
 * gray.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Finder;

public class GloobPreviousArrowButtonGray extends GloobPreviousArrowButton {

    public GloobPreviousArrowButtonGray(Context context) {
        super(context);
    }

    public GloobPreviousArrowButtonGray(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GloobPreviousArrowButtonGray(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {

        inflate(context, R.layout.bt_arrow_previous_white, this);

        mBackButton = Finder.findViewById(this, R.id.bt_arrow_previous_bt);
        mBackText = Finder.findViewById(this, R.id.bt_arrow_previous_text);
        mTouchArea = Finder.findViewById(this, R.id.bt_arrow_previous_touch_area);

        // The view itself is the listener, so a tap anywhere in the touch area goes through the
        // click logic it inherits.
        mTouchArea.setOnClickListener(this);

        mBackText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.menu_violet_background));
        // SRC_ATOP tints only the opaque pixels of the arrow drawable, so the arrow keeps its
        // shape and takes the gray color.
        mBackButton.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.gray), PorterDuff.Mode.SRC_ATOP);

    }
}
