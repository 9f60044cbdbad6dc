/*
 * Login session with user, access token, expiry and provider, filled from JSON and also parceled
 * for Android components. startNewSession stores this instance in GloobPreferences under one key.
 * getCurrentSession, isSignedIn, signOut and checkExpiration all read or clear that same entry, so
 * at most one session is current. The Parcel constructor mirrors writeToParcel field by field.
 */
package br.com.alsavel.gloobplay.models;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.alsavel.gloobplay.models.typeadapters.CustomDateTypeAdapter;
import br.com.alsavel.gloobplay.support.GloobPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Session implements Parcelable {

	private static final String CURRENT_SESSSION_KEY = "Session.CURRENT_SESSSION_KEY";
	
	@Expose
	@SerializedName("usuario")
	private User user;

	@Expose
	@SerializedName("access_token")
	private String accessToken;

	@Expose
	@SerializedName("expires_in")
	private Integer expiresIn;

	@Expose
	@SerializedName("autorizador")
	private Provider provider;
	
	/**
	 * The expiry date in the JSON is parsed by CustomDateTypeAdapter instead of by Gson's default
	 * date handling.
	 */
	@Expose
	@JsonAdapter(CustomDateTypeAdapter.class)
	@SerializedName("data_expiracao")
	private Date expiresAt;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Date getExpiresAt() {
		
		// When neither JSON nor Parcel supplied an expiry date, expiresIn is read as epoch
		// milliseconds, and the resulting date is cached in expiresAt for later calls.
		if(this.expiresAt == null){
			this.expiresAt = new Date(this.expiresIn);
		}
		
		return expiresAt;
	}
	
	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	
	/**
	 * Overwrites any stored session, which makes this instance the one returned by
	 * getCurrentSession.
	 */
	public void startNewSession() {
   	 	GloobPreferences.getInstance().putEntity(CURRENT_SESSSION_KEY, this);
    }
    
    public static Session getCurrentSession() {
   	 return GloobPreferences.getInstance().getEntity(CURRENT_SESSSION_KEY, Session.class);
    }

    public Session() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.user, 0);
        dest.writeString(this.accessToken);
        // writeValue keeps a null expiresIn, and readValue in the Parcel constructor restores it
        // as null.
        dest.writeValue(this.expiresIn);
        dest.writeParcelable(this.provider, flags);
        dest.writeLong(this.expiresAt != null ? this.expiresAt.getTime() : -1);
    }

    protected Session(Parcel in) {
        this.user = in.readParcelable(User.class.getClassLoader());
        this.accessToken = in.readString();
        this.expiresIn = (Integer) in.readValue(Integer.class.getClassLoader());
        this.provider = in.readParcelable(Provider.class.getClassLoader());
        long tmpExpiresAt = in.readLong();
        this.expiresAt = tmpExpiresAt == -1 ? null : new Date(tmpExpiresAt);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {return new Session(source);}

        @Override
        public Session[] newArray(int size) {return new Session[size];}
    };
    
    public static boolean isSignedIn(){
    	return GloobPreferences.getInstance().getEntity(CURRENT_SESSSION_KEY, Session.class) != null;
    }

	public static void signOut() {
		GloobPreferences.getInstance().remove(CURRENT_SESSSION_KEY);
	}

	public static void checkExpiration() {
		Session currentSession = Session.getCurrentSession();
		// This reads the field directly rather than calling getExpiresAt, so a stored session
		// without an expiry date is signed out even when expiresIn is set.
		if ( currentSession != null && (currentSession.expiresAt == null || currentSession.expiresAt.before(new Date())) ) {
			Session.signOut();
		}
	}
}
