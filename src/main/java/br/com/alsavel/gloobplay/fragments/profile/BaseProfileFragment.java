package br.com.alsavel.gloobplay.fragments.profile;

import android.os.Bundle;

import br.com.alsavel.gloobplay.activities.ProfileActivity;
import br.com.alsavel.gloobplay.fragments.GloobFragment;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.support.ProfileManager;

/**
 * Base of the profile screen's tabs: the hosting ProfileActivity and the current profile, read
 * when the fragment is created.
 */
public abstract class BaseProfileFragment extends GloobFragment {

    protected ProfileActivity mActivity;
    protected Profile mCurrentProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (ProfileActivity) getActivity();
        mCurrentProfile = ProfileManager.getCurrentProfile();
    }
}
