package com.selvoro.player.util;

/**
 * The event sink PlayerFactory.createEventSink hands out. It carries no state.
 */
public class PlayerConfig {
}
