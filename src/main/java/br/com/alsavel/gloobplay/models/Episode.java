/*
 * Episode data model filled from JSON through Gson field names, passed between Android components
 * as a Parcelable and sortable newest first. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so a field added to one must go in at the same position in the
 * other. Dates travel as epoch milliseconds, with -1 standing for null. compareTo orders by
 * createdAt, which maps to the first publish date, descending, and then by id descending.
 */
package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Episode implements Parcelable, Comparable<Episode> {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("id_globo_videos")
    private int videoId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("number")
    private int number;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("image_cropped")
    private String image_cropped;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("content_rating")
    private String contentRating;

    @Expose
    @SerializedName("program")
    private Program program;

    @SerializedName("program_name")
    private String program_name;

    @Expose
    @SerializedName("season")
    private Season season;

    /**
     * These initial values apply when the JSON omits the key, since Gson can build the object
     * through the no-arg constructor: live starts false and blocked starts true.
     */
    @Expose
    @SerializedName("live")
    private boolean live = false;

    @Expose
    @SerializedName("blocked")
    private boolean blocked = true;

    @Expose
    @SerializedName("exhibition_date")
    private Date exhibitionDate;

    @Expose
    @SerializedName("first_publish_date")
    private Date createdAt;

    @Expose
    @SerializedName("categories")
    private String[] category;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public int getNumber() {
        return number;
    }

    public String getCroppedImage() {
        return image_cropped;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCroppedImage(String image_cropped) {
        this.image_cropped = image_cropped;
    }

    public String getContentRating() {
        return contentRating;
    }

    public void setContentRating(String contentRating) {
        this.contentRating = contentRating;
    }

    public Program getProgram() {
        return program;
    }

    public String getProgramName() {
        return program_name;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public Season getSeason() {
        return season;
    }

    public void setSeason(Season season) {
        this.season = season;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        // Returns only the first category. A null or empty array yields an empty string, so
        // callers never receive null here.
        return (category != null && category.length > 0) ? category[0] : "";
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public Episode() {
    }

    /**
     * Each read must match the type and position of the write in writeToParcel, or every later
     * field is read from the wrong bytes.
     */
    protected Episode(Parcel in) {
        this.id = in.readInt();
        this.videoId = in.readInt();
        this.title = in.readString();
        this.number = in.readInt();
        this.image = in.readString();
        this.image_cropped = in.readString();
        this.description = in.readString();
        this.contentRating = in.readString();
        this.program = in.readParcelable(Program.class.getClassLoader());
        this.program_name = in.readString();
        this.season = in.readParcelable(Season.class.getClassLoader());
        this.category = in.createStringArray();
        this.blocked = in.readByte() != 0;
        long tmpCreatedAt = in.readLong();
        // -1 is the marker that writeToParcel uses for a null date, and it is mapped back to null
        // here.
        this.createdAt = tmpCreatedAt == -1 ? null : new Date(tmpCreatedAt);
        long tmpExhibitionDate = in.readLong();
        this.exhibitionDate = tmpExhibitionDate == -1 ? null : new Date(tmpExhibitionDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.videoId);
        dest.writeString(this.title);
        dest.writeInt(this.number);
        dest.writeString(this.image);
        dest.writeString(this.image_cropped);
        dest.writeString(this.description);
        dest.writeString(this.contentRating);
        // Program and Season must themselves be Parcelable; the reader rebuilds them with their
        // own class loaders.
        dest.writeParcelable(this.program, 0);
        dest.writeString(this.program_name);
        dest.writeParcelable(this.season, 0);
        dest.writeStringArray(this.category);
        // The boolean goes out as a single byte, 1 or 0, matching readByte in the Parcel
        // constructor.
        dest.writeByte(blocked ? (byte) 1 : (byte) 0);
        dest.writeLong(this.createdAt != null ? this.createdAt.getTime() : -1);
        dest.writeLong(this.exhibitionDate != null ? this.exhibitionDate.getTime() : -1);
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel source) {return new Episode(source);}

        @Override
        public Episode[] newArray(int size) {return new Episode[size];}
    };

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public int compareTo(Episode o) {
        // Calling compareTo on o against this reverses the natural Date order, so a later first
        // publish date sorts first. Both episodes need a non-null createdAt. Example: an episode
        // published today sorts ahead of one published yesterday.
        int dateComp = o.getCreatedAt().compareTo(this.getCreatedAt());
        // When the dates are equal, the higher id comes first, so id 9 sorts before id 4.
        if (dateComp == 0) {
            if (o.getId() > this.getId()) {
                return 1;
            } else if (o.getId() < this.getId()) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return dateComp;
        }
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getExhibitionDate() {
        return exhibitionDate;
    }
}
