/*
 * Sends a video to a cast receiver and relays playback controls to it through the Cast companion
 * library's VideoCastManager. setDataSource builds a MediaInfo from the Player's video title,
 * program and poster. It picks either a video-id content type, with an optional token, or a type
 * guessed from the URL, then opens the library's controller activity or loads the media directly.
 * Each control method fetches the manager from the Player's context and forwards the call.
 * stopPlayback, pause, seekTo, start and isPlaying log and swallow exceptions.
 */
package com.selvoro.player;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;

import org.json.JSONObject;

public class CastPlayer extends BasePlayer {
	/**
	 * Private and assigned only here, so setDataSource opens the controller activity.
	 */
	private boolean useControllerActivity = true;
	
	public CastPlayer(Player player) {
		super(player);
	}
	
	@Override
	public final View getView() {
		// Playback happens on the receiver, so there is no local view and callers get null.
		return null;
	}

	@Override
	public final void setDataSource(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		metadata.putString(MediaMetadata.KEY_STUDIO, "");
		metadata.putString(MediaMetadata.KEY_TITLE, player.video().title);
		metadata.putString(MediaMetadata.KEY_SUBTITLE, player.video().program);
		
		// Both the small and the large image come from the same poster URL.
		Uri imageUrlSmall = Uri.parse(player.getPoster().getUrl());
		metadata.addImage(new WebImage(imageUrlSmall));
		
		Uri imageUrlLarge = Uri.parse(player.getPoster().getUrl());
		metadata.addImage(new WebImage(imageUrlLarge));
		
		JSONObject customData = new JSONObject();
		
		// A positive videoId takes priority over the URL: videoId 42 gives contentId "42" and an
		// application/video-id type, while videoId 0 uses the URL itself as contentId.
		String contentId = player.videoId > 0L ? Long.toString(player.videoId) : url;
		
		Log.i("WMPlayer", "Chromecast ContentId: " + contentId);
		
		MediaInfo.Builder builder = new MediaInfo.Builder(contentId);
		String contentType = "video/mp4";
		
		if (player.videoId > 0L) {
			contentType = "application/video-id";
			
			String authenticationToken = player.getAuthenticationToken();
			if (authenticationToken != null && authenticationToken.length() > 0) {
				// With a non-empty token the type becomes application/video-id; token="abc"; a
				// null or empty token leaves the bare type.
				contentType = String.format("%s; token=\"%s\"", "application/video-id", authenticationToken);
			}
			
		} else {
			// URL loads guess the type by substring in this order, first match wins; a URL
			// matching none keeps "video/mp4".
			if (url.contains(".m3u8"))
				contentType = "application/x-mpegurl";
			
			else if (url.contains(".mpd"))
				contentType = "application/dash+xml";
			
			else if (url.contains(".ism/manifest"))
				contentType = "application/vnd.ms-sstr+xml";
		}
		
		Log.i("WMPlayer", "Chromecast ContentType: " + contentType);
		
		MediaInfo info = builder.setContentType(contentType)
			.setCustomData(customData)
			.setStreamType(player.video().isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
			.setMetadata(metadata)
			.build();
		
		VideoCastManager manager = Player.getCastManager(player.getContext());
		
		if (useControllerActivity) {
			// Starts at the Player's initial position, whereas the direct load below resumes from
			// the Player's current position.
			manager.startVideoCastControllerActivity(player.getContext(), info, player.getInitialPosition(), true);
		} else {		
			try {
				manager.loadMedia(info, true, player.getCurrentPosition());
				
			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
				
			} catch (NoConnectionException e) {
				e.printStackTrace();
			}	
		}
	}
	
	@Override
	public boolean canPause() {
		return false;
	}
	
	@Override
	public boolean canSeekBackward() {
		return false;
	}
	
	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public final void stopPlayback() {
		try {
			Player.getCastManager(player.getContext()).stop();
		} catch (Exception e) {
			Log.e("WMPlayer", "[" + CastPlayer.class.getSimpleName() + "] error acessing cast device", e);
		}
	}
	
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		// Buffering is not tracked for the receiver, so the controller always sees 0.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// Narrows the library's long stream position to int; getDuration below does the same.
		return (int) Player.getCastManager(player.getContext()).getRemoteMediaPlayer().getApproximateStreamPosition();
	}

	@Override
	public int getDuration() {
		return (int) Player.getCastManager(player.getContext()).getRemoteMediaPlayer().getStreamDuration();
	}

	@Override
	public boolean isPlaying() {
		try {
			return Player.getCastManager(player.getContext()).isRemoteMediaPlaying();
		} catch (Exception e) {
			Log.e("WMPlayer", "[" + CastPlayer.class.getSimpleName() + "] error acessing cast device", e);
		}
		
		return false;
	}
	
	@Override
	public void pause() {
		try {
			Player.getCastManager(player.getContext()).pause();
		} catch (Exception e) {
			Log.e("WMPlayer", "[" + CastPlayer.class.getSimpleName() + "] error acessing cast device", e);
		}
	}
	
	@Override
	public void seekTo(int position) {
		try {
			Player.getCastManager(player.getContext()).seek(position);
		} catch (Exception e) {
			Log.e("WMPlayer", "[" + CastPlayer.class.getSimpleName() + "] error acessing cast device", e);
		}
	}
	
	@Override
	public void start() {
		try {
			// Play is sent only when media is already loaded on the receiver; otherwise start()
			// does nothing.
			if (Player.getCastManager(player.getContext()).isRemoteMediaLoaded())
				Player.getCastManager(player.getContext()).play();
		} catch (Exception e) {
			Log.e("WMPlayer", "[" + CastPlayer.class.getSimpleName() + "] error acessing cast device", e);
		}
	}
}
