package br.com.alsavel.gloobplay.player;

/**
 * The view a pre-roll ad plays in. The controller pauses and resumes it along with the screen.
 */
public interface AdVideoPlayer {

    void pause();

    void resume();
}
