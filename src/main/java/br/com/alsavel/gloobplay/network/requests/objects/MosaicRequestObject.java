package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.models.Episode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of /episodes.json for the home mosaic. next is null on the last page.
 */
public class MosaicRequestObject {

    @Expose
    @SerializedName("results")
    private List<Episode> episodes;

    @Expose
    @SerializedName("next")
    private String next;

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getNext() {
        return next;
    }
}
