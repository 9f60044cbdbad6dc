package br.com.alsavel.gloobplay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.fragments.profile.NewProfileFirstStep;
import br.com.alsavel.gloobplay.fragments.profile.NewProfileRegisterFragment;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;

import java.util.List;

/**
 * Welcome, sign-in and profile creation host, and the profile picker MainActivity opens at start
 * when several profiles exist.
 */
public class CreateProfileActivity extends GloobActivity {

    public static final String START_ON_SELECT_PROFILE = "CreateProfileActivity.START_ON_SELECT_PROFILE";
    public static final String START_ON_CREATION_KEY = "CreateProfileActivity.START_ON_CREATION_KEY";

    private List<Profile> mProfiles;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_create_profile;
    }

    /**
     * The picker is shown when asked for. Otherwise the welcome step opens, or the register step
     * straight away when a signed-in user asked to create a profile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(START_ON_SELECT_PROFILE, false)) {
            showProfilePicker();
        } else if (getIntent().getBooleanExtra(START_ON_CREATION_KEY, false) && Session.isSignedIn()) {
            changeToFragment(R.id.activity_create_profile_container, NewProfileRegisterFragment.newInstance(), false);
        } else {
            changeToFragment(R.id.activity_create_profile_container, NewProfileFirstStep.newInstance(), false);
        }
    }

    /**
     * One button per stored profile, with its avatar above its name.
     */
    private void showProfilePicker() {
        findViewById(R.id.activity_create_profile_select).setVisibility(View.VISIBLE);
        LinearLayout holder = Finder.findViewById(this, R.id.activity_create_profile_select_holder);

        mProfiles = ProfileManager.getAllProfiles();
        for (int i = 0; i < mProfiles.size(); i++) {
            Profile profile = mProfiles.get(i);
            Button button = new Button(this);
            button.setText(profile.getName());
            button.setCompoundDrawablesWithIntrinsicBounds(0, AvatarHelper.getImageForAvatar(profile.getCurrentAvatar()), 0, 0);
            button.setTag(i);
            button.setOnClickListener(selectProfileClickListener);
            holder.addView(button);
        }
    }

    /**
     * The chosen profile becomes current; MainActivity makes it active when the result arrives.
     */
    private final View.OnClickListener selectProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProfileManager.setCurrentProfile(mProfiles.get((int) v.getTag()));
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Registration goes on the back stack, so back returns to the welcome step.
     */
    public void changeRegistrationStep(Fragment fragment) {
        changeToFragment(R.id.activity_create_profile_container, fragment, true);
    }

    public void showAuthWebView() {
        startActivity(new Intent(this, WebAuthActivity.class));
    }

    /**
     * Called once a profile was created. A caller waiting for the result gets it; any other
     * caller may have closed MainActivity, so it is opened again (at the videos list when the
     * caller asked for it) with the new profile.
     */
    public void goBack() {
        if (getCallingActivity() == null) {
            Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getBooleanExtra(MainActivity.START_AT_VIDEOS_INTENT, false)) {
                intent.putExtra(MainActivity.START_AT_INTENT, MainActivity.DeepLinkType.VIDEO.name());
            }
            startActivity(intent);
        }
        finish();
    }
}
