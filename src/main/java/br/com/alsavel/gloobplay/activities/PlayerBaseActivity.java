/*
 * Shared base for player screens: it runs repeating timers on a Handler and builds the analytics
 * labels for video events. timerTask ticks every second, passing the player's position to the
 * subclass through markViewEvent and timerTaskSpecific. timerTaskTrackEvent sends the time event
 * every minute. Each chain reposts itself, so starting one twice runs two chains, and it stops
 * only when its callbacks are removed from handler. Every label reads mEpisode, which must be set
 * before any event is tracked.
 */
package br.com.alsavel.gloobplay.activities;

import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Urls;

import com.selvoro.player.Player;

public abstract class PlayerBaseActivity extends GloobActivity {
    protected Player mPlayer;
    protected Episode mEpisode;

    /**
     * Runs hideButtons whenever it is posted on handler.
     */
    protected Runnable timerTaskHideButtons = new Runnable() {
        @Override
        public void run() {
            hideButtons();
        }
    };

    /**
     * Sends videoTimeEvent while a player exists, then reposts itself 60 seconds later, so the
     * chain continues even while mPlayer is null.
     */
    protected Runnable timerTaskTrackEvent = new Runnable() {
        @Override
        public void run() {

            if (mPlayer != null) {
                TrackManager.getInstance().trackEvent(videoTimeEvent);
            }

            sendTimeEventForTracking();
        }
    };

    /**
     * One-second tick: when a player exists, it reads the current position, lets the subclass
     * record a view and act on that position, and then reposts itself after 1000 ms whether or not
     * mPlayer is set.
     */
    protected Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                int currentPosition = mPlayer.getCurrentPosition();

                markViewEvent();

