package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.ui.widget.GenericGloobList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A program (a show or a character) from /programs.json, also nested in every episode.
 */
public class Program implements Parcelable, GenericGloobList.IGenericListItem {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("image")
    private String image;

    /**
     * Whether the episodes are grouped into seasons. Absent in the JSON for most programs.
     */
    @Expose
    @SerializedName("linear")
    private Boolean linear;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    /**
     * The same image as getImage; the program has only one.
     */
    public String getImageUrl() {
        return image;
    }

    /**
     * An absent "linear" reads as false.
     */
    public Boolean getLinear() {
        return Boolean.TRUE.equals(linear);
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public Integer getValueForTag() {
        return id;
    }

    /**
     * Looks the program up in the list cached at start-up; null when it is not there.
     */
    public static Program getCachedProgramById(int id) {
        List<Program> programs = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class);
        for (Program p : programs) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    public Program() {
    }

    protected Program(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.linear = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeValue(this.linear);
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {return new Program(source);}

        @Override
        public Program[] newArray(int size) {return new Program[size];}
    };
}
