/*
 * Shows an "up next" screen that counts down five seconds on an animated ring and then plays the
 * next episode, or plays it at once when the center button is tapped. newInstance packs both
 * episodes, the related list and its title into the arguments, onCreate restores them and reports
 * a page view, and onViewCreated builds the ring, its animator and the button handlers. A finished
 * timer and a tap both end in openNextEpisode through one animator listener. The back arrow
 * instead logs an exit and closes the host activity.
 */
package br.com.alsavel.gloobplay.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.CircularProgressBarView;
import br.com.alsavel.gloobplay.support.ui.widget.GloobPreviousArrowButton;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;


import java.util.ArrayList;
import java.util.List;

public class NextEpisodeFragment extends GloobFragment {

    private static final String CURRENT_EPISODE_KEY = "NextEpisodeFragment.CURRENT_EPISODE_KEY";
    private static final String NEXT_EPISODE_KEY = "NextEpisodeFragment.NEXT_EPISODE_KEY";
    private static final String NEXT_RELATED_EPISODE_KEY = "NextEpisodeFragment.NEXT_RELATED_EPISODE_KEY";
    private static final String NEXT_RELATED_TITLE = "NextEpisodeFragment.NEXT_RELATED_TITLE";

    private Episode nextEpisode;
    private Episode currentEpisode;
    private ImageButton mPlayButton;
    private GloobPreviousArrowButton mBackButton;

    private ObjectAnimator circularAnimator;
    private CircularProgressBarView circularProgressBar;
    private List<Episode> relatedEpisodes;
    private String relatedTitle;

