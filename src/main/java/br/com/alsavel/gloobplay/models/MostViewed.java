package br.com.alsavel.gloobplay.models;

/**
 * Payload tag of the most-viewed broadcasts (BroadcastManager.Action); it carries no data.
 */
public class MostViewed {
}