                timerTaskSpecific(currentPosition);
            }

            sendTimeEvent();
        }
    };

    /**
     * Created while the activity is constructed, so it posts to that thread's Looper, which for an
     * activity is the main thread.
     */
    protected Handler handler = new Handler();

    abstract protected void hideButtons();

    abstract protected void timerTaskSpecific(int time);

    /**
     * Supplies the first field of every event label below.
     */
    abstract protected String getVideoVodOrLive();

    abstract protected void markViewEvent();

    protected void sendTimeEvent() {
        handler.postDelayed(timerTask, 1000);
    }

    /**
     * Label fields joined by "|": the subclass's vod-or-live value, the episode id, an empty
     * field, aberto or fechado depending on the blocked flag, the literal gloob, and then slugs or
     * numbers for category, program, season, episode and title. A missing program or season, or
     * episode number 0, leaves the field empty. Example: id 42, not blocked, no program or season,
     * number 3 gives <v>|42||aberto|gloob|<category>|||3|<title>.
     */
    protected TrackManager.ITrackableEvent videoStopEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Vídeo - Stop";
        }

        @Override
        public String getLabelForTrack(String... values) {

            return String.format("%s|%s||%s|gloob|%s|%s|%s|%s|%s",
                    getVideoVodOrLive(),
                    String.valueOf(mEpisode.getId()),
                    mEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mEpisode.getCategory()),
                    mEpisode.getProgram() != null ? Urls.slugify(mEpisode.getProgram().getTitle()) : "",
                    mEpisode.getSeason() == null ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                    mEpisode.getNumber() == 0 ?  "" : String.valueOf(mEpisode.getNumber()),
                    Urls.slugify(mEpisode.getTitle()));
        }
    };

    /**
     * Same label layout as videoStopEvent; sent every minute by timerTaskTrackEvent.
     */
    protected final TrackManager.ITrackableEvent videoTimeEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Video - Tempo";
        }

        @Override
        public String getLabelForTrack(String... values) {
            return String.format("%s|%s||%s|gloob|%s|%s|%s|%s|%s",
                    getVideoVodOrLive(), String.valueOf(mEpisode.getId()),
                    mEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mEpisode.getCategory()),
                    mEpisode.getProgram() != null ? Urls.slugify(mEpisode.getProgram().getTitle()) : "",
                    mEpisode.getSeason() == null ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                    mEpisode.getNumber() == 0 ?  "" : String.valueOf(mEpisode.getNumber()),
                    Urls.slugify(mEpisode.getTitle()));
        }
    };

    /**
     * The third field, which is empty in the other labels, holds the device-name slug and the API
     * level, for example <device>/19.
     */
    protected final TrackManager.ITrackableEvent firstPlayEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Video - Primeiro Play";
        }

        @Override
        public String getLabelForTrack(String... values) {

            return String.format("%s|%s|%s/%s|%s|gloob|%s|%s|%s|%s|%s",
                    getVideoVodOrLive(),
                    String.valueOf(mEpisode.getId()),
                    Urls.slugify(Devices.getDeviceName()), String.valueOf(Build.VERSION.SDK_INT),
                    mEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mEpisode.getCategory()),
                    mEpisode.getProgram() != null ? Urls.slugify(mEpisode.getProgram().getTitle()) : "",
                    mEpisode.getSeason() == null ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                    mEpisode.getNumber() == 0 ?  "" : String.valueOf(mEpisode.getNumber()),
                    Urls.slugify(mEpisode.getTitle()));
        }
    };

    /**
     * Same label layout as videoStopEvent, under its own category.
     */
    protected final TrackManager.ITrackableEvent playEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Video - Play";
        }

        @Override
        public String getLabelForTrack(String... values) {
            return String.format("%s|%s||%s|gloob|%s|%s|%s|%s|%s",
                    getVideoVodOrLive(),
                    String.valueOf(mEpisode.getId()),
                    mEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mEpisode.getCategory()),
                    mEpisode.getProgram() != null ? Urls.slugify(mEpisode.getProgram().getTitle()) : "",
                    mEpisode.getSeason() == null ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                    mEpisode.getNumber() == 0 ?  "" : String.valueOf(mEpisode.getNumber()),
                    Urls.slugify(mEpisode.getTitle()));

        }
    };

    /**
     * Same label layout as videoStopEvent, under its own category.
     */
    protected final TrackManager.ITrackableEvent completionEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Video - Finalizado";
        }

        @Override
        public String getLabelForTrack(String... values) {
            return String.format("%s|%s||%s|gloob|%s|%s|%s|%s|%s",
                    getVideoVodOrLive(),
                    String.valueOf(mEpisode.getId()),
                    mEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mEpisode.getCategory()),
                    mEpisode.getProgram() != null ? Urls.slugify(mEpisode.getProgram().getTitle()) : "",
                    mEpisode.getSeason() == null ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                    mEpisode.getNumber() == 0 ?  "" : String.valueOf(mEpisode.getNumber()),
                    Urls.slugify(mEpisode.getTitle()));
        }
    };

    /**
     * Schedules timerTaskTrackEvent 60000 ms ahead; each run of that task calls this method again.
     */
    protected void sendTimeEventForTracking() {
        handler.postDelayed(timerTaskTrackEvent, 60000);
    }

    /**
     * Walks the player view's direct RelativeLayout children. Each one gets a Player_<index>
     * description and vertical centering. The first ProgressBar found is stretched to full width
     * and moved to the vertical middle, and a layout without one is centered in its parent.
     */
    protected void fixVideoLayout(int playerHeight, RelativeLayout playerView) {
        boolean done = false;
        // done is never reset, so once a ProgressBar is found, later RelativeLayouts skip their
        // inner scan and are centered in their parent instead.
        for (int i = 0; i < playerView.getChildCount(); i++) {

            // First let's iterate to see if we find a RELATIVE LAYOUT
            View child = playerView.getChildAt(i);
            if (child instanceof RelativeLayout) {

                // Let's get this relative layout
                RelativeLayout relative = (RelativeLayout) child;

                // Setting a description for accessibility
                relative.setContentDescription("Player_" + i);

                relative.setGravity(Gravity.CENTER_VERTICAL);

                // Marks if we found the progress
                boolean progressDone = false;

                // Let's iterate into the children of this layout
                for (int j = 0; j < relative.getChildCount() && !done; j++) {

                    // Here are the children
                    View c = relative.getChildAt(j);

                    // If this is a progress bar
                    if (c instanceof ProgressBar) {

                        // adjust the marker
                        done = progressDone = true;

                        // Getting progress view
                        ProgressBar progress = (ProgressBar) c;

                        // By default, the progress height
                        int progressHeight;

                        // Setting the width to cover the device
                        progress.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;

                        // If there is a minimum height, let's use like the default
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // API 16 and above use the bar's minimum height.
                            progressHeight = progress.getMinimumHeight();
                        } else {
                            // Older API levels use a tenth of the player height.
                            progressHeight = (int) (playerHeight * .1);
                        }

                        // Placing the progress in the vertical middle of the player height
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
                        // The top margin puts the bar's middle at the player's middle. For
                        // example, a player of 600 and a bar of 60 give 300 - 30 = 270.
                        params.setMargins(0, playerHeight / 2 - progressHeight / 2, 0, 0);

                        // Stops at the first ProgressBar; the done check alone would also end the
                        // loop.
                        break;
                    }
                }

                // No ProgressBar was found in this layout, including when done skipped the scan,
                // so the whole layout is centered instead.
                if (!progressDone) {
                    // Let's center the relative here!
                    ((RelativeLayout.LayoutParams) relative.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            }
        }
    }

}
