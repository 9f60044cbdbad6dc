package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button. No custom font ships with the app, so it draws as a plain Button (keeping the
 * default background, which callers tint through getBackground()).
 */
public class GloobButton extends Button {

    public GloobButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
