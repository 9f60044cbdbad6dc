/*
 * Holds the signed-in subscriber's client id, which Gson reads from the JSON key client_id, and
 * passes it between Android components as a Parcelable.
 */
package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in subscriber ("usuario" of the session).
 */
public class User implements Parcelable {

    @Expose
    @SerializedName("client_id")
    private String clientId;

    /**
     * The subscriber's id at the provider.
     */
    public String getCliendId() {
        return clientId;
    }

    public User() {
    }

    protected User(Parcel in) {
        // Reads the one string that writeToParcel writes; if fields are added, both methods must
        // keep the same order.
        this.clientId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.clientId);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {return new User(source);}

        @Override
        public User[] newArray(int size) {return new User[size];}
    };
}
