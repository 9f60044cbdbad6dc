/*
 * Plays a live stream, first through an ad controller and then in a separately built player.
 * onCreate reads the first-play flag and the episode extra, then setupInterface and setupAdPlayer
 * start ads through VideoPlayerController. When the controller reports onContentResume,
 * setupPlayer builds the Player, wires the sliding control panel and starts progressControl, a
 * repeating runnable that feeds the seek bar. The lifecycle methods pause, resume and stop the
 * shared mPlayer and cancel the base class's handler tasks, and onDestroy removes progressControl
 * and sends the stop event.
 */
package br.com.alsavel.gloobplay.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.player.AdVideoPlayer;
import br.com.alsavel.gloobplay.player.GloobAdVideoPlayer;
import br.com.alsavel.gloobplay.player.VideoPlayerController;
import br.com.alsavel.gloobplay.support.DateHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobPreviousArrowButton;
import br.com.alsavel.gloobplay.support.ui.widget.SlidingPanel;

import com.selvoro.player.Player;
import com.selvoro.player.listeners.EventListener;

import java.util.HashMap;

public class PlayerLiveActivity extends PlayerBaseActivity {


    /**
     * Intent key for the Episode parcelable; onCreate reads it, and setupAdPlayer and setupPlayer
     * call mEpisode.getVideoId() without a null check, so callers must supply it.
     */
    public static final String EPISODE_EXTRA_KEY = "PlayerActivity.EPISODE_EXTRA_KEY";
    private static final String SAVED_INSTANCE_ISPAUSED_KEY = "PlayerActivity.SAVED_INSTANCE_ISPAUSED_KEY";
    private ViewGroup mAdUIContainer;
    /**
     * Period in milliseconds of progressControl; because the UI refresh runs on every 4th tick,
     * the label and seek bar change once per 1000 ms.
     */
    public static final int PROGRESS_COUNTER = 250;
    private ImageButton playButton;
    /**
     * Set in onPause, cleared in onResume and carried across recreation through
     * onSaveInstanceState and onCreate.
     */
    private boolean activityIsPaused = false;

    /**
     * Loaded from preferences with a default of true; onPlayReady sends the first-play event while
     * it is true and stores false so later launches skip it.
     */
    private boolean firstPlay = false;
    private GloobPreviousArrowButton mBackButton;
    private RelativeLayout mPlayerHolder;

    private SlidingPanel controls;
    private SeekBar seekBar;
    private TextView currentProgressText;

    protected VideoPlayerController mVideoPlayerController;
    // The video player.
    private AdVideoPlayer mAdVideoPlayer;
    private SharedPreferences firstPlayPreferences;
    private GloobAdVideoPlayer videoView;
    /**
     * Last playback position in milliseconds, read only while mPlayer reports it is playing.
     */
    private long currentPosition;

