/*
 * Hosts two tabs that swap fragments in one container: the avatar fragment and the config
 * fragment. onCreate finds the tab and back buttons, builds both fragments once and shows the
 * avatar one. Each tab tap clears both selections, selects the tapped tab and swaps in its
 * fragment. onActivityResult records whether a new profile was created so onResume can rebuild the
 * config fragment's list. Both the back button and the system back key start MainActivity and
 * finish this activity.
 */
package br.com.alsavel.gloobplay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.fragments.profile.ChangeAvatarFragment;
import br.com.alsavel.gloobplay.fragments.profile.NewProfileRegisterFragment;
import br.com.alsavel.gloobplay.fragments.profile.ProfileConfigFragment;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ui.widget.GloobButton;
import br.com.alsavel.gloobplay.support.ui.widget.GloobPreviousArrowButtonGray;

public class ProfileActivity extends GloobActivity {

    public static final int REQUEST_CODE_CREATE_NEW_PROFILE = 300;

    private GloobButton mProfileTabButton;
    private GloobButton mConfigTabButton;
    private GloobPreviousArrowButtonGray mBackButton;


    @Override protected int getLayoutResourceId() {
        return R.layout.activity_profile;
    }

    private ChangeAvatarFragment changeAvatarFragmentInstance;
    private ProfileConfigFragment profileConfigFragmentInstance;

    private boolean shouldRebuilsProfileList;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reassigned on every result, so a later result with any other code sets the flag back to
        // false; the result arrives before onResume, which reads it.
        shouldRebuilsProfileList = resultCode == NewProfileRegisterFragment.ACTIVITY_RESULT_NEW_PROFILE;
    }



    /**
     * Tab handlers swap fragments with true as the last argument, while the first fragment in
     * onCreate uses false.
     */
    private View.OnClickListener profileTabClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            unselectAllTabs();
            v.setSelected(true);
            changeToFragment(getFragmentContainerId(), changeAvatarFragmentInstance, true);
        }
    };

    private View.OnClickListener configTabClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            unselectAllTabs();
            v.setSelected(true);
            changeToFragment(getFragmentContainerId(), profileConfigFragmentInstance, true);
        }
    };

    private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnToMain();
        }
    };


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mProfileTabButton = Finder.findViewById(this, R.id.activity_profile_tab_profile);
        mConfigTabButton = Finder.findViewById(this, R.id.activity_profile_tab_config);
        mBackButton = Finder.findViewById(this, R.id.new_profile_second_step_back);

        mProfileTabButton.setOnClickListener(profileTabClickListener);
        mConfigTabButton.setOnClickListener(configTabClickListener);
        mBackButton.setOnClickListener(backButtonClickListener);

        // The profile tab starts selected to match the avatar fragment shown below.
        this.mProfileTabButton.setSelected(true);

        // Both fragments are created once here and reused on every tab switch instead of being
        // recreated.
        this.changeAvatarFragmentInstance = ChangeAvatarFragment.newInstance();
        this.profileConfigFragmentInstance = ProfileConfigFragment.newInstance();

        this.changeToFragment(this.getFragmentContainerId(), this.changeAvatarFragmentInstance, false);
    }

    @Override protected void onResume() {
        super.onResume();

        // The config fragment exists from onCreate until onDestroy clears it, so it is present
        // whenever onResume runs.
        if (shouldRebuilsProfileList)
            this.profileConfigFragmentInstance.rebuildProfileList();
    }

    public int getFragmentContainerId() {
        return R.id.activity_profile_frags_container;
    }

    private void unselectAllTabs() {
        this.mProfileTabButton.setSelected(false);
        this.mConfigTabButton.setSelected(false);
    }

    /**
     * Public entry that does the same as tapping the profile tab, for callers outside this
     * activity.
     */
    public void changeToProfileTab() {
        this.unselectAllTabs();
        this.mProfileTabButton.setSelected(true);
        this.changeToFragment(this.getFragmentContainerId(), this.changeAvatarFragmentInstance, true);
    }


    /**
     * Back does not pop to the previous screen; it always opens MainActivity and finishes this
     * one.
     */
    @Override public void onBackPressed() {
        this.returnToMain();
    }

    private void returnToMain() {
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the fragment references once the activity is destroyed.
        this.changeAvatarFragmentInstance = null;
        this.profileConfigFragmentInstance = null;
    }
}
