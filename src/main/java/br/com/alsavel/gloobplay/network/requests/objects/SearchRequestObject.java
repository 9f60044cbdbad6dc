package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.models.SearchResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: the programs and the first episode page from /search.json, or a further
 * episode page from /episodes.json?q=. Episodes are read as program/episode JSON objects.
 */
public class SearchRequestObject {

    private List<SearchResult> programs;
    private List<SearchResult> episodes;
    private int count;
    private String next;

    /**
     * Reads /search.json: "programs", "episodes", "count" (all matching episodes) and "next".
     */
    public static SearchRequestObject fromJson(JsonObject json) {
        SearchRequestObject result = new SearchRequestObject();
        result.programs = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("programs")) {
            JsonObject program = e.getAsJsonObject();
            result.programs.add(new SearchResult(program.get("id").getAsInt(), string(program, "title"),
                    null, 0, string(program, "image")));
        }
        result.episodes = episodes(json.getAsJsonArray("episodes"));
        result.count = json.get("count").getAsInt();
        result.next = string(json, "next");
        return result;
    }

    /**
     * Reads a page of /episodes.json: "results" and "next".
     */
    public static SearchRequestObject fromJsonAdditionalData(JsonObject json) {
        SearchRequestObject result = new SearchRequestObject();
        result.episodes = episodes(json.getAsJsonArray("results"));
        result.next = string(json, "next");
        return result;
    }

    private static List<SearchResult> episodes(JsonArray array) {
        List<SearchResult> list = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject episode = e.getAsJsonObject();
            JsonElement program = episode.get("program");
            JsonElement season = episode.get("season");
            list.add(new SearchResult(episode.get("id").getAsInt(), string(episode, "title"),
                    program == null || program.isJsonNull() ? null : string(program.getAsJsonObject(), "title"),
                    season == null || season.isJsonNull() ? 0 : season.getAsJsonObject().get("number").getAsInt(),
                    string(episode, "image")));
        }
        return list;
    }

    /**
     * The string under key, or null when it is absent or JSON null.
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public List<SearchResult> getPrograms() {
        return programs;
    }

    public List<SearchResult> getEpisodes() {
        return episodes;
    }

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }
}
