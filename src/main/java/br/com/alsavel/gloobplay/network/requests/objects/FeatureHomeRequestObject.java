package br.com.alsavel.gloobplay.network.requests.objects;

/**
 * One item of /featured_home.json; the app reads none of its fields.
 */
public class FeatureHomeRequestObject {
}
