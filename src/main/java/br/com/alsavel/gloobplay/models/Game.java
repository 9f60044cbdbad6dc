package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A game from /games.json. Its url is the web address of the game itself. Lists of games are
 * shown in the order set by compareTo.
 */
public class Game implements Parcelable, Comparable<Game> {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("order")
    private int order;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Lowest "order" first, so the server decides where each game appears.
     */
    @Override
    public int compareTo(Game o) {
        return Integer.compare(order, o.order);
    }

    public Game() {
    }

    protected Game(Parcel in) {
        this.name = in.readString();
        this.image = in.readString();
        this.url = in.readString();
        this.order = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.url);
        dest.writeInt(this.order);
    }

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {return new Game(source);}

        @Override
        public Game[] newArray(int size) {return new Game[size];}
    };
}
