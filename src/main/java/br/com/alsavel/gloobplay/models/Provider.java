/*
 * A parcelable pair of a name and a logo. writeToParcel writes the name and then the image, and
 * the Parcel constructor reads them back in that same order. Any new field has to be added at the
 * same position in both.
 */
package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pay-TV provider (autorizador) that can sign the user in: listed by /autorizadores/ and held
 * by the Session.
 */
public class Provider implements Parcelable {

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Logo URL.
     */
    @Expose
    @SerializedName("image")
    private String image;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Provider() {
    }

    /**
     * Reads in writeToParcel's order; swapping these two reads would swap the name and the logo.
     */
    protected Provider(Parcel in) {
        this.name = in.readString();
        this.image = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.image);
    }

    /**
     * Android uses this to rebuild a Provider from a Parcel, for example when one is passed as an
     * intent extra.
     */
    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel source) {return new Provider(source);}

        @Override
        public Provider[] newArray(int size) {return new Provider[size];}
    };
}
