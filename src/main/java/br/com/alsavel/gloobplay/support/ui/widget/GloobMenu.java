/*
 * Side navigation for the main activity. It inflates its own layout, finds the menu buttons, and
 * gives each one its own id as a tag so the click listeners can tell which button was tapped. A
 * tap swaps the host activity's fragment, recolours the menu for that section and updates the
 * selected button, all tracked through currentFragmentTag. On phones the menu also widens and
 * narrows with a width animation. While resumed and on the home tab it polls the live endpoint on
 * a Handler and may reveal a pop-up for the current programme. setActivity and
 * setMenuExpandListener must be called before the first tap, and the host's onPause and onResume
 * start and stop the polling.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerLiveActivity;
import br.com.alsavel.gloobplay.activities.ProfileActivity;
import br.com.alsavel.gloobplay.fragments.GamesFragment;
import br.com.alsavel.gloobplay.fragments.HomeFragment;
import br.com.alsavel.gloobplay.fragments.SearchFragment;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.TimerSingleton;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.animations.ResizeWidthAnimation;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A RelativeLayout whose children all come from R.layout.gloob_menu, inflated in init, so every
 * view lookup below searches inside this one view.
 */
public class GloobMenu extends RelativeLayout {

    /**
     * Duration in milliseconds of the width animation that expands or collapses the menu.
     */
    private static final int MENU_ANIM_DURATION = 100;

    private MainActivity mActivity;
    private GloobMenuButton mAvatarButton;
    private Context mContext;
    /**
     * Ids of the six menu buttons. Each one is also set as that button's own tag, and the theme,
     * label, enable and selection loops all walk this array.
     */
    private int[] mButtons;
    /**
     * Its selected state serves as the "menu expanded" flag on phones, and the phone listeners
     * read it to decide whether a tap navigates or only expands.
     */
    private View mExpandButton;
    private LinearLayout mMenuContainer;
    private AnimationDrawable mAnimBtAoVivoRaio;
    private TextView mAvatarTitleTablet;
    private ImageButton mLogoButton;
    private GloobButton mSignInButton;
    /**
     * Made visible when a collapse starts and hidden when an expansion starts.
     */
    private View mMenuTouchArea;

    /**
     * Built on first use by getProfileIntent and reused after that.
     */
    private Intent profileIntent;
    private OnMenuExpandListener menuExpandListener;

    //side menu for natv-alert
    private RelativeLayout natvAlertHolder;
    private Button natvAlertButton;
    private ImageButton natvAlertCloseButton;
    private TextView natvAlertProgramTitle;
    private SimpleDraweeView natvAlertProgramImage;
    /**
     * Time in milliseconds when the live alert last became visible. Both alert buttons ignore taps
     * that come within 1000 ms of it.
     */
    private long natvAlertShownAt;

    private FrameLayout mAvatarButtonArea;
    private FrameLayout mSignInButtonArea;
    /**
     * Id of the button for the section now shown. It starts as home, and the live button never
     * stays stored here because its branch restores the previous value.
     */
    private Integer currentFragmentTag;
    /**
     * A plain Handler binds to the Looper of the thread that builds the view, which is the UI
     * thread for inflated views, so the polling runnable can touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Set by onPause and cleared by onResume. sendDelayedTimeEventForDialog checks it so the poll
     * chain stops once paused.
     */
    private boolean mLiveDialogPaused;

