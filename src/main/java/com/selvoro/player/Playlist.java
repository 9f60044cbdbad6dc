package com.selvoro.player;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selvoro.player.playlist.Video;

/**
 * What the video service answers for a video id: the video and the account that hits are counted
 * for.
 */
class Playlist {
	long accountId;
	Video video;

	/**
	 * Reads a playlist, or returns null when the text is not one.
	 */
	static Playlist fromJson(String json) {
		try {
			Playlist playlist = new Gson().fromJson(json, Playlist.class);
			return playlist != null && playlist.video != null ? playlist : null;
			
		} catch (JsonParseException e) {
			return null;
		}
	}
}