    /**
     * Disabling the button first stops a second tap from calling finish again while the activity
     * is closing.
     */
    private final View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            finish();
        }
    };

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_player_live;
    }

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/agora-na-tv";
        }
    };
    /**
     * Tick count that rises on every run, playing or not, so the 4-tick refresh phase depends on
     * how long the runnable has been going.
     */
    private int progressCounterControl = 0;
    /**
     * Counts down once per UI refresh during playback and stops at 0, so it reaches 0 after about
     * 20 seconds of playing.
     */
    private int counterTrack20Seconds = 20;
    /**
     * Position shown on the seek bar; playback ticks and user drags both write it, and releasing
     * the thumb seeks to it.
     */
    private long seekedPosition =0;
    @Override
    protected String getVideoVodOrLive() {
        return "live";
    }

    /**
     * Runs every PROGRESS_COUNTER (250 ms) on the holder's looper. Every 4th tick, about once per
     * second, it refreshes the time label and seek bar. The chain keeps rescheduling itself, even
     * when playback is paused, until onDestroy removes it.
     */
    private Runnable progressControl = new Runnable() {

        @Override
        public void run() {
            progressCounterControl += 1;
            if (mPlayer!=null && mPlayer.isPlaying()) {
                   currentPosition = mPlayer.getCurrentPosition();

                // Example: ticks 4, 8 and 12 land at 1000, 2000 and 3000 ms of runnable time; a
                // position of 65000 ms sets both label and bar from that value.
                if(progressCounterControl % 4 == 0) {
                    currentProgressText.setText(DateHelper.milisecondsToString(currentPosition));
                    seekedPosition = (int) currentPosition;
                    seekBar.setProgress((int)seekedPosition);
                    if(counterTrack20Seconds > 0)
                    {
                        counterTrack20Seconds--;
                    }
                }

            }

            // reschedule the next update
            if (mPlayerHolder != null) {
                // Posting on the holder keeps the chain on the UI thread, which the seek bar and
                // label updates need.
                mPlayerHolder.postDelayed(progressControl, PROGRESS_COUNTER);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firstPlayPreferences = GloobApplication.application().getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE);
        this.firstPlay = this.firstPlayPreferences.getBoolean(PlayerActivity.SHAREDEPREFERENCES_FIRSTPLAY_KEY, true);

        if (savedInstanceState != null) {
            activityIsPaused = savedInstanceState.getBoolean(SAVED_INSTANCE_ISPAUSED_KEY, false);
        }
        mEpisode = getIntent().getParcelableExtra(EPISODE_EXTRA_KEY);

        // Starts ad playback right away; the content player is only built later from the ad
        // callback.
        setupInterface();

        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    protected void hideButtons() {
        mBackButton.setVisibility(View.GONE);
    }

    @Override
    protected void timerTaskSpecific(int position) {
    }

    @Override
    protected void markViewEvent() {
    }

    protected void showButtons() {
        mBackButton.setVisibility(View.VISIBLE);
    }

    private void setupControls() {
        controls = (SlidingPanel) findViewById(R.id.spVideoControls);

        playButton = (ImageButton) controls.findViewById(R.id.ibPlayPlayer);
        seekBar = (SeekBar) controls.findViewById(R.id.sbPlayer);
        currentProgressText = (TextView) controls.findViewById(R.id.tvCurrentProgressPlayer);

        // Opening the panel shows the back button and closing it hides it, so the button follows
        // the controls.
        controls.setOnStateChangeListener(new SlidingPanel.OnStateChangeListener() {
            @Override
            public void onOpen(SlidingPanel panel) {
                showButtons();
            }

            @Override
            public void onClose(SlidingPanel panel) {
                hideButtons();
            }
        });

        // Pausing keeps the panel open by stopping auto-collapse; playing restarts the collapse
        // timer. The icon is swapped to match the new state each time.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_play_live, null));
                    controls.preventAutoColapse();
                } else {
                    mPlayer.play();
                    playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bt_pause, null));
                    controls.startAutoColapseTimer();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before calling super so the flag is in the bundle the framework saves.
        outState.putBoolean(SAVED_INSTANCE_ISPAUSED_KEY, activityIsPaused);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityIsPaused = true;
        // handler and timerTask come from PlayerBaseActivity; removing the task stops its periodic
        // work while the screen is hidden.
        handler.removeCallbacks(timerTask);



        // Opens the panel so the controls are visible when the user returns.
        if (controls != null && !controls.isOpen) {
            controls.toggle(); //open controls when onPause/onResume application
        }

        // Pausing through performClick runs the same path as a user tap, so the play icon and the
        // panel's collapse state match the paused player.
        if (mPlayer != null && mPlayer.isPlaying())
            playButton.performClick();

        handler.removeCallbacks(timerTaskTrackEvent);

    }

    @Override
    protected void onResume() {
        super.onResume();

        activityIsPaused = false;
        // Restarts playback whenever a player exists, then calls sendTimeEventForTracking, the
        // counterpart of removing timerTaskTrackEvent in onPause.
        if (mPlayer!=null && !activityIsPaused) {
            mPlayer.play();
        }
        sendTimeEventForTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPlayerHolder is set in setupInterface during onCreate, so it exists by the time the
        // activity is destroyed.
        mPlayerHolder.removeCallbacks(progressControl);
        TrackManager.getInstance().trackEvent(videoStopEvent, "live");
    }

    private void setupInterface() {
        mPlayerHolder = Finder.findViewById(this, R.id.activity_player_live_player_holder);
        mBackButton = Finder.findViewById(this, R.id.activity_player_live_bt_back);
        mBackButton.setOnClickListener(backButtonClickListener);
        setupAdPlayer();

    }

    /**
     * The same view id is read both as AdVideoPlayer and as GloobAdVideoPlayer; the second
     * reference is used only to hide that view when content resumes.
     */
    private void setupAdPlayer() {
        // Get references to the video player and its container.
        mAdVideoPlayer = (AdVideoPlayer) findViewById(R.id.liveSampleVideoPlayer);
        mAdUIContainer = (ViewGroup) findViewById(R.id.liveVideoPlayerWithAdPlayback);
        videoView = (GloobAdVideoPlayer) findViewById(R.id.liveSampleVideoPlayer);


        // onContentResume builds the content player and swaps the ad views for the holder;
        // onContentPause and onAdLoaded do the reverse, showing the ad container.
        VideoPlayerController.AdPlayerCallback adPlayerCallback = new VideoPlayerController.AdPlayerCallback() {
            @Override
            public void onContentResume() {
                setupPlayer();
                mAdUIContainer.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                mPlayerHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onContentPause() {
                mPlayerHolder.setVisibility(View.GONE);
                mAdUIContainer.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdLoaded() {
                mPlayerHolder.setVisibility(View.GONE);
                mAdUIContainer.setVisibility(View.VISIBLE);
            }
        };

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;

        // Gives the ad container the full display height in pixels.
        mAdUIContainer.getLayoutParams().height = height;

        mVideoPlayerController = new VideoPlayerController(this, mAdVideoPlayer, mAdUIContainer,
                getString(R.string.ad_ui_lang), getString(R.string.ad_tag_url));
        mVideoPlayerController.setAdPlayerCallback(adPlayerCallback);

        // Hands the episode's video id and the "ao-vivo" label to the ad controller, which drives
        // the callbacks above.
        mVideoPlayerController.play(mEpisode.getVideoId(), "ao-vivo");
    }

    private void setupPlayer() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int height = size.y;
        int width = size.x;

        // The holder is sized to the whole display, and the new player view fills the holder.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        mPlayerHolder.setLayoutParams(layoutParams);

        RelativeLayout playerView = new RelativeLayout(this);
        playerView.setLayoutParams(params);

        HashMap<String, Object> options = new HashMap<>();
        // The player neither starts itself nor draws its own controls; the code calls play below
        // and uses the SlidingPanel instead.
        options.put("autoPlay", false);
        options.put("displayControls", false);


        mPlayer = new Player(mEpisode.getVideoId(), options);

        // Both the token and the provider slug come from the current Session, so a session with a
        // provider must exist before content starts.
        mPlayer.setAuthenticationToken(Session.getCurrentSession().getAccessToken());
        mPlayer.setPayTvServiceProvider(Urls.slugify(Session.getCurrentSession().getProvider().getName()));
        mPlayer.attachTo(playerView, this);

        try {
            // Any exception from fixVideoLayout is swallowed so a layout problem does not stop
            // playback from starting.
            fixVideoLayout(height, playerView);
        } catch (Exception e) {
            // failures while fixing the layout are ignored
        }

        mPlayer.showMediaControls(false);

        setupControls();
        if (!mPlayer.isPlaying())
            mPlayer.play();


        // Removing first ensures only one progressControl chain runs, even if setupPlayer is
        // called again.
        mPlayerHolder.removeCallbacks(progressControl);
        mPlayerHolder.postDelayed(progressControl, PROGRESS_COUNTER);
        mPlayerHolder.addView(playerView);

        // Each touch toggles the panel; returning false lets the event keep propagating.
        mPlayerHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                controls.toggle();
                return false;
            }
        });

        mPlayer.setEventListener(new EventListener() {

            @Override
            public void onPlayReady() {
                super.onPlayReady();
                // Makes sure the controls are visible when the stream becomes ready, then records
                // the play and, on the first run, the first-play event.
                if (!controls.isOpen) {
                    controls.toggle();
                }

                TrackManager.getInstance().trackEvent(playEvent);

                if (firstPlay) {
                    TrackManager.getInstance().trackEvent(firstPlayEvent);
                    firstPlayPreferences.edit().putBoolean(PlayerActivity.SHAREDEPREFERENCES_FIRSTPLAY_KEY, false).apply();
                }

            }

            @Override
            public void onPlay() {
                super.onPlay();

                // The listener is installed again on every onPlay, each time replacing the
                // previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            seekedPosition = progress;
                            // User drags are clamped to at least 1000 ms; dragging to 400 shows
                            // and seeks to 1000.
                            if (seekedPosition < 1000){seekedPosition = 1000;}
                            currentProgressText.setText(DateHelper.milisecondsToString(seekedPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeks only when the thumb is released, so dragging only updates the
                        // label.
                        mPlayer.seekTo((int) seekedPosition);
                    }
                });
            }

            @Override
            public void onCompletion() {
                // Ending the stream closes the activity.
                finish();
                super.onCompletion();

            }
        });
    }


}
