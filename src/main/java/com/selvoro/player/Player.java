package com.selvoro.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.selvoro.player.listeners.EventListener;
import com.selvoro.player.playlist.Video;
import com.selvoro.player.util.AlertHelper;
import com.selvoro.player.util.DeviceUtils;
import com.selvoro.player.util.HttpHelper;
import com.selvoro.player.util.PlayerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one video of the video service. attachTo loads its playlist, signs the URL of the chosen
 * resource and plays it on the device (LocalVideoPlayer) or, once a cast route is found, on the
 * receiver (CastPlayer). The backends report back through the package methods below, which tell
 * the listener, keep the buffering indicator and the controls in step, send the first hit and stop
 * a video left paused too long.
 */
public class Player {
	/**
	 * A video paused this long (30 minutes) is stopped by SessionTimeoutTask.
	 */
	private static final long PAUSE_TIMEOUT = 30 * 60 * 1000L;
	private static Player instance;
	
	long videoId;
	Context context;
	PlaybackState playbackState = new PlaybackState();
	Playlist playlist;
	EventListener listener;
	/**
	 * The active backend: LocalVideoPlayer, or CastPlayer once a cast route is found.
	 */
	BasePlayer mediaPlayer;
	/**
	 * Null when the displayControls option is off.
	 */
	MediaController controlsView;
	BufferingIndicator bufferingIndicator;
	private final Configuration configuration;
	private final Handler handler = PlayerFactory.createHandler();
	private final Runnable sessionTimeoutTask = new SessionTimeoutTask(this);
	private final MediaRouter.Callback routeCallback = new RouteCallback(this);
	private HitTracker hitTracker;
	private String authenticationToken;
	private String payTvServiceProvider;
	/**
	 * The video or part being played, and whether onPlayReady was sent for the video.
	 */
	private Video current;
	private boolean ready;
	/**
	 * Where playback of the current video starts: the local backend seeks there once started, the
	 * cast receiver starts there.
	 */
	private int initialPosition;
	private boolean stopped;
	
	/**
	 * What identifies the device to the services.
	 */
	public static final class DeviceData {
		public final String udid;
		
		DeviceData(String udid) {
			this.udid = udid;
		}
	}
	
	/**
	 * The spinner shown while the video loads, prepares or seeks.
	 */
	@SuppressLint("ViewConstructor")
	static final class BufferingIndicator extends ProgressBar {
		boolean hidden;
		
