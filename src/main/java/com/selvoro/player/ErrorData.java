package com.selvoro.player;

/**
 * Extra details of an error for EventListener.onError; the player passes none yet, so listeners
 * receive null.
 */
public class ErrorData {
}
