/*
 * Reports a view hit in two HTTP steps. sendFirstHit requests baseUrl/hits/accountId/videoId. On a
 * 200 reply, FirstHitCallback appends a signature of the reply body to the body and requests that
 * longer path with app and os query parameters. The caller must set the fields before
 * sendFirstHit, and the callback reads them again.
 */
package com.selvoro.player;

import android.util.Log;

import com.selvoro.player.signing.UrlSigner;
import com.selvoro.player.util.HttpHelper;
import com.selvoro.player.util.PlayerFactory;

import java.net.HttpURLConnection;

public final class HitTracker {
	long accountId;
	long videoId;
	String baseUrl;
	String authToken;
	
	/**
	 * Sends the first hit, GET baseUrl/hits/accountId/videoId; FirstHitCallback answers it with the
	 * second one.
	 */
	void sendFirstHit() {
		HttpHelper.asyncGet(baseUrl + "/hits/" + accountId + "/" + videoId, authToken, new FirstHitCallback());
	}
	
	final class FirstHitCallback extends HttpHelper.ResponseCallback {
	
		@Override
		public final void onSuccess(String response) {
			try {
				// Any other status, or an exception while signing or sending, is only logged, and
				// no second request is made.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					PlayerFactory.createEventSink();
					String secret = "<SIGNING_SALT>";
					// The hit path carries the response followed by its salted signature
					String eventPayloadSignature = UrlSigner.signWithSecret(response + secret);
					String eventPayload = response + eventPayloadSignature;					
					// Example: a reply body of abc with signature S gives
					// baseUrl/hits/accountId/videoId/abcS?type=app&os=android.
					String fullUrl = baseUrl + "/hits/" + accountId + "/" + videoId + "/" + eventPayload + "?type=app&os=android";					
					PlayerFactory.resetEventSink();					
					HttpHelper.asyncGet(fullUrl, authToken, new HttpHelper.ResponseCallback());
					
				} else {
					Log.e("WMPlayer", "Error when processing first hit get - bad status code " + statusCode + ", response: " + response);
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("WMPlayer", "Error when processing first hit get: " + e);
			}
		}
	}
}
