/*
 * Turns an HTTP playlist reply into a Playlist for a BasicCallbacksHandler. A 200 reply that
 * Playlist.fromJson parses goes to onSuccess. Any other status, a null parse result or a transport
 * exception goes to onError.
 */
package com.selvoro.player;

import android.util.Log;

import com.selvoro.player.util.BasicCallbacksHandler;
import com.selvoro.player.util.HttpHelper;

import java.net.HttpURLConnection;

final class PlaylistResponseHandler extends HttpHelper.ResponseCallback {
	final BasicCallbacksHandler handler;
	
	PlaylistResponseHandler(BasicCallbacksHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onError(Exception e) {
		Log.e("Playlist", e.getMessage(), e);
		handler.onError(e);
	}

	@Override
	public final void onSuccess(String response) {
		Playlist playlist = null;
		
		if (statusCode == HttpURLConnection.HTTP_OK) {
			playlist = Playlist.fromJson(response);
			
			if (playlist != null) {
				handler.onSuccess(playlist);
				return;
			}
		}
		
		// Null here means a bad status or an unparsable body rather than an exception.
		handler.onError(null);
	}
}
