/*
 * Hosts the main screen: it settles which profile is current and active, shows the home fragment
 * in the menu-driven container, and opens the screen named by a deep link in the launching intent.
 * onCreate either builds the interface at once or first opens CreateProfileActivity's selection
 * screen. In that case skipResume holds back onResume's work until onActivityResult calls
 * initInterface. The deep link is read once in onCreate, acted on by checkDeepLink from onResume,
 * and then cleared. Fragment switches record the shown fragment in currentFragment, which
 * onBackPressed checks.
 */
package br.com.alsavel.gloobplay.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.fragments.HomeFragment;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ListUtils;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobMenu;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class MainActivity extends GloobActivity {
    public static final String START_AT_INTENT = "START_AT_INTENT";
    public static final String START_AT_INTENT_ID = "START_AT_INTENT_ID";
    public static final String START_AT_VIDEOS_INTENT = "START_AT_INTENT_ID_SDINISDNISDN";
    public static final int ACTIVITY_CREATEPROFILE_REQUESTCODE = 101;
    public static final int ACTIVITY_CREATEPROFILE_SELECT_REQUESTCODE = 102;
    /**
     * True while the profile-selection screen is pending, so onResume skips the menu, avatar and
     * deep-link steps for an interface not yet set up; initInterface sets it back to false.
     */
    private boolean skipResume = false;
    private GloobMenu mMenu;
    private View mOverlay;
    private DeepLinkType deepLinkType;
    /**
     * When the menu opens, the overlay is made visible with an animation that keeps its end state;
     * when the menu closes, the overlay is animated and then hidden.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final GloobMenu.OnMenuExpandListener menuExpandListener = new GloobMenu.OnMenuExpandListener() {
        @Override
        public void onMenuExpand(boolean isVisibleToUser) {
            if (isVisibleToUser) {
                Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
                fadeIn.setFillAfter(true);
                mOverlay.setVisibility(View.VISIBLE);
                mOverlay.startAnimation(fadeIn);
            } else {
                Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
                fadeOut.setFillAfter(false);
                mOverlay.startAnimation(fadeOut);
                mOverlay.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Local broadcast START_AT_CHARACTERS replaces the content with a fresh VideosFragment, not
     * added to the back stack; it is received only between onStart and onStop.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final BroadcastReceiver startAtCharactersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeToFragment(R.id.activity_main_frags_container, VideosFragment.newInstance(), false);
        }
    };
    /**
     * Local broadcast CHANGE_AVATAR refreshes the menu avatar from the current profile's current
     * avatar.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final BroadcastReceiver changeAvatarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMenu.setAvatar(ProfileManager.getCurrentProfile().getCurrentAvatar());
        }
    };
    private String deepLinkId;
    /**
     * A tap on the overlay is forwarded to the menu's menuExpandClickListener.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMenu.menuExpandClickListener.onClick(v);
        }
    };
    /**
     * Last fragment passed to changeToFragment or changeToFragmentFromMenu; it is null until the
     * first switch.
     */
    private Fragment currentFragment;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Profile state is settled before super.onCreate runs, and hasActiveProfile keeps the value
     * from before the fallback below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // With no stored profiles, any leftover active profile is cleared.
        if (ProfileManager.getAllProfiles() == null || ProfileManager.getAllProfiles().isEmpty()) {
            ProfileManager.getInstance().setActiveProfile(null);
        }

        boolean hasActiveProfile = ProfileManager.getInstance().getActiveProfile() != null;

        // Falls back to the first stored profile as both current and active. Example: with two
        // profiles and none active, the first becomes active here, but hasActiveProfile stays
        // false, so the selection screen still opens below.
        if (!hasActiveProfile || ProfileManager.getCurrentProfile() == null) {
            if (ProfileManager.getAllProfiles().size() > 0) {
                ProfileManager.setCurrentProfile(ProfileManager.getAllProfiles().get(0));
                ProfileManager.getInstance().setActiveProfile(ProfileManager.getCurrentProfile());
            }
        }

        super.onCreate(savedInstanceState);

        mMenu = Finder.findViewById(this, R.id.activity_main_buttons_holder);

        try {
            // valueOf throws when the extra is missing (null) or names no DeepLinkType constant.
            // The catch then drops both type and id, so no deep link is handled.
            deepLinkType = MainActivity.DeepLinkType.valueOf(getIntent().getStringExtra(MainActivity.START_AT_INTENT));
            deepLinkId = getIntent().getStringExtra(MainActivity.START_AT_INTENT_ID);
        } catch (Exception ex) {
            deepLinkType = null;
            deepLinkId = null;
        }


        // With zero or one profile, or with one already active, the interface is built now.
        // Otherwise the selection screen starts under ACTIVITY_CREATEPROFILE_SELECT_REQUESTCODE.
        if (hasActiveProfile || ProfileManager.getAllProfiles().size() <= 1) {
            initInterface();
        } else {
            Intent intent = new Intent(this, CreateProfileActivity.class);
            intent.putExtra(CreateProfileActivity.START_ON_SELECT_PROFILE, true);
            startActivityForResult(intent, ACTIVITY_CREATEPROFILE_SELECT_REQUESTCODE);
            skipResume = true;
        }


    }

    /**
     * Clearing skipResume here lets the following onResume run its steps, because onActivityResult
     * is delivered before onResume.
     */
    private void initInterface() {
        skipResume = false;
        TrackManager.getInstance().trackPageView(trackablePageView);
        initAvatar();
        setupInterface();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This means the user has created a profile
        if (requestCode == ACTIVITY_CREATEPROFILE_REQUESTCODE || requestCode == ACTIVITY_CREATEPROFILE_SELECT_REQUESTCODE) {

            // Only the selection request activates the current profile and builds the interface.
            // ACTIVITY_CREATEPROFILE_REQUESTCODE passes the outer check but leads to nothing more.
            if (requestCode == ACTIVITY_CREATEPROFILE_SELECT_REQUESTCODE) {
                ProfileManager.getInstance().setActiveProfile(ProfileManager.getCurrentProfile());
                initInterface();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!skipResume) {
            mMenu.onResume();

            initAvatar();

            checkDeepLink();
        }
    }

    /**
     * Acts on the pending deep link. AO_VIVO opens the live player with the cached live episode,
     * VIDEO opens the videos list or the player, PROGRAMA opens the program whose slug matches the
     * id, and HOME does nothing. Returns true only when the videos list was shown.
     */
    private boolean checkDeepLink() {
        boolean openedVideosList = false;

        if (deepLinkType != null) {
            switch (deepLinkType) {
                case AO_VIVO:
                    // Get the cached episode
                    Episode episode = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_LIVE_KEY, Episode.class);

                    // Start player activity with saved episode
                    Intent intentPlayerLive = new Intent(this, PlayerLiveActivity.class);
                    intentPlayerLive.putExtra(PlayerLiveActivity.EPISODE_EXTRA_KEY, episode);
                    startActivity(intentPlayerLive);

                    break;
                case VIDEO:

                    // An id that is null or only whitespace means the whole list rather than one
                    // episode: the menu marks the characters item and VideosFragment replaces the
                    // content.
                    if (deepLinkId == null || deepLinkId.trim().equals("")) {
                        mMenu.setCharactersSelected();

                        changeToFragment(R.id.activity_main_frags_container, VideosFragment.newInstance(), false);
                        openedVideosList = true;
                        break;
                    }
                    // Get the cached episode
                    episode = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_EPISODE_DEEPLINK_KEY, Episode.class);

                    // The player gets the cached episode with loading turned off, plus the cached
                    // mosaic list as related videos. If no episode is cached, nothing opens.
                    if (episode != null) {
                        // Start player activity with saved episode
                        Intent intentPlayer = new Intent(this, PlayerActivity.class);
                        intentPlayer.putExtra(PlayerActivity.EPISODE_EXTRA_KEY, episode);
                        intentPlayer.putExtra(PlayerActivity.EPISODE_SHOULD_LOAD_KEY, false);

                        List<Episode> allVideos = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class);

                        intentPlayer.putParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY, ListUtils.listToParcelableList(allVideos));
                        // The title carries the list size; for example, 12 cached videos give
                        // VÍDEOS EM DESTAQUE (12).
                        intentPlayer.putExtra(PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY, String.format("VÍDEOS EM DESTAQUE (%d)", allVideos.size()));

                        startActivity(intentPlayer);
                    }

                    break;
                case PROGRAMA:
                    List<Program> programs = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class);


                    if (deepLinkId == null || deepLinkId.trim().equals("")) {
                        break;
                    }

                    // Compares the id with each program title's slug. The first match opens
                    // ProgramActivity and ends the loop.
                    for (Program p : programs) {
                        String slug = Urls.slugify(p.getTitle());

                        if (deepLinkId.equals(slug)) {
                            Intent progIntent = new Intent(this, ProgramActivity.class);
                            progIntent.putExtra(ProgramActivity.PROGRAM_KEY, p);
                            startActivity(progIntent);

                            break;
                        }
                    }
                default:
                    break;
            }
        }

        // Cleared on every path, so later resumes do not repeat the deep link; deepLinkId is left
        // unchanged.
        deepLinkType = null;
        return openedVideosList;
    }

    /**
     * Uses the current profile's avatar when the session has a profile, and the menu's default
     * avatar otherwise.
     */
    private void initAvatar() {
        if (ProfileManager.hasProfileInCurrentSession()) {
            updateAvatar();
        } else {
            mMenu.setDefaultAvatar();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with removal in onStop, so broadcasts are handled only while the
        // activity is started.
        mBroadcastManager.registerLocalBroadcastReceiver(startAtCharactersReceiver, BroadcastManager.Action.START_AT_CHARACTERS);
        mBroadcastManager.registerLocalBroadcastReceiver(changeAvatarReceiver, BroadcastManager.Action.CHANGE_AVATAR);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBroadcastManager.unregisterLocalBroadcastReceiver(startAtCharactersReceiver);
        mBroadcastManager.unregisterLocalBroadcastReceiver(changeAvatarReceiver);
    }

    private void updateAvatar() {
        mMenu.setAvatar(ProfileManager.getCurrentProfile().getCurrentAvatar());
    }

    private void setupInterface() {
        // The overlay is looked up and made clickable only on non-tablets; on tablets mOverlay
        // stays null.
        if (!Devices.isTablet()) {
            mOverlay = Finder.findViewById(this, R.id.activity_main_overlay);
            mOverlay.setOnClickListener(overlayClickListener);
        }

        mMenu.setActivity(this);
        mMenu.setMenuExpandListener(menuExpandListener);

        changeToFragment(R.id.activity_main_frags_container, HomeFragment.newInstance(), false);
    }

    /**
     * Calls the superclass switch directly, bypassing the override below, so it records the
     * fragment itself.
     */
    public void changeToFragmentFromMenu(Fragment fragment) {
        super.changeToFragment(getContainerId(), fragment, false);
        currentFragment = fragment;
    }

    @Override
    protected void changeToFragment(int containerId, Fragment fragment, boolean addToBackstack) {
        super.changeToFragment(containerId, fragment, addToBackstack);
        currentFragment = fragment;
    }

    public void setCharactersSelected() {
        mMenu.setCharactersSelected();
    }

    public int getContainerId() {
        return R.id.activity_main_frags_container;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Page view with screen name "/", sent each time initInterface runs.
     */
    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/";
        }
    };

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    protected void onPause() {
        // The menu is paused before the superclass's onPause.
        mMenu.onPause();
        super.onPause();
    }

    public void notifyHomeClick() {
        mMenu.notifyHomeClick();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from HomeFragment. From any other fragment, or while
        // currentFragment is null, it shows a new HomeFragment and syncs the menu selection to it.
        if (currentFragment instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            final HomeFragment fragment = new HomeFragment();
            changeToFragment(getContainerId(), fragment, false);
            mMenu.updateMenuByFragment(fragment);
        }
    }

    /**
     * HOME has no case in checkDeepLink and falls to its default.
     */
    public enum DeepLinkType {
        VIDEO, PROGRAMA, AO_VIVO, HOME
    }
}
