/*
 * Posted one second after a deferred seek to restore full volume and tell the Player that playback
 * has started.
 */
package com.selvoro.player;

final class VolumeResetTask implements Runnable {
	final LocalVideoPlayer owner;
	
	VolumeResetTask(LocalVideoPlayer videoPlayer) {
		owner = videoPlayer;
	}
	
	@Override
	public final void run() {
		owner.mediaPlayer.setVolume(1.0F, 1.0F);
		owner.player.onPlaybackStarted();
	}
}
