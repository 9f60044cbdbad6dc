/*
 * Receives the outcome of a playlist load and moves the Player on. On success it stores the
 * playlist and sets up hit tracking. It then checks geofencing, loads the child video that holds
 * the stored position, or loads the video itself. On failure it reports an error to the Player.
 */
package com.selvoro.player;

import android.util.Log;

import com.selvoro.player.util.BasicCallbacksHandler;

import java.io.FileNotFoundException;

final class PlaylistCallbacks extends BasicCallbacksHandler {
	final Player player;
	
	PlaylistCallbacks(Player player) {
		this.player = player;
	}

	@Override
	public final void onError(Object result) {
		// A null result, which PlaylistResponseHandler sends for a bad status or body, reports
		// PLAYBACK_FAILED; a FileNotFoundException or subclass gives VIDEO_NOT_FOUND.
		Exception e = (Exception) result;
        Error error = Error.PLAYBACK_FAILED;
        
        if (e != null) {
        	Log.e("WMPlayer", "Playlist load error: " + e.getMessage(), e);
        	
        	if (FileNotFoundException.class.isAssignableFrom(e.getClass()))
    			error = Error.VIDEO_NOT_FOUND;
        	
        } else {
        	Log.e("WMPlayer", "Playlist load error");
        }
        
        player.notifyError(error, e, null);
	}

	@Override
	public final void onSuccess(Object playlist) {
		player.playlist = (Playlist) playlist;
		Player.setUpHitTracker(player);
		
		if (player.video().geofencing) {
			Player.checkGeofencingThenLoad(player);
			
		} else if (player.hasChildVideos()) {
			int numberOfPlaylistVideos = player.video().getChildren().size();
			int playlistIndex = 0;
    		
			// Find the child video that contains the stored offset, keeping the offset relative to it
			for (; playlistIndex < numberOfPlaylistVideos - 1; playlistIndex++) {    			
    			if (player.playbackState.position <= player.video().getChildren().get(playlistIndex).getCurrentResource().duration)
    				break;
    			
    			player.playbackState.position -= player.video().getChildren().get(playlistIndex).getCurrentResource().duration;
    		}
	    	    	
	        Player.loadVideo(player, player.video().getChildren().get(playlistIndex));
	        
		} else {		    	
	        Player.loadVideo(player, player.video());
	    }
	}
}
