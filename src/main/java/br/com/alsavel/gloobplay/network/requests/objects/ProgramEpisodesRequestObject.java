package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.models.Episode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a program's episodes (/episodes.json?program_id=). next is null on the last page.
 */
public class ProgramEpisodesRequestObject {

    @Expose
    @SerializedName("results")
    private List<Episode> results;

    @Expose
    @SerializedName("next")
    private String next;

    public List<Episode> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
