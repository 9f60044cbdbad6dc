package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view. No custom font ships with the app, so it draws as a plain TextView.
 */
public class GloobTextView extends TextView {

    public GloobTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
