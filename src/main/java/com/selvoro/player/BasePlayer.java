/*
 * Defines the shared base for the local and cast players. It holds the owning Player, a current
 * state and a target state taken from the PlayerStatus constants, and defaults for optional
 * features. Subclasses move currentState as media prepares, plays or fails. targetState records
 * what the caller last asked for, so a later callback can act on it.
 */
package com.selvoro.player;

import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class BasePlayer implements MediaController.MediaPlayerControl {
	protected Player player;
	/**
	 * What the backend has reached, as opposed to targetState, which holds the last request (for
	 * example PLAYING, set by start() before preparation ends).
	 */
	protected int currentState;
	protected int targetState;
	
	protected static final class PlayerStatus {
		public static final int ERROR = 1;
		public static final int IDLE = 2;
		public static final int PAUSED = 3;
		public static final int RELEASED = 4;
		public static final int PLAYING = 5;
		public static final int PREPARED = 6;
		public static final int PREPARING = 7;
		
		private static final int allStates[] = new int[] {
			ERROR, IDLE, PAUSED, RELEASED, PLAYING, PREPARED, PREPARING
		};
		
		protected PlayerStatus() {
		}
	}
	
	BasePlayer(Player player) {
		this.player = player;
		currentState = targetState = PlayerStatus.IDLE;
	}
	
	public List<String> getTracks() {
		return Collections.emptyList();
	}
	
	public abstract View getView();
	
	public abstract void setDataSource(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;
	
	public boolean supportsType(String type) {
		return false;
	}
	
	public boolean canAdvance() {
		return false;
	}
	
	public abstract void stopPlayback();
	
	/**
	 * Only sets the shared buffer percentage to -1; a subclass that holds a media engine calls
	 * this first and then frees the engine.
	 */
	public void reset() {
		player.playbackState.bufferPercentage = -1;
	}
	
	public final boolean isIdleOrPreparing() {
		return currentState == PlayerStatus.IDLE || currentState == PlayerStatus.PREPARING;
	}
	
	/**
	 * True for PREPARED, PLAYING, PAUSED and RELEASED, the states in which the media engine can
	 * answer queries.
	 */
	public final boolean isPlayable() {
		return currentState != PlayerStatus.ERROR 
				&& currentState != PlayerStatus.IDLE && currentState != PlayerStatus.PREPARING;
	}
}
