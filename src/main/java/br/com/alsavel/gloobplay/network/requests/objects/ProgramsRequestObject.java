/*
 * Gson fills this from a programs page, mapping the JSON key results to the programs field and
 * next to next.
 */
package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.models.Program;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of /programs.json. next is null on the last page.
 */
public class ProgramsRequestObject {

    @Expose
    @SerializedName("results")
    private List<Program> programs;

    @Expose
    @SerializedName("next")
    private String next;

    /**
     * Null when the page has no results key, since Gson leaves absent fields unset.
     */
    public List<Program> getPrograms() {
        return programs;
    }

    public String getNext() {
        return next;
    }
}
