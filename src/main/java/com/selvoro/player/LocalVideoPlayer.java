/*
 * Plays a video on the device with Android's MediaPlayer, drawn into a SurfaceView that keeps the
 * video's aspect ratio. setDataSource stores the URI, and openVideo builds a new MediaPlayer only
 * when both a URI and a surface holder exist, so whichever of setDataSource and surfaceCreated
 * comes second starts preparation. MediaPlayer callbacks move currentState through PREPARING,
 * PREPARED and PLAYING or ERROR, and write sizes, buffering and capabilities into the Player's
 * shared playbackState. A seek requested before playback is held in pendingSeekPosition and
 * applied on the first rendered frame, with the volume muted until VolumeResetTask restores it.
 */
package com.selvoro.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public final class LocalVideoPlayer extends BasePlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
																  MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
																  MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Position to seek to once the first frame renders, 0 meaning none; seekTo sets it before the
	 * player is playable, and setDataSource and the deferred seek itself clear it.
	 */
	private int pendingSeekPosition;
	private Uri sourceUri;
	/**
	 * Added to the view's holder in the constructor, so surface creation, change and destruction
	 * reach this player.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
	/**
	 * Replaced on each deferred seek; the no-argument Handler constructor needs a Looper on the
	 * calling thread.
	 */
	private Handler handler;
	/**
	 * Package-visible so SurfaceCallback and VolumeResetTask can reach it; null while no media is
	 * open.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Set by SurfaceCallback when the surface is created and cleared when it is destroyed;
	 * openVideo does nothing while it is null.
	 */
	SurfaceHolder surfaceHolder;
	VideoSurfaceView surfaceView;
	
	@SuppressLint("ViewConstructor")
	final class VideoSurfaceView extends SurfaceView {
		/**
		 * Last known surface frame size, kept by SurfaceCallback and compared with the video size
		 * in onPrepared.
		 */
		int surfaceHeight;
		int surfaceWidth;
		
		public VideoSurfaceView(Context context) {
			super(context);
		}
		
		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// getDefaultSize takes the video dimension only for an UNSPECIFIED spec and otherwise
			// the spec's size, so the bounds usually come from the layout.
			int width = getDefaultSize(player.playbackState.videoWidth, widthMeasureSpec);
			int height = getDefaultSize(player.playbackState.videoHeight, heightMeasureSpec);
			Log.d("WMPlayer", "onMeasure: width=" + width + ", height=" + height);
		
			// Keep the video's aspect ratio inside the measured bounds
			if (player.playbackState.videoWidth > 0 && player.playbackState.videoHeight > 0) {
				// Example: a 1280x720 video in 1000x1000 bounds gives 1280*1000 > 1000*720, so
				// height becomes 1000*720/1280 = 562; a 720x1280 video takes the next branch, and
				// width becomes 1000*720/1280 = 562.
				if (player.playbackState.videoWidth * height > width * player.playbackState.videoHeight) {
					Log.d("WMPlayer", "image too tall, correcting");
					height = width * player.playbackState.videoHeight / player.playbackState.videoWidth;
					
				} else if (player.playbackState.videoWidth * height < width * player.playbackState.videoHeight) {
					Log.d("WMPlayer", "image too wide, correcting");
					width = height * player.playbackState.videoWidth / player.playbackState.videoHeight;
					
				} else {
					Log.d("WMPlayer", "aspect ratio is correct: " + width + "/" + height + "=" + player.playbackState.videoWidth + "/" + player.playbackState.videoHeight);
				}
			}
			
			Log.d("WMPlayer", "setting size to " + width + 'x' + height);
			
			// Records the final view size in the shared playbackState.
			player.playbackState.viewWidth = width;
			player.playbackState.viewHeight = height;
			
			setMeasuredDimension(width, height);
		}
		
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// Touches toggle the controls only once the media is playable; returning false leaves
			// the event unconsumed.
			if (isPlayable())
				player.toggleMediaControls();
			
			return false;
		}
		
		@Override
		public final boolean onTrackballEvent(MotionEvent event) {
			if (isPlayable())
				player.toggleMediaControls();
			
			return false;
		}
	}
	
	public LocalVideoPlayer(Player player) {
		super(player);
		surfaceView = new VideoSurfaceView(player.context);
		
		// A zero video size makes onMeasure skip aspect correction until onPrepared or
		// onVideoSizeChanged supplies real dimensions.
		player.playbackState.videoWidth = player.playbackState.videoHeight = 0;
		currentState = targetState = PlayerStatus.IDLE;
		surfaceView.getHolder().setSizeFromLayout();
		surfaceView.getHolder().addCallback(surfaceCallback);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.requestFocus();		
		// SurfaceCallback refreshes these values when the surface is created or changes size.
		surfaceView.surfaceWidth = surfaceView.getHolder().getSurfaceFrame().width();
		surfaceView.surfaceHeight = surfaceView.getHolder().getSurfaceFrame().height();
	}
	
	final void openVideo() {
		// With the source or the surface missing this returns at once, and the later of
		// setDataSource and surfaceCreated calls it again.
		if (sourceUri != null && surfaceHolder != null) {
			// Ask the system music player to pause
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			player.context.sendBroadcast(intent);
			// Frees any previous engine first, so a repeated open does not keep the old
			// MediaPlayer alive.
			release();
			
			try {
				// A position of -1 and a buffer of 0 mark a fresh load before any callback
				// arrives.
				player.playbackState.position = -1;
				player.playbackState.bufferPercentage = 0;
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				
				mediaPlayer.setDataSource(player.context, sourceUri);
				mediaPlayer.setDisplay(surfaceView.getHolder());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				
				// Set before prepareAsync, so isIdleOrPreparing stays true until onPrepared moves
				// the state on.
				currentState = PlayerStatus.PREPARING;				
				mediaPlayer.prepareAsync();
				
			} catch (Exception e) {
        		Log.w("WMPlayer", "Unable to open content on " + sourceUri, e);
        		currentState = PlayerStatus.ERROR;
        		targetState = PlayerStatus.ERROR;       		
    			// Sends setup failures through the same path as runtime errors; the combination of
    			// MEDIA_ERROR_UNKNOWN and extra 0 maps to PLAYBACK_FAILED.
    			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        	}			
		}	
	}
	
	/**
	 * Resets and then releases the engine, and hides the controls; targetState is kept, so a
	 * pending play request outlives a reopen.
	 */
	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = PlayerStatus.IDLE;
			player.showMediaControls(false);
		}
	}
	
	@Override
	public final View getView() {
		return surfaceView;
	}

	@Override
	public final void setDataSource(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		// Clears pendingSeekPosition, so a seek requested before this call is dropped; openVideo
		// starts only if the surface already exists.
		this.sourceUri = Uri.parse(url);
		pendingSeekPosition = 0;
		openVideo();
		surfaceView.requestLayout();
		surfaceView.invalidate();
	}
	
	@Override
	public final boolean canPause() {
		return player.playbackState.canPause;
	}
	
	@Override
	public final boolean canSeekBackward() {
		return player.playbackState.canSeekBackward;
	}

	@Override
	public final boolean canSeekForward() {
		return player.playbackState.canSeekForward;
	}

	@Override
	public final void stopPlayback() {
		// Releases the engine without resetting it first and leaves the media controls as they
		// are, unlike release().
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = PlayerStatus.IDLE;
		}
	}
	
	@Override
	public final void reset() {
		// Clears the buffer percentage through super, then frees the engine as release() does but
		// without hiding the controls.
		super.reset();
		
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = PlayerStatus.IDLE;
		}
	}
	
	@Override
	public final int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public final int getBufferPercentage() {
		return player.playbackState.bufferPercentage;
	}

	@Override
	public final int getCurrentPosition() {
		// Reports 0 until the media is prepared, and after an error.
		return isPlayable() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public final int getDuration() {
		return mediaPlayer != null && isPlayable() ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public final boolean isPlaying() {
		// Also counts a PLAYING state, which start() sets before the engine itself starts.
		return (mediaPlayer != null && mediaPlayer.isPlaying()) || currentState == PlayerStatus.PLAYING;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int bufferPercentage) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onBufferingUpdate()");
		player.playbackState.bufferPercentage = bufferPercentage;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onCompletion()");
		player.onPlaybackCompleted();
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onError(" + mp + ", " + what + ", " + extra + ')');
		player.releaseMediaPlayer();		
		currentState = PlayerStatus.ERROR;
		targetState = PlayerStatus.ERROR;
		Error error = Error.PLAYBACK_FAILED;		
		
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			switch (extra) {
			// MEDIA_ERROR_SYSTEM
			case Integer.MIN_VALUE:
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				error = Error.UNSUPPORTED_MEDIA;
				break;
				
			default:
				error = Error.PLAYBACK_FAILED;
			}
		}
		
		return player.notifyError(error, null, null);
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Applies the held seek once the first video frame is drawn; returning false leaves all
		// other info unhandled.
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			Log.d("WMPlayer", "DefaultMediaPlayer.onInfo(): MEDIA_INFO_VIDEO_RENDERING_START");
			
			if (pendingSeekPosition > 0)
				seekTo(pendingSeekPosition);			
		}
		
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onPrepared()");
		currentState = PlayerStatus.PREPARED;
		// Pause and seeking are allowed only when the duration reads above 0.
		player.playbackState.canSeekBackward = player.playbackState.canPause = player.playbackState.canSeekForward = getDuration() > 0;
		
		if (player.controlsView != null)
			player.controlsView.setEnabled(true);
		
		player.playbackState.videoWidth = mediaPlayer.getVideoWidth();
		player.playbackState.videoHeight = mediaPlayer.getVideoHeight();
		
		// With a nonzero video size that matches the surface, a requested play starts and the
		// controls show. Otherwise, when mid-video and not playing, showMediaControls(0) is
		// called. With a size mismatch, a requested play starts but no controls are shown here.
		// With a zero size, a requested play starts and the controls show.
		if (player.playbackState.videoWidth != 0 && player.playbackState.videoHeight != 0) {
			if (surfaceView.surfaceWidth == player.playbackState.videoWidth && surfaceView.surfaceHeight == player.playbackState.videoHeight) {	
				if (targetState == PlayerStatus.PLAYING) {
					start();
					
				} else {
					if (!isPlaying() && getCurrentPosition() > 0)
						player.showMediaControls(0);
					
					return;
				}
				
			} else {
				if (targetState == PlayerStatus.PLAYING)
					start();
				
				return;
			}
			
		} else if (targetState == PlayerStatus.PLAYING) {
			start();
		}
		
		player.showMediaControls(true);
	}

	@Override
	public final void onSeekComplete(MediaPlayer mp) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onSeekComplete()");
		
		// Hides the indicator that seekTo showed, once the seek lands.
		if (!player.bufferingIndicator.hidden)
			player.bufferingIndicator.hide();
	}

	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("WMPlayer", "DefaultMediaPlayer.onVideoSizeChanged()");
		
		player.playbackState.canSeekBackward = player.playbackState.canPause = player.playbackState.canSeekForward = getDuration() > 0;
		
		if (player.controlsView != null)
			player.controlsView.setEnabled(true);
		
		player.playbackState.videoWidth = width;
		player.playbackState.videoHeight = height;
		
		if (width != 0 && height != 0) {
			// Fixing the holder to the video size lets surfaceChanged report matching dimensions,
			// which SurfaceCallback needs before it starts a requested play; requestLayout reruns
			// onMeasure with the new aspect ratio.
			surfaceView.getHolder().setFixedSize(width, height);
			surfaceView.requestLayout();
		}
	}
	
	@Override
	public final void pause() {
		// Outside a playable state only the request is recorded, so onPrepared will not start
		// playback; onPlaybackPaused is called either way.
		if (isPlayable()) {
			mediaPlayer.pause();
			currentState = PlayerStatus.PAUSED;
		}
		
		targetState = PlayerStatus.PAUSED;
		player.onPlaybackPaused();
	}
	
	@Override
	public final void seekTo(int msec) {
		// A playable source with a duration of 0 or less refuses seeks; before it is playable the
		// seek is kept for the first rendered frame.
		if (isPlayable() && getDuration() <= 0) {
			Log.w("WMPlayer", "DefaultMediaPlayer.seekTo(): cannot seek on video without duration");
			
		} else if (mediaPlayer != null && isPlayable()) {
			Log.d("WMPlayer", "DefaultMediaPlayer.seekTo(): " + msec);
			player.bufferingIndicator.show();
			mediaPlayer.seekTo(msec);
			
			// Restore the volume muted by start() once the initial seek has settled
			if (pendingSeekPosition > 0) {
				pendingSeekPosition = 0;
				handler = new Handler();
				// One second later, VolumeResetTask unmutes and sends the started notification
				// that start() held back.
				handler.postDelayed(new VolumeResetTask(this), 1000L);
			}
			
		} else {
			Log.d("WMPlayer", "DefaultMediaPlayer.seekTo(): seekPositionWhenPrepared=" + msec);
			pendingSeekPosition = msec;
		}
	}
	
	@Override
	public final void start() {		
		// A start before preparation finishes tells the Player and records targetState only;
		// onPrepared or surfaceChanged calls start() again later.
		if (isIdleOrPreparing())
			player.onStartRequested();
		
		if (isPlayable())
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && currentState == PlayerStatus.RELEASED) {
				release();
				openVideo();
				
			} else {
				player.playbackState.hasStarted = true;
				currentState = PlayerStatus.PLAYING;
				mediaPlayer.start();
				
				// With a seek still pending, playback begins muted and the started notification is
				// left to VolumeResetTask.
				if (pendingSeekPosition > 0) {
        			mediaPlayer.setVolume(0.0F, 0.0F);
        		
        		} else {
        			player.onPlaybackStarted();
        		}
			}
		
		targetState = PlayerStatus.PLAYING;
	}
}