		BufferingIndicator(Context context) {
			super(context);
			setIndeterminate(true);
			getIndeterminateDrawable().setColorFilter(DefaultConfig.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		void show() {
			hidden = false;
			setVisibility(View.VISIBLE);
		}
		
		void hide() {
			hidden = true;
			setVisibility(View.GONE);
		}
	}
	
	public Player(long videoId) {
		this(videoId, null);
	}
	
	/**
	 * The options (environment, autoPlay, displayControls, limited) replace the defaults they
	 * name.
	 */
	public Player(long videoId, Map<String, Object> options) {
		Map<String, Object> merged = new HashMap<String, Object>(DefaultConfig.defaults);
		
		if (options != null)
			merged.putAll(options);
		
		configuration = new Configuration(merged);
		this.videoId = videoId;
		instance = this;
	}
	
	/**
	 * The player created last.
	 */
	public static Player getInstance() {
		return instance;
	}
	
	/**
	 * Works without a player; udid is the id DeviceUtils makes.
	 */
	public static DeviceData getDeviceData(Context context) {
		return new DeviceData(DeviceUtils.getDeviceId(context));
	}
	
	static VideoCastManager getCastManager(Context context) {
		return VideoCastManager.getInstance(context);
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * The session token, sent as the cookie of the player's requests and to the cast receiver.
	 */
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	
	public String getAuthenticationToken() {
		return authenticationToken;
	}
	
	/**
	 * The slug of the subscriber's TV provider, sent with the playlist request.
	 */
	public void setPayTvServiceProvider(String payTvServiceProvider) {
		this.payTvServiceProvider = payTvServiceProvider;
	}
	
	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Builds the player inside the container and starts loading the video. The container gets two
	 * RelativeLayout children, the video surface and the buffering indicator, and host becomes the
	 * player's context.
	 */
	public void attachTo(ViewGroup container, Activity host) {
		context = host;
		mediaPlayer = PlayerFactory.createLocalPlayer(this);
		
		RelativeLayout videoLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoLayout.addView(mediaPlayer.getView(), videoParams);
		container.addView(videoLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout indicatorLayout = new RelativeLayout(context);
		bufferingIndicator = new BufferingIndicator(context);
		indicatorLayout.addView(bufferingIndicator, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		container.addView(indicatorLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		if (configuration.displayControls) {
			controlsView = new MediaController(context);
			controlsView.setBackgroundColor(DefaultConfig.backgroundColor);
			controlsView.setMediaPlayer(mediaPlayer);
			controlsView.setAnchorView(container);
		}
		
		MediaRouter.getInstance(context).addCallback(routeCallback);
		// GET <service>/playlist/<id>, with ?provider=<slug> when a provider is set.
		HttpHelper.asyncGet(videoServiceUrl() + "/playlist/" + videoId + (payTvServiceProvider != null ? "?provider=" + payTvServiceProvider : ""),
							authenticationToken, new PlaylistResponseHandler(new PlaylistCallbacks(this)));
	}
	
	private String videoServiceUrl() {
		return context.getString(configuration.environment.videoServiceUrl);
	}
	
	/**
	 * Starts or resumes playback. Before the video is loaded the request is kept until it is;
	 * after stop() the video is opened again where it stopped.
	 */
	public void play() {
		if (stopped) {
			stopped = false;
			MediaRouter.getInstance(context).addCallback(routeCallback);
			
			if (current != null)
				loadVideo(this, current);
		}
		
		mediaPlayer.start();
	}
	
	public void pause() {
		mediaPlayer.pause();
	}
	
	/**
	 * Releases the media, keeping the position for a later play().
	 */
	public void stop() {
		handler.removeCallbacks(sessionTimeoutTask);
		MediaRouter.getInstance(context).removeCallback(routeCallback);
		
		if (!stopped)
			playbackState.position = Math.max(getCurrentPosition(), initialPosition);
		
		stopped = true;
		mediaPlayer.stopPlayback();
		showMediaControls(false);
		
		if (listener != null)
			listener.onStop();
	}
	
	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}
	
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
	
	public int getDuration() {
		return mediaPlayer.getDuration();
	}
	
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}
	
	public void showMediaControls(boolean show) {
		if (controlsView != null) {
			if (show)
				controlsView.show();
			else
				controlsView.hide();
		}
	}
	
	/**
	 * Shows the controls for timeout milliseconds; 0 keeps them until hidden.
	 */
	void showMediaControls(int timeout) {
		if (controlsView != null)
			controlsView.show(timeout);
	}
	
	void toggleMediaControls() {
		if (controlsView != null)
			showMediaControls(!controlsView.isShowing());
	}
	
	Video video() {
		return playlist.video;
	}
	
	boolean hasChildVideos() {
		return !video().getChildren().isEmpty();
	}
	
	int getInitialPosition() {
		return initialPosition;
	}
	
	Video.Poster getPoster() {
		return video().poster;
	}
	
	/**
	 * Tells the listener, or shows the error's message when there is none. Returns true: the error
	 * is handled.
	 */
	boolean notifyError(Error error, Throwable throwable, ErrorData errorData) {
		bufferingIndicator.hide();
		
		if (listener != null)
			listener.onError(error, throwable, errorData);
		else
			new AlertHelper(context).showAlert(error.message, "OK");
		
		return true;
	}
	
	/**
	 * The first start of the video is reported as ready (and sends its first hit), every start as
	 * play. A start position left by stop() or a cast hand-over is applied here.
	 */
	void onPlaybackStarted() {
		handler.removeCallbacks(sessionTimeoutTask);
		bufferingIndicator.hide();
		
		if (initialPosition > 0) {
			int position = initialPosition;
			initialPosition = 0;
			mediaPlayer.seekTo(position);
		}
		
		if (!ready) {
			ready = true;
			hitTracker.sendFirstHit();
			
			if (listener != null)
				listener.onPlayReady();
		}
		
		if (listener != null)
			listener.onPlay();
	}
	
	/**
	 * Starts the pause timeout.
	 */
	void onPlaybackPaused() {
		handler.removeCallbacks(sessionTimeoutTask);
		handler.postDelayed(sessionTimeoutTask, PAUSE_TIMEOUT);
		
		if (listener != null)
			listener.onPause();
	}
	
	/**
	 * A finished part is followed by the next one; the end of the video goes to the listener.
	 */
	void onPlaybackCompleted() {
		List<Video> parts = video().getChildren();
		int next = parts.indexOf(current) + 1;
		
		if (next > 0 && next < parts.size())
			loadVideo(this, parts.get(next));
		else if (listener != null)
			listener.onCompletion();
	}
	
	/**
	 * The backend was asked to start before its media is ready.
	 */
	void onStartRequested() {
		bufferingIndicator.show();
	}
	
	/**
	 * Releases the backend's media after an error.
	 */
	void releaseMediaPlayer() {
		handler.removeCallbacks(sessionTimeoutTask);
		mediaPlayer.stopPlayback();
		showMediaControls(false);
	}
	
	/**
	 * Takes in the loaded playlist: its hits are counted for the playlist's account.
	 */
	static void setUpHitTracker(Player player) {
		player.hitTracker = PlayerFactory.createHitTracker();
		player.hitTracker.accountId = player.playlist.accountId;
		player.hitTracker.videoId = player.videoId;
		player.hitTracker.baseUrl = player.videoServiceUrl();
		player.hitTracker.authToken = player.authenticationToken;
	}
	
	/**
	 * Opens a video or part: signs the URL of its resource and hands it to the backend, starting
	 * it when autoPlay is set. It starts at the offset left in playbackState.position. While
	 * stopped it is only remembered, for play().
	 */
	static void loadVideo(Player player, Video video) {
		player.current = video;
		
		if (player.stopped)
			return;
		
		player.initialPosition = player.playbackState.position;
		player.playbackState.position = 0;
		
		try {
			player.mediaPlayer.setDataSource(PlayerFactory.createUrlSigner().sign(video.getCurrentResource().url));
			
			if (player.configuration.autoPlay)
				player.mediaPlayer.start();
			
		} catch (IOException e) {
			player.notifyError(Error.PLAYBACK_FAILED, e, null);
		}
	}
	
	/**
	 * A geofenced video is opened only when the video service allows it where the device is
	 * (GET <service>/geofencing/<id>); a refusal is an error.
	 */
	static void checkGeofencingThenLoad(final Player player) {
		HttpHelper.asyncGet(player.videoServiceUrl() + "/geofencing/" + player.videoId, player.authenticationToken, new HttpHelper.ResponseCallback() {
			@Override
			public void onError(Exception e) {
				player.notifyError(Error.PLAYBACK_FAILED, e, null);
			}
			
			@Override
			public void onSuccess(String response) {
				loadVideo(player, player.video());
			}
		});
	}
	
	/**
	 * A cast route was found: playback moves to the receiver from where it stands, and the local
	 * surface goes away. Later routes change nothing.
	 */
	static void switchToCast(Player player) {
		if (player.mediaPlayer instanceof CastPlayer)
			return;
		
		player.playbackState.position = Math.max(player.getCurrentPosition(), player.initialPosition);
		player.mediaPlayer.stopPlayback();
		View surface = player.mediaPlayer.getView();
		((ViewGroup) surface.getParent()).removeView(surface);
		player.bufferingIndicator.hide();
		player.mediaPlayer = PlayerFactory.createCastPlayer(player);
		
		if (player.controlsView != null)
			player.controlsView.setMediaPlayer(player.mediaPlayer);
		
		if (player.current != null)
			loadVideo(player, player.current);
	}
}
