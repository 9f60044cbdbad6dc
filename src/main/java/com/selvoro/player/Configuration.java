package com.selvoro.player;

import java.util.Map;

/**
 * The options a Player was created with, merged over DefaultConfig.defaults.
 */
public class Configuration {

	/**
	 * Which video service the player talks to; each names the setting with the service URL.
	 */
	public enum Environment {
		PRODUCTION(R.string.player_video_service_url);

		final int videoServiceUrl;

		Environment(int videoServiceUrl) {
			this.videoServiceUrl = videoServiceUrl;
		}
	}

	final Environment environment;
	/**
	 * Start as soon as the video is loaded; without it playback waits for Player.play().
	 */
	final boolean autoPlay;
	/**
	 * Show the player's own media controls.
	 */
	final boolean displayControls;

	Configuration(Map<String, Object> options) {
		environment = (Environment) options.get("environment");
		autoPlay = (Boolean) options.get("autoPlay");
		displayControls = (Boolean) options.get("displayControls");
	}
}
