/*
 * Follows the video surface's lifecycle for a LocalVideoPlayer. Creation stores the holder and
 * opens the source. A size change may start a play that was waiting for the surface to match the
 * video. Destruction clears the holder and hides the controls.
 */
package com.selvoro.player;

import android.util.Log;
import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {
	final LocalVideoPlayer owner;

	SurfaceCallback(LocalVideoPlayer videoPlayer) {
		owner = videoPlayer;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("WMPlayer", "surfaceChanged: width=" + width + ", height=" + height);
		owner.surfaceView.surfaceWidth = width;
		owner.surfaceView.surfaceHeight = height;
		boolean playRequested = owner.targetState == BasePlayer.PlayerStatus.PLAYING;
		boolean sizeMatchesVideo = owner.player.playbackState.videoWidth == width && owner.player.playbackState.videoHeight == height;
		
		// Starts only when play was requested and the surface has the video's exact size, such as
		// 1280x720 after setFixedSize(1280, 720); the engine checked here is the Player's
		// mediaPlayer field.
		if (owner.player.mediaPlayer != null && playRequested && sizeMatchesVideo)
			owner.start();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		owner.surfaceHolder = holder;
		owner.surfaceView.surfaceWidth = holder.getSurfaceFrame().width();
		owner.surfaceView.surfaceHeight = holder.getSurfaceFrame().height();
		Log.d("WMPlayer", "surfaceCreated: width=" + owner.surfaceView.surfaceWidth + ", height=" + owner.surfaceView.surfaceHeight);
		owner.openVideo();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		owner.surfaceView.surfaceHeight = 0;
		owner.surfaceView.surfaceWidth = 0;
		// With the holder null, openVideo does nothing until the surface is created again.
		owner.surfaceHolder = null;
		owner.player.showMediaControls(false);
	}
}
