package br.com.alsavel.gloobplay.models;

/**
 * One program or episode found by the search, built by SearchRequestObject. For a program,
 * program is null and seasonNumber 0.
 */
public class SearchResult {

    private final int id;
    private final String title;
    private final String program;
    private final int seasonNumber;
    private final String image;

    public SearchResult(int id, String title, String program, int seasonNumber, String image) {
        this.id = id;
        this.title = title;
        this.program = program;
        this.seasonNumber = seasonNumber;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Title of the episode's program.
     */
    public String getProgram() {
        return program;
    }

    /**
     * Number of the episode's season, 0 without one.
     */
    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getImage() {
        return image;
    }
}
