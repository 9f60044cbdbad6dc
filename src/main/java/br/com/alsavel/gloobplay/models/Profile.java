package br.com.alsavel.gloobplay.models;

import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.ProfileManager;

import java.util.Date;

/**
 * A child's profile on this device, stored as JSON by ProfileManager.
 */
public class Profile {

    private String id;
    private String name;
    private Date birthday;
    private String currentAvatar;
    private boolean createdByUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * A profile saved with one of the old avatar names reads as the current avatar at the same
     * position, e.g. "azul" gives "gato".
     */
    public String getCurrentAvatar() {
        int old = AvatarHelper.indexOfOldAvatar(currentAvatar);
        return old >= 0 ? AvatarHelper.avatars[old] : currentAvatar;
    }

    public void setCurrentAvatar(String currentAvatar) {
        this.currentAvatar = currentAvatar;
    }

    public boolean isCreatedByUser() {
        return createdByUser;
    }

    public void setCreatedByUser(boolean createdByUser) {
        this.createdByUser = createdByUser;
    }

    /**
     * Makes this the current profile and replaces the stored entry with the same id.
     */
    public void save() {
        ProfileManager.saveProfile(this);
    }
}