    /**
     * Polls for the live alert. Every path ends by queuing the next run 5000 ms later (success via
     * finally, failure, and the else branch), so the chain keeps going until onPause stops it.
     */
    private Runnable timerTaskLiveDialog = new Runnable() {
        @Override
        public void run() {
            // Requests the live info only when the singleton allows the dialog and the home tab is
            // selected. The unboxed comparison relies on currentFragmentTag never being null,
            // which init ensures.
            if (TimerSingleton.getInstance().shouldShowLiveDialog() && currentFragmentTag == R.id.gloob_menu_bt_home) {

                GloobApi.getForType(RequestType.LIVE).liveInfo(GloobApi.getTokenByRequest(RequestType.LIVE), new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        try {
                            // Takes the first entry of the "results" array. A missing field or an
                            // empty array throws, and the catch below turns that into one more
                            // retry.
                            JsonObject result = (JsonObject) jsonObject.get("results").getAsJsonArray().get(0);
                            final String thumb_url = result.get("thumb_cms").getAsString();
                            final String title = result.get("title_cms").getAsString();

                            // The title is set at once, but the holder stays hidden until Fresco
                            // reports the final image, so the alert never appears with an empty
                            // picture.
                            natvAlertProgramTitle.setText(title);

                            ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                                @Override
                                public void onFinalImageSet(
                                        String id,
                                        @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable animatable) {
                                    super.onFinalImageSet(id, imageInfo, animatable);

                                    // Showing the alert, stamping the time and telling the
                                    // singleton all happen together, so the 1000 ms tap guard
                                    // starts from the moment it becomes visible.
                                    natvAlertHolder.setVisibility(VISIBLE);
                                    natvAlertShownAt = System.currentTimeMillis();
                                    TimerSingleton.getInstance().setDialogShown();
                                }
                            };

                            natvAlertProgramImage.setController(Fresco.newDraweeControllerBuilder()
                                    .setControllerListener(controllerListener)
                                    .setUri(thumb_url)
                                    .build());
                            // Inside the hidden alert the image counts as not shown, and Fresco
                            // fetches only shown images; marking it shown lets it load first.
                            natvAlertProgramImage.getTopLevelDrawable().setVisible(true, false);
                        } catch (Exception e) {
                            // Covers parse errors and view errors alike. The alert stays as it was
                            // and the finally block queues the next poll.
                            Log.w("GloobMenu", "Error loading live feed... retrying...");
                        } finally {
                            // The next poll is queued even after a successful show. Whether it
                            // shows again is left to shouldShowLiveDialog.
                            sendDelayedTimeEventForDialog();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network or HTTP errors just wait another 5000 ms.
                        sendDelayedTimeEventForDialog();
                    }
                });
            } else {
                // When not on home or the singleton says no, no request is made and the check
                // simply runs again later.
                sendDelayedTimeEventForDialog();
            }

        }
    };

    /**
     * All four constructors pass to init, so a menu built from XML or from code is wired the same
     * way.
     */
    public GloobMenu(Context context) {
        super(context);
        init(context);
    }

    public GloobMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GloobMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GloobMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void sendDelayedTimeEventForDialog(){
        // An answer arriving after onPause queues nothing, and one queued run at most keeps a
        // single chain when a tab change restarted polling while a request was in flight.
        if (mLiveDialogPaused) {
            return;
        }
        // Removing before posting leaves exactly one pending run in the queue.
        handler.removeCallbacks(timerTaskLiveDialog);
        handler.postDelayed(timerTaskLiveDialog, 5000);
    }

    /**
     * Runs the poll on the next pass of the UI loop instead of waiting 5000 ms, replacing any
     * pending run. It does not check mLiveDialogPaused itself, but the run it posts will.
     */
    private void sendTimeEventForDialog(){
        handler.removeCallbacks(timerTaskLiveDialog);
        handler.post(timerTaskLiveDialog);
    }

    private void init(Context context) {
        this.mContext = context;

        // Passing this as the root attaches the inflated children to this layout, which the
        // lookups below need.
        inflate(context, R.layout.gloob_menu, this);

        natvAlertHolder = Finder.findViewById(this, R.id.gloob_menu_natv_alert_holder);
        natvAlertButton = Finder.findViewById(this, R.id.gloob_menu_natv_alert_button);
        natvAlertCloseButton = Finder.findViewById(this, R.id.gloob_menu_natv_alert_close);
        natvAlertProgramTitle = Finder.findViewById(this, R.id.gloob_menu_natv_alert_title);
        natvAlertProgramImage = Finder.findViewById(this, R.id.gloob_menu_natv_alert_image);

        mExpandButton = Finder.findViewById(this, R.id.gloob_menu_bt_menu_expand);
        mMenuContainer = Finder.findViewById(this, R.id.gloob_menu_menu_container);
        mAvatarButton = Finder.findViewById(this, R.id.gloob_menu_bt_avatar);
        mAvatarButtonArea = Finder.findViewById(this, R.id.gloob_menu_bt_avatar_area);
        // The ImageView's drawable must be an AnimationDrawable, or construction fails with a
        // ClassCastException. It is started later in onWindowFocusChanged.
        mAnimBtAoVivoRaio = (AnimationDrawable) ((ImageView) Finder.findViewById(this, R.id.gloob_menu_bt_ao_vivo_anim)).getDrawable();
        mAvatarTitleTablet = Finder.findViewById(this, R.id.gloob_menu_bt_avatar_title_tablet);
        mLogoButton = Finder.findViewById(this, R.id.gloob_menu_bt_logo);
        mSignInButton = Finder.findViewById(this, R.id.menu_sign_in);
        mSignInButtonArea = Finder.findViewById(this, R.id.menu_sign_in_area);

        // setLabelsVisibility and setThemeColor assign each of these views to a GloobMenuButton
        // variable, so every id listed here must be that type in the layout.
        mButtons = new int[]{R.id.gloob_menu_bt_home, R.id.gloob_menu_bt_videos, R.id.gloob_menu_bt_games, R.id.gloob_menu_bt_search, R.id.gloob_menu_bt_avatar, R.id.gloob_menu_bt_ao_vivo};

        mMenuTouchArea = Finder.findViewById(this, R.id.activity_menu_expand_touch_area);

        mLogoButton.setTag(R.id.gloob_menu_bt_logo);

        // Starts in the home colours, which is the violet default branch of setMenuTheme.
        setMenuTheme(MenuStatus.HOME);

        setupClickListenerForMenuButtons();

        // Selecting home and setting currentFragmentTag together keep the UI and the state in
        // step. A first tap on Home then returns early.
        findViewById(R.id.gloob_menu_bt_home).setSelected(true);
        currentFragmentTag = R.id.gloob_menu_bt_home;

        // Tablets get no expand listener, so their menu keeps its layout width and the tablet
        // listener navigates directly.
        if (!Devices.isTablet()) {
            mExpandButton.setOnClickListener(menuExpandClickListener);
        }

        mAvatarButton.setupSizeForMenuButton();

        if (Devices.isTablet()) {
            mLogoButton.setOnClickListener(menuButtonTabletClickListener);
        } else {
            mLogoButton.setOnClickListener(menuButtonClickListener);
        }
        // This replaces the tag set above. Logo taps therefore arrive with the home id and follow
        // the home branch of either listener.
        mLogoButton.setTag(R.id.gloob_menu_bt_home);

        // isInEditMode is true in the layout editor, where the session and profile lookups below
        // are skipped.
        if (!isInEditMode()) {
            if (Session.isSignedIn()) {
                mSignInButtonArea.setVisibility(GONE);
                mSignInButtonArea.setOnClickListener(null);
                mSignInButton.setOnClickListener(null);
                if (!Devices.isTablet()) {
                    // Any failure while resolving the current profile's avatar falls back to the
                    // placeholder image.
                    try {
                        mAvatarButton.setIcon(mContext.getResources().getDrawable(AvatarHelper.getImageForHomeAvatar(ProfileManager.getCurrentProfile().getCurrentAvatar())));
                    } catch (Exception e) {
                        mAvatarButton.setIcon(mContext.getResources().getDrawable(R.drawable.placeholder_img_not_avaliable));
                    }
                    mAvatarButton.setText(mContext.getString(R.string.main_activity_avatar_menu_with_profile));
                }
            } else {
                // Signed out: the sign-in entry is shown, and the avatar entry is hidden and loses
                // its listeners.
                mSignInButtonArea.setVisibility(VISIBLE);
                mSignInButtonArea.setOnClickListener(getSignInClickListener());
                mSignInButton.setOnClickListener(getSignInClickListener());
                mAvatarButtonArea.setVisibility(GONE);
                mAvatarButtonArea.setOnClickListener(null);
                mAvatarButton.setOnClickListener(null);
            }
        }

        // Hidden until the polling runnable has loaded a programme image.
        natvAlertHolder.setVisibility(View.GONE);

        natvAlertCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: shown at t=10,000 ms, a tap at 10,600 is ignored and a tap at 11,000
                // closes the alert. The label sent becomes "fechar|botao".
                if (natvAlertShownAt + 1000 <= System.currentTimeMillis()) {
                    natvAlertHolder.setVisibility(View.GONE);
                    TrackManager.getInstance().trackEvent(liveEventPopupClose, "botao");
                }
            }
        });

        OnClickListener natvClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (natvAlertShownAt + 1000 <= System.currentTimeMillis()) {
                    // The episode comes from the shared cache under the dispatcher's live key.
                    Episode liveEpisode = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_LIVE_KEY, Episode.class);

                    // The label is built by liveEvent, for example "logado|" followed by the slug
                    // of "popup" and then "fechado" when the episode is blocked.
                    TrackManager.getInstance().trackEvent(liveEvent, "popup", liveEpisode.isBlocked() ? "fechado" : "aberto");

                    // Only a signed-in session with a profile opens the live player, and only then
                    // is the alert hidden. Otherwise the profile creation screen opens and the
                    // alert stays.
                    if (Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession()) {
                        natvAlertHolder.setVisibility(View.GONE);
                        Intent player = new Intent(mActivity, PlayerLiveActivity.class);
                        player.putExtra(PlayerLiveActivity.EPISODE_EXTRA_KEY, liveEpisode);
                        mActivity.startActivity(player);
                    } else {
                        mActivity.startActivity(new Intent(mActivity, CreateProfileActivity.class));
                    }
                }
            }
        };

        natvAlertButton.setOnClickListener(natvClickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // An AnimationDrawable does not run on its own and is started once the window has focus.
        // The isRunning check avoids restarting it on every focus change.
        if (hasWindowFocus && mAnimBtAoVivoRaio != null && !mAnimBtAoVivoRaio.isRunning()) {
            mAnimBtAoVivoRaio.start();
        }
    }

    /**
     * Returns a new listener on each call. It hides the alert, opens profile creation and finishes
     * the host. It adds START_AT_VIDEOS_INTENT only when the current fragment's class is exactly
     * VideosFragment, since getClass equality excludes subclasses.
     */
    private OnClickListener getSignInClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNatvAlert();
                Intent intent = new Intent(mActivity, CreateProfileActivity.class);
                Fragment fragment = mActivity.getCurrentFragment();
                if(fragment != null && VideosFragment.class.equals(fragment.getClass())) {
                    intent.putExtra(MainActivity.START_AT_VIDEOS_INTENT, true);
                }
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        };
    }

    /**
     * Each button gets the tablet or the phone listener plus its own id as tag. The listeners cast
     * that tag back to Integer.
     */
    private void setupClickListenerForMenuButtons() {
        for (int resId : mButtons) {
            if (Devices.isTablet()) {
                findViewById(resId).setOnClickListener(menuButtonTabletClickListener);
            } else {
                findViewById(resId).setOnClickListener(menuButtonClickListener);
            }
            findViewById(resId).setTag(resId);
        }
    }

    /**
     * Shows the avatar entry with the given avatar's icon, or the placeholder if that lookup
     * throws. It then points both the area and the button at the avatar listener and fixes the
     * button to the dimension sizes. getDimension returns float pixels, which the casts truncate.
     */
    public void setAvatar(String avatar) {
        TextView title = Finder.findViewById(this, R.id.gloob_menu_bt_avatar_title_tablet);
        if (title != null) {
            title.setText(mContext.getString(R.string.activity_main_bt_avatar));
            title.setVisibility(View.VISIBLE);
        }

        try {
            mAvatarButton.setIcon(mContext.getResources().getDrawable(AvatarHelper.getImageForHomeAvatar(avatar)));
        } catch (Exception e) {
            mAvatarButton.setIcon(mContext.getResources().getDrawable(R.drawable.placeholder_img_not_avaliable));
        }

        mAvatarButtonArea.setVisibility(VISIBLE);
        mAvatarButtonArea.setOnClickListener(getAvatarClickListener());
        mAvatarButton.setOnClickListener(getAvatarClickListener());
        mAvatarButton.setText(mContext.getString(R.string.activity_main_bt_avatar));

        int width = (int) mContext.getResources().getDimension(R.dimen.avatar_menu_width);
        int height = (int) mContext.getResources().getDimension(R.dimen.avatar_menu_height);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(width, height);
        mAvatarButton.mButton.setLayoutParams(params);
        mAvatarButton.mButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Tablets only reset the button's layout to wrap_content with no left margin. Phones only
     * change the label. Both get the default icon.
     */
    public void setDefaultAvatar() {
        if (Devices.isTablet()) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            mAvatarButton.mButton.setLayoutParams(params);
        } else {
            mAvatarButton.setText(mContext.getString(R.string.new_profile_first_step_create_avatar));
        }
        mAvatarButton.setIcon(mContext.getResources().getDrawable(R.drawable.hm_monstros));
    }

    /**
     * Needed before any tap, because every listener starts activities through mActivity.
     */
    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Public and final so the phone button listener can call onClick to toggle. Each call animates
     * the expand button's width toward the expanded or the hidden dimension.
     */
    public final OnClickListener menuExpandClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read before the animation. The selected state flips only in onAnimationStart.
            boolean isMenuExpanded = mExpandButton.isSelected();

            // Resolved to pixels when the animation is built.
            int widthRes = R.dimen.activity_main_menu_expand;

            if (isMenuExpanded) {
                widthRes = R.dimen.activity_main_menu_hide;
            }

            // getDimension gives the target width already converted to pixels.
            ResizeWidthAnimation resizeAnim = new ResizeWidthAnimation(mExpandButton, getResources().getDimension(widthRes));
            resizeAnim.setDuration(MENU_ANIM_DURATION);
            resizeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The state is still the old one here. Collapsing hides the labels at once and
                    // shows the touch area. Expanding disables the buttons and hides the touch
                    // area.
                    if (mExpandButton.isSelected()) {
                        mMenuTouchArea.setVisibility(VISIBLE);
                        setLabelsVisibility(false);
                    } else {
                        setButtonsInteraction(false);
                        mMenuTouchArea.setVisibility(GONE);
                    }
                    // The flag flips at the start, so the expand listener and any tap during the
                    // animation already see the new state.
                    mExpandButton.setSelected(!mExpandButton.isSelected());
                    menuExpandListener.onMenuExpand(mExpandButton.isSelected());
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Labels return only after the width has finished growing, so they are never
                    // drawn in the narrow menu.
                    if (mExpandButton.isSelected()) {
                        setLabelsVisibility(true);
                    }

                    // Re-enabled after either direction, undoing the disabling done when an
                    // expansion starts.
                    setButtonsInteraction(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mExpandButton.startAnimation(resizeAnim);

        }
    };

    /**
     * Tablet navigation: the menu is always open, so every tap acts at once.
     */
    private View.OnClickListener menuButtonTabletClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();

            // Kept so the live branch can put currentFragmentTag back, since that button opens an
            // activity and not a section.
            int oldTag = currentFragmentTag;

            // Runs before the early return, so even a tap on the current tab closes the alert.
            hideNatvAlert();

            // A repeated tap on the current section does nothing more, so no new fragment is
            // created.
            if (currentFragmentTag != null && tag == currentFragmentTag)
                return;
            currentFragmentTag = tag;

            Fragment frag = null;

            // These are independent ifs, but the ids differ, so at most one of them matches.
            if (tag == R.id.gloob_menu_bt_games) {
                setMenuTheme(MenuStatus.GAMES);
                frag = GamesFragment.newInstance();
            }

            if (tag == R.id.gloob_menu_bt_search) {
                setMenuTheme(MenuStatus.SEARCH);
                frag = SearchFragment.newInstance();
            }

            if (tag == R.id.gloob_menu_bt_home || tag == R.id.gloob_menu_bt_logo) {
                setMenuTheme(MenuStatus.HOME);
                frag = HomeFragment.newInstance();
                // The tag is set to home so the selection step below marks the home button.
                tag = R.id.gloob_menu_bt_home;
            }

            if (tag == R.id.gloob_menu_bt_videos) {
                setMenuTheme(MenuStatus.VIDEOS);
                frag = VideosFragment.newInstance();
            }

            // Example: on Home with the previous tag set to home, tapping live restores home,
            // tracks the origin "menu" and opens the player or profile creation. No fragment and
            // no theme change follow.
            if (tag == R.id.gloob_menu_bt_ao_vivo) {
                currentFragmentTag = oldTag;
                Episode liveEpisode = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_LIVE_KEY, Episode.class);

                TrackManager.getInstance().trackEvent(liveEvent, "menu", liveEpisode.isBlocked() ? "fechado" : "aberto");

                if (Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession()) {
                    Intent player = new Intent(mActivity, PlayerLiveActivity.class);
                    player.putExtra(PlayerLiveActivity.EPISODE_EXTRA_KEY, liveEpisode);
                    mActivity.startActivity(player);
                } else {
                    mActivity.startActivity(new Intent(mActivity, CreateProfileActivity.class));
                }
            }

            if (frag != null) {
                mActivity.changeToFragmentFromMenu(frag);
            }

            // The live button is never marked selected. The previous tab stays highlighted.
            if (tag != R.id.gloob_menu_bt_ao_vivo) {
                unselectAll();
                findViewById(tag).setSelected(true);
            }
        }
    };

    /**
     * Phone navigation: when collapsed, a tap only expands the menu. When expanded, it navigates
     * and then collapses.
     */
    private View.OnClickListener menuButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExpandButton.isSelected()) {
                int tag = (Integer) v.getTag();

                int oldTag = currentFragmentTag;

                hideNatvAlert();

                if (currentFragmentTag != null && tag == currentFragmentTag)
                    return;
                currentFragmentTag = tag;

                Fragment frag = null;

                if (tag == R.id.gloob_menu_bt_games) {
                    setMenuTheme(MenuStatus.GAMES);
                    frag = GamesFragment.newInstance();
                }

                if (tag == R.id.gloob_menu_bt_search) {
                    setMenuTheme(MenuStatus.SEARCH);
                    frag = SearchFragment.newInstance();
                }

                if (tag == R.id.gloob_menu_bt_home || tag == R.id.gloob_menu_bt_logo) {
                    setMenuTheme(MenuStatus.HOME);
                    frag = HomeFragment.newInstance();
                }

                if (tag == R.id.gloob_menu_bt_videos) {
                    setMenuTheme(MenuStatus.VIDEOS);
                    frag = VideosFragment.newInstance();
                }

                if (tag == R.id.gloob_menu_bt_ao_vivo) {
                    currentFragmentTag = oldTag;
                    Episode liveEpisode = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_LIVE_KEY, Episode.class);

                    TrackManager.getInstance().trackEvent(liveEvent, "menu", liveEpisode.isBlocked() ? "fechado" : "aberto");

                    if (Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession()) {
                        Intent player = new Intent(mActivity, PlayerLiveActivity.class);
                        player.putExtra(PlayerLiveActivity.EPISODE_EXTRA_KEY, liveEpisode);
                        mActivity.startActivity(player);
                    } else {
                        mActivity.startActivity(new Intent(mActivity, CreateProfileActivity.class));
                    }
                }

                if (frag != null) {
                    mActivity.changeToFragmentFromMenu(frag);
                    // After a phone section change the poll runs at once, so the alert can appear
                    // soon after returning to Home.
                    sendTimeEventForDialog();
                }

                if (tag != R.id.gloob_menu_bt_ao_vivo) {
                    unselectAll();
                    findViewById(tag).setSelected(true);
                }

                // Both branches toggle the menu, so an expanded tap collapses and a collapsed tap
                // expands.
                menuExpandClickListener.onClick(v);
            } else {
                menuExpandClickListener.onClick(v);
            }
        }
    };

    /**
     * Shows or hides the text label of each button in mButtons.
     */
    private void setLabelsVisibility(boolean isVisible) {
        for (int resId : mButtons) {
            GloobMenuButton button = Finder.findViewById(this, resId);
            button.setExpanded(isVisible);
        }
    }

    /**
     * Clears the selected state of every menu button, so callers can then select exactly one.
     */
    private void unselectAll() {
        for (int resId : mButtons) {
            findViewById(resId).setSelected(false);
        }
    }

    /**
     * Returns a new listener on each call. Tablets act at once. Phones act only when expanded and
     * otherwise send the tap to menuButtonClickListener, which, while collapsed, just expands.
     */
    private View.OnClickListener getAvatarClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent createProfileIntent = new Intent(mActivity, CreateProfileActivity.class);
                createProfileIntent.putExtra(CreateProfileActivity.START_ON_CREATION_KEY, true);
                // This extra uses a literal key string, separate from the START_ON_CREATION_KEY
                // constant above.
                createProfileIntent.putExtra("CreateProfileActivity.START_ON_CREATION_KEY_MAIN", true);

                if (Devices.isTablet()) {
                    hideNatvAlert();

                    // A profile created by the user opens the profile screen, and any other opens
                    // the creation flow. The host activity finishes in both cases.
                    if(ProfileManager.getCurrentProfile().isCreatedByUser()) {
                        mActivity.startActivity(getProfileIntent());
                        mActivity.finish();
                    } else {
                        mActivity.startActivity(createProfileIntent);
                        mActivity.finish();
                    }
                } else if (mExpandButton.isSelected()) {

                    hideNatvAlert();

                    if(ProfileManager.getCurrentProfile().isCreatedByUser()) {
                        mActivity.startActivity(getProfileIntent());
                        mActivity.finish();
                    } else {
                        mActivity.startActivity(createProfileIntent);
                        mActivity.finish();
                    }

                } else {
                    menuButtonClickListener.onClick(v);
                }
            }
        };
    }

    /**
     * Built once with the activity set at that moment, after which the same Intent object is
     * returned.
     */
    @NonNull private Intent getProfileIntent() {
        if(profileIntent == null) {
            profileIntent = new Intent(mActivity, ProfileActivity.class);
        }
        return profileIntent;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Enables or disables every button in mButtons. The expand animation uses it to block taps
     * while opening.
     */
    public void setButtonsInteraction(boolean enabled) {
        for (int resId : mButtons) {
            findViewById(resId).setEnabled(enabled);
        }
    }

    /**
     * Syncs the menu when the fragment changed elsewhere. Any other fragment, or null, selects
     * Home but keeps the current theme, because no branch calls setMenuTheme.
     */
    public void updateMenuByFragment(Fragment frag) {
        int tag = R.id.gloob_menu_bt_home;
        if (frag instanceof HomeFragment) {
            setMenuTheme(MenuStatus.HOME);
            tag = R.id.gloob_menu_bt_home;
        } else if (frag instanceof VideosFragment) {
            setMenuTheme(MenuStatus.VIDEOS);
            tag = R.id.gloob_menu_bt_videos;
        } else if (frag instanceof GamesFragment) {
            setMenuTheme(MenuStatus.GAMES);
            tag = R.id.gloob_menu_bt_games;
        } else if (frag instanceof SearchFragment) {
            setMenuTheme(MenuStatus.SEARCH);
            tag = R.id.gloob_menu_bt_search;
        }

        unselectAll();

        currentFragmentTag = tag;

        findViewById(tag).setSelected(true);
    }

    /**
     * HOME, and LIVE with it, fall to the default violet colours.
     */
    private void setMenuTheme(MenuStatus status) {
        switch (status) {
            case GAMES:
                setThemeColor(ContextCompat.getColor(getContext(), R.color.menu_blue_icons), ContextCompat.getColor(getContext(), R.color.menu_blue_background)
                );
                break;
            case SEARCH:
                setThemeColor(ContextCompat.getColor(getContext(), R.color.menu_pink_icons), ContextCompat.getColor(getContext(), R.color.menu_pink_background)
                );
                break;
            case VIDEOS:
                setThemeColor(ContextCompat.getColor(getContext(), R.color.menu_green_icons), ContextCompat.getColor(getContext(), R.color.menu_green_background)
                );
                break;
            default:
                setThemeColor(ContextCompat.getColor(getContext(), R.color.menu_violet_icons), ContextCompat.getColor(getContext(), R.color.menu_violet_background)
                );
                break;
        }
    }


    /**
     * SRC_ATOP tints each button's image with the icon colour. The avatar image is skipped so the
     * picture keeps its own colours, though its text is still tinted.
     */
    private void setThemeColor(int colorText, int colorBackground) {
        for (int id : mButtons) {
            GloobMenuButton button = Finder.findViewById(this, id);
            if (id != R.id.gloob_menu_bt_avatar)
                button.setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);
            button.setTextColor(colorText);
        }
        mLogoButton.getBackground().setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);

        // The live animation frames get the same tint as the other icons.
        mAnimBtAoVivoRaio.setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);

        if (mExpandButton != null) {
            mExpandButton.setBackgroundColor(colorBackground);
        }
        // The sign-in button is drawn the other way round: icon colour for its background and
        // background colour for its text.
        if (mSignInButton != null) {
            mSignInButton.getBackground().setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);
            mSignInButton.setTextColor(colorBackground);
        }
        if (mAvatarTitleTablet != null) {
            mAvatarTitleTablet.setTextColor(colorText);
        }

        mMenuContainer.setBackgroundColor(colorBackground);
    }

    private enum MenuStatus {
        HOME, VIDEOS, GAMES, SEARCH, LIVE
    }

    /**
     * Tracks the "externo" close only when the alert was visible, so repeated calls log nothing
     * extra.
     */
    private void hideNatvAlert() {
        if(natvAlertHolder.getVisibility() == VISIBLE){
            natvAlertHolder.setVisibility(View.GONE);
            TrackManager.getInstance().trackEvent(liveEventPopupClose, "externo");
        }
    }

    /**
     * Needs one parameter, the origin. For example "botao" gives "fechar|botao".
     */
    private final TrackManager.ITrackableEvent liveEventPopupClose = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Fechar Pop-up";
        }

        @Override
        public String getLabelForTrack(String... params) {
            String origin = params[0];

            return String.format(
                    "fechar|%s",
                    origin);
        }
    };

    /**
     * Needs two parameters. The origin passes through Urls.slugify and the exibition value is used
     * as given, each prefixed with the session state at the time the label is built.
     */
    private final TrackManager.ITrackableEvent liveEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Agora na TV";
        }

        @Override
        public String getLabelForTrack(String... params) {
            String origin = params[0];
            String exibition = params[1];

            return String.format(
                    "%s|%s|%s",
                    Session.isSignedIn() ? "logado" : "nao-logado",
                    Urls.slugify(origin),
                    exibition
            );
        }
    };

    /**
     * Marks Videos as selected and applies its theme without creating or switching a fragment.
     */
    public void setCharactersSelected() {
        unselectAll();
        findViewById(R.id.gloob_menu_bt_videos).setSelected(true);
        currentFragmentTag = R.id.gloob_menu_bt_videos;
        setMenuTheme(MenuStatus.VIDEOS);
    }

    /**
     * The flag is set first so a request still in flight cannot queue a new run when it answers.
     * The pending run is then removed.
     */
    public void onPause() {
        mLiveDialogPaused = true;
        handler.removeCallbacks(timerTaskLiveDialog);
    }

    /**
     * The flag must be cleared before posting, because the run's own re-post checks it. Otherwise
     * the chain would stop after a single poll.
     */
    public void onResume() {
        mLiveDialogPaused = false;
        sendTimeEventForDialog();
    }

    /**
     * Lets the host close the alert, tracked as "externo", when Home is tapped elsewhere.
     */
    public void notifyHomeClick() {
        hideNatvAlert();
    }

    /**
     * @param menuExpandListener instance to this listener
     */
    public void setMenuExpandListener(OnMenuExpandListener menuExpandListener) {
        this.menuExpandListener = menuExpandListener;
    }

    /**
     * This listener allows client code to be informed when gloobmenu collapse or expand
     */
    public interface OnMenuExpandListener {
        /**
         * Callback to be invoked when the menu collapse or expand.
         * @param expanded collapse or expand status
         */
        void onMenuExpand(boolean expanded);
    }
}
