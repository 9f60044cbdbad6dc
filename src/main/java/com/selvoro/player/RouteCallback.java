/*
 * Watches MediaRouter providers as they are added or change, and asks the Player to switch to
 * casting for each remote-playback route they expose.
 */
package com.selvoro.player;

import android.support.v7.media.MediaRouter;
import android.util.Log;

final class RouteCallback extends MediaRouter.Callback {
	final Player player;
	
	RouteCallback(Player player) {
		this.player = player;
	}
	
	private void scanRoutesForCast(MediaRouter.ProviderInfo provider) {
		// Scans the provider's full route list each time, so a changed provider can trigger the
		// switch again.
		for (MediaRouter.RouteInfo route : provider.getRoutes()) {
			// Each remote route triggers the call, so several routes trigger it several times.
			if (route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
				Log.d("WMPlayer", "Chromecast found: " + route.getName());
				Player.switchToCast(player);
			}
		}
	}

	@Override
	public final void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
		scanRoutesForCast(provider);
		super.onProviderAdded(router, provider);
	}

	@Override
	public final void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
		scanRoutesForCast(provider);
		super.onProviderChanged(router, provider);
	}
}
