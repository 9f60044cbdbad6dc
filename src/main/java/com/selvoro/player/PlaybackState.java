/*
 * Mutable playback values that a Player shares with its backends and callbacks, read and written
 * directly.
 */
package com.selvoro.player;

final class PlaybackState {
	boolean canPause;
	boolean canSeekBackward;
	boolean canSeekForward;
	int bufferPercentage;	
	int duration;
	int position;
	int viewHeight;
	int viewWidth;
	int videoHeight;
	int videoWidth;
	boolean hasStarted;
}
