/*
 * Persists user profiles per signed-in session: a set of up to three JSON profiles and one JSON
 * "current" profile, each under a key built from the session's access token. Every read
 * deserializes afresh from SharedPreferences, so there is no cached copy to keep in sync.
 * saveProfile and removeProfileById rebuild the whole set and write it back. The only instance
 * state is activeProfile, which is held in memory and never persisted.
 */
package br.com.alsavel.gloobplay.support;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ProfileManager {
    public final static Integer MAX_PROFILES = 3;

    /**
     * private constants
     */
    private static final String CURRENTPROFILE_KEY = "Profile.CURRENTPROFILE_KEY_%s";
    /**
     * With no signed-in session the template itself, "%s" included, is used as the key, so all
     * signed-out profiles share one key.
     */
    private static final String ALLPROFILES_KEY = "Profile.ALLPROFILES_KEY_%s";

    private static ProfileManager instance;
    private static final SharedPreferences mPrefs = GloobApplication.application().getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE);
    private Profile activeProfile;

    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }

        return instance;
    }

    public static Profile getCurrentProfile() {
        Profile profile = null;

        String profileRaw = mPrefs.getString(getFormattedCurrentProfileKey(), null);

        if (profileRaw != null) {
            profile = GsonProvider.getGson().fromJson(profileRaw, Profile.class);
        }

        return profile;
    }

    public static List<Profile> getAllProfiles() {
        List<Profile> profiles = new ArrayList<>();
        Set<String> profilesRaw = new HashSet<>();

        // The returned order follows the stored HashSet, so it is not stable; the empty set passed
        // in is only the fallback for an absent key.
        for (String profileRaw : mPrefs.getStringSet(getFormattedAllProfilesKey(), profilesRaw)) {
            Profile profile = GsonProvider.getGson().fromJson(profileRaw, Profile.class);
            // Profiles stored without an avatar get the first current avatar, "gato", in the
            // returned copy only; storage is not updated here.
            if (profile.getCurrentAvatar() == null || profile.getCurrentAvatar().equals("")) {
                profile.setCurrentAvatar(AvatarHelper.avatars[0]);
            }
            profiles.add(profile);
        }

        return profiles;
    }

    public static boolean setCurrentProfile(Profile currentProfile) {
        SharedPreferences.Editor editor = mPrefs.edit();

        String currentProfileKey = getFormattedCurrentProfileKey();
        editor.putString(
                currentProfileKey,
                GsonProvider.getGson().toJson(currentProfile)
        );

        // commit writes synchronously and reports success, unlike apply.
        return editor.commit();
    }

    private static String getFormattedCurrentProfileKey() {
        Session currentSession = Session.getCurrentSession();
        String currentProfileKey = CURRENTPROFILE_KEY;

        if (Session.isSignedIn() && currentSession != null) {
            currentProfileKey = String.format(CURRENTPROFILE_KEY, currentSession.getAccessToken());
        }
        return currentProfileKey;
    }

    private static String getFormattedAllProfilesKey() {
        Session currentSession = Session.getCurrentSession();
        String allProfilesKey = ALLPROFILES_KEY;

        if (Session.isSignedIn() && currentSession != null) {
            allProfilesKey = String.format(ALLPROFILES_KEY, currentSession.getAccessToken());
        }
        return allProfilesKey;
    }

    public static boolean hasAnyProfile() {
        return getAllProfiles().size() > 0;
    }

    public static boolean hasProfileInCurrentSession() {
        return getCurrentProfile() != null;
    }

    public static void removeProfileById(String id) {
        List<Profile> allProfiles = getAllProfiles();
        Set<String> profilesRaw = new HashSet<>();
        for (Profile p : allProfiles) {
            // Every profile whose id matches is dropped; the current-profile key is left
            // untouched.
            if (!p.getId().equals(id)) {
                profilesRaw.add(GsonProvider.getGson().toJson(p, Profile.class));
            }
        }
        mPrefs.edit().putStringSet(getFormattedAllProfilesKey(), profilesRaw).commit();
    }

    public static void removeCurrentProfile() {
        mPrefs.edit().remove(getFormattedCurrentProfileKey()).apply();
    }

    public static void saveProfile(Profile updated) {
        SharedPreferences.Editor editor = mPrefs.edit();

        String currentProfileKey = getFormattedCurrentProfileKey();
        editor.putString(
                currentProfileKey,
                GsonProvider.getGson().toJson(updated)
        ).apply();

        List<Profile> profiles = getAllProfiles();
        Set<String> updatedProfiles = new HashSet<>();

        for (Profile p : profiles) {
            // If no stored profile has this id, the set is written back unchanged, although the
            // current-profile key was already overwritten above.
            if (updated.getId().equals(p.getId())) {
                p = updated;
            }
            updatedProfiles.add(GsonProvider.getGson().toJson(p));
        }

        mPrefs.edit().putStringSet(getFormattedAllProfilesKey(), updatedProfiles).commit();
    }


    public static boolean newCurrentProfile(Profile newProfile) {
        SharedPreferences.Editor editor = mPrefs.edit();
        Set<String> profiles = new HashSet<>();

        // Copied because the set returned by getStringSet must not be modified in place.
        profiles = new HashSet<>(mPrefs.getStringSet(getFormattedAllProfilesKey(), profiles));

        // With three profiles already stored, this returns false before assigning an id or writing
        // anything.
        if (profiles.size() >= MAX_PROFILES) {
            return false;
        }

        newProfile.setId(UUID.randomUUID().toString());
        profiles.add(GsonProvider.getGson().toJson(newProfile));
        // The current profile is committed on its own, before the updated set is committed below.
        setCurrentProfile(newProfile);

        return editor.putStringSet(getFormattedAllProfilesKey(), profiles).commit();
    }

    public Profile getActiveProfile() {
        return activeProfile;
    }

    public void setActiveProfile(Profile activeProfile) {
        this.activeProfile = activeProfile;
    }
}
