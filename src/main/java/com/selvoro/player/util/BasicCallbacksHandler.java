package com.selvoro.player.util;

/**
 * Receives the outcome of a request that a response handler has already turned into an object.
 * Empty methods let subclasses override only what they need.
 */
public class BasicCallbacksHandler {

    public void onError(Object result) {}

    public void onSuccess(Object result) {}
}
