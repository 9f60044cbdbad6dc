package br.com.alsavel.gloobplay.fragments.profile;

import android.os.Bundle;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.fragments.GloobFragment;

/**
 * Base of the profile creation steps, which move on through their CreateProfileActivity host.
 */
public abstract class BaseProfileCreationFragment extends GloobFragment {

    protected CreateProfileActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CreateProfileActivity) getActivity();
    }
}
