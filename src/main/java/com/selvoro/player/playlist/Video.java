package com.selvoro.player.playlist;

import java.util.Collections;
import java.util.List;

/**
 * A video of a playlist, read from the video service's JSON. A video made of parts lists them as
 * children, each with its own resources.
 */
public class Video {
	public String title;
	public String program;
	/**
	 * Playable only where the video service allows it, which the player asks before playing.
	 */
	public boolean geofencing;
	boolean live;
	public Poster poster;
	List<Video> children;
	List<Resource> resources;

	/**
	 * A media file of the video: its URL and its length in milliseconds.
	 */
	public static final class Resource {
		public int duration;
		public String url;
	}

	/**
	 * The still image that stands for the video.
	 */
	public static final class Poster {
		String url;

		public String getUrl() {
			return url;
		}
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * The parts of the video, empty when it has none.
	 */
	public List<Video> getChildren() {
		return children != null ? children : Collections.<Video>emptyList();
	}

	/**
	 * The resource that is played: the first one listed.
	 */
	public Resource getCurrentResource() {
		return resources.get(0);
	}
}