    /**
     * Builds the tracked path from four slugified titles, so it needs both currentEpisode and
     * nextEpisode, with their programs, to be non-null when it is called.
     */
    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return String.format("/%s/%s/a-seguir/%s/%s",
                    Urls.slugify(currentEpisode.getProgram().getTitle()), Urls.slugify(currentEpisode.getTitle()),
                    Urls.slugify(nextEpisode.getProgram().getTitle()), Urls.slugify(nextEpisode.getTitle()));
        }
    };

    public NextEpisodeFragment() {
    }

    public static NextEpisodeFragment newInstance(Episode currentEpisode, Episode nextEpisode,
                                 List<Episode> relatedEpisodes, String relatedTitle) {
        NextEpisodeFragment nextEpisodeFragment = new NextEpisodeFragment();
        Bundle args = new Bundle();
        args.putParcelable(CURRENT_EPISODE_KEY, currentEpisode);
        args.putParcelable(NEXT_EPISODE_KEY, nextEpisode);
        // The cast requires the caller to pass an ArrayList or null; any other List implementation
        // fails here with a ClassCastException.
        args.putParcelableArrayList(NEXT_RELATED_EPISODE_KEY, (ArrayList<? extends Parcelable>) relatedEpisodes);
        args.putString(NEXT_RELATED_TITLE, relatedTitle);
        nextEpisodeFragment.setArguments(args);
        return nextEpisodeFragment;
    }


    /**
     * seta-sair,depois-timer,clique-centro
     * @param clicked Indica se a saida do fragment foi por ter sido clicada
     */
    private void openNextEpisode(boolean clicked) {

        // The event is only logged when the host is a PlayerActivity, because the event object
        // lives on that activity.
        if (getActivity() instanceof PlayerActivity){
            final TrackManager.ITrackableEvent event = ((PlayerActivity)getActivity()).nextEpisodeClickEvent;
            TrackManager.getInstance().trackEvent(event, clicked ? "clique-centro" : "depois-timer");
        }


        final Episode episode = nextEpisode;
        if (getActivity() != null) {
            // A blocked episode plays only for a signed-in user whose session has a profile; every
            // other user is sent to profile creation instead.
            if (episode.isBlocked() && !(Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession())) {
                Intent createProfileIntent = new Intent(getActivity(), CreateProfileActivity.class);
                createProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(createProfileIntent);
            } else {
                // Reuses the host's own launch intent, overwriting the episode, list and title
                // extras, so any other extras it carried are kept for the relaunch.
                Intent intent = getActivity().getIntent();
                intent.putExtra(PlayerActivity.EPISODE_EXTRA_KEY, episode);
                intent.putParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY, (ArrayList<? extends Parcelable>) relatedEpisodes);
                intent.putExtra(PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY, relatedTitle);
                // Finishing before starting the reused intent replaces the current player with a
                // new instance rather than stacking a second one on top.
                getActivity().finish();
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields must be filled before the page view is handed to TrackManager, since the
        // screen name is built from currentEpisode and nextEpisode.
        if (getArguments() != null) {
            currentEpisode = getArguments().getParcelable(CURRENT_EPISODE_KEY);
            nextEpisode = getArguments().getParcelable(NEXT_EPISODE_KEY);
            relatedEpisodes = getArguments().getParcelableArrayList(NEXT_RELATED_EPISODE_KEY);
            relatedTitle = getArguments().getString(NEXT_RELATED_TITLE);
        }
        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPlayButton = Finder.findViewById(mView, R.id.fragment_next_bt_play);
        mBackButton = Finder.findViewById(mView, R.id.fragment_next_bt_back);

        final BitmapFactory.Options o = new BitmapFactory.Options();
        // The bitmap is decoded only to read its pixel width, which sizes the ring around the play
        // button.
        final Bitmap bmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bt_play_next_big, o);
        final int strokeWidth = (int) getResources().getDimension(R.dimen.default_stroke_width);

        // Circular progress bar timer (5 seconds) that triggers the next video event if user did not choose
        circularProgressBar = Finder.findViewById(mView, R.id.fragment_next_bt_circle);
        circularProgressBar.setColor(ContextCompat.getColor(getContext(), R.color.white));
        circularProgressBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
        circularProgressBar.setProgressBarWidth(strokeWidth);
        circularProgressBar.setBackgroundProgressBarWidth(0f);
        final int animationDuration = 5 * 1000; // 5 seconds

        //noinspection SuspiciousNameCombination
        circularProgressBar.getLayoutParams().width = bmpBackground.getWidth() + (strokeWidth / 2);
        circularProgressBar.getLayoutParams().height = circularProgressBar.getLayoutParams().width;


        // One listener serves both exits: an Android animator calls onAnimationCancel and then
        // onAnimationEnd when it is cancelled, so a tap sets clicked before the end callback,
        // while a natural finish reaches onAnimationEnd with clicked still false.
        final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            private boolean clicked = false;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                openNextEpisode(clicked);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                clicked = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        // Starts the five-second fill to 100; the returned animator is kept so the play button can
        // cancel it.
        circularAnimator = circularProgressBar.setProgressWithAnimation(100f, animationDuration, listener);

        GloobTextView mNextEpisode = Finder.findViewById(mView, R.id.fragment_next_episode_name);
        mNextEpisode.setText(nextEpisode.getTitle());

        GloobTextView mProgram = Finder.findViewById(mView, R.id.fragment_next_program);
        mProgram.setText(nextEpisode.getProgram().getTitle());

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling triggers onAnimationEnd through the listener, so a tap opens the next
                // episode with clicked set to true rather than calling openNextEpisode directly.
                if (circularAnimator != null) {
                    circularAnimator.cancel();
                }
            }
        });


        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike openNextEpisode, this handler casts without an instanceof check, so it
                // assumes the host is a PlayerActivity.
                final TrackManager.ITrackableEvent event = ((PlayerActivity)getActivity()).nextEpisodeClickEvent;
                TrackManager.getInstance().trackEvent(event, "seta-sair");

                // Disabling the arrow keeps a second tap from logging the exit event again while
                // the activity is finishing.
                v.setEnabled(false);
                getActivity().finish();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        // Supplies the layout for the base fragment; the view ids looked up in onViewCreated must
        // exist in it.
        return R.layout.fragment_next_episode;
    }


}
