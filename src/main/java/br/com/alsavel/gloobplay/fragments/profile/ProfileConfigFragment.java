package br.com.alsavel.gloobplay.fragments.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.ProfileActivity;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.ui.widget.ProfileAvatarThumb;

import java.util.List;

/**
 * Settings tab: every profile of the session, where another one can be made current or removed,
 * and a button to create a new one while fewer than MAX_PROFILES exist.
 */
public class ProfileConfigFragment extends BaseProfileFragment {

    private LinearLayout mProfilesHolder;
    private View mNewProfileButton;

    public static ProfileConfigFragment newInstance() {
        ProfileConfigFragment fragment = new ProfileConfigFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_profile_config;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfilesHolder = Finder.findViewById(mView, R.id.fragment_profile_config_profiles_holder);
        mNewProfileButton = Finder.findViewById(mView, R.id.fragment_profile_config_bt_new_profile);
        mNewProfileButton.setOnClickListener(newProfileClickListener);

        rebuildProfileList();
    }

    /**
     * One thumb per stored profile; the current one is marked by the thumb itself.
     */
    public void rebuildProfileList() {
        mProfilesHolder.removeAllViews();

        List<Profile> profiles = ProfileManager.getAllProfiles();
        for (Profile profile : profiles) {
            ProfileAvatarThumb thumb = new ProfileAvatarThumb(mActivity, profile);
            thumb.setOnProfileChangesListener(profileChangesListener);
            mProfilesHolder.addView(thumb);
        }

        mNewProfileButton.setVisibility(profiles.size() < ProfileManager.MAX_PROFILES ? View.VISIBLE : View.GONE);
    }

    /**
     * ProfileActivity rebuilds the list when the new profile's result comes back.
     */
    private final View.OnClickListener newProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, CreateProfileActivity.class);
            intent.putExtra(CreateProfileActivity.START_ON_CREATION_KEY, true);
            mActivity.startActivityForResult(intent, ProfileActivity.REQUEST_CODE_CREATE_NEW_PROFILE);
        }
    };

    /**
     * A profile was switched or removed by one of the thumbs.
     */
    private final ProfileAvatarThumb.OnProfileChanges profileChangesListener = new ProfileAvatarThumb.OnProfileChanges() {
        @Override
        public void hasChanged() {
            rebuildProfileList();
        }
    };
}
