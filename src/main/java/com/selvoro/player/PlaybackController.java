package com.selvoro.player;

/**
 * The backend PlayerFactory.createPlaybackController hands out. It is the cast backend under
 * another name (LocalVideoPlayer is final), not a third engine.
 */
public class PlaybackController extends CastPlayer {

	public PlaybackController(Player player) {
		super(player);
	}
}
