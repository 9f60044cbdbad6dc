package br.com.alsavel.gloobplay.network.requests;

import com.google.gson.Gson;

/**
 * The one Gson the app uses to read and store its models. Gson is thread-safe, so it is shared.
 */
public class GsonProvider {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
