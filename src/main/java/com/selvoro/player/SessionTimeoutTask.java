/*
 * Ends playback when a session times out. It reads the position, stops the Player, then gives that
 * position to the listener or, with no listener, shows a non-cancelable alert.
 */
package com.selvoro.player;

import android.app.AlertDialog;

final class SessionTimeoutTask implements Runnable {
	final Player player;
	
	SessionTimeoutTask(Player player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		// Read before stop() so the listener receives the position at the moment of timeout.
		int currentPosition = player.getCurrentPosition();
		player.stop();
		
		if (player.listener != null) {
			player.listener.onStreamingPauseTooLong(currentPosition);
			
		} else {
			new AlertDialog.Builder(player.context).setTitle("Tempo expirado")
											 .setMessage("O vídeo ficou pausado por muito tempo e a sessão expirou.")
											 .setPositiveButton("OK", null)
											 .setCancelable(false).show();
		}
	}
}
