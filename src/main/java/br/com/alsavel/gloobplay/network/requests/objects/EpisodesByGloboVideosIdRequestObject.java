/*
 * Gson target for the episodes answer: it fills count and the results list of Episode objects from
 * the JSON keys of the same names.
 */
package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.models.Episode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of /medias?id_globo_videos=: the episodes playing that video.
 */
public class EpisodesByGloboVideosIdRequestObject {

    @Expose
    @SerializedName("count")
    private int count;

    @Expose
    @SerializedName("results")
    private List<Episode> results;

    public int getCount() {
        return count;
    }

    /**
     * Null when the answer has no results key, since Gson leaves absent fields unset.
     */
    public List<Episode> getResults() {
        return results;
    }
}
