package com.selvoro.player.listeners;

import com.selvoro.player.Error;
import com.selvoro.player.ErrorData;

/**
 * Receives the player's events. Every method is empty, so a subclass overrides only what it needs.
 */
public class EventListener {

	/**
	 * Playback of a video started for the first time.
	 */
	public void onPlayReady() {
	}

	/**
	 * Playback started or resumed.
	 */
	public void onPlay() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	/**
	 * The video played to its end.
	 */
	public void onCompletion() {
	}

	public void onError(Error error, Throwable throwable, ErrorData errorData) {
	}

	/**
	 * The video stayed paused too long and was stopped; position is where it stood.
	 */
	public void onStreamingPauseTooLong(int position) {
	}
}
