package br.com.alsavel.gloobplay.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view for pre-roll ads, declared in the player layouts. VideoView's own pause and resume
 * serve as the AdVideoPlayer controls.
 */
public class GloobAdVideoPlayer extends VideoView implements AdVideoPlayer {

    public GloobAdVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
