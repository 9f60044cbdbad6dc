package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A season of a program, nested in each episode; it is a parent row of the program screen's
 * expandable grid, with its episodes as children.
 */
public class Season implements Parcelable, ParentListItem {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("number")
    private int number;

    /**
     * Filled on the program screen. Transient and left out of the parcel, because each of these
     * episodes holds this season again.
     */
    private transient List<Episode> episodes;

    public Season() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }

    @Override
    public List<?> getChildItemList() {
        return episodes;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    protected Season(Parcel in) {
        this.id = in.readInt();
        this.number = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.number);
    }

    public static final Creator<Season> CREATOR = new Creator<Season>() {
        @Override
        public Season createFromParcel(Parcel source) {return new Season(source);}

        @Override
        public Season[] newArray(int size) {return new Season[size];}
    };
}
