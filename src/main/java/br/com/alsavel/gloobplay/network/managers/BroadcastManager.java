/*
 * Wraps the app-wide LocalBroadcastManager so components can post and receive in-process events
 * named by Action constants, with payloads stored under a few shared extra keys. Senders use the
 * sendLocalBroadcast overloads, and receivers register for one Action at a time. The static
 * helpers build Bundles and Intents with the same layout and read the same keys back. A sender and
 * its receiver must agree on key and value type, and each reader returns null or a default when
 * its key is missing.
 */
package br.com.alsavel.gloobplay.network.managers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.MostViewed;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.requests.objects.FeatureHomeRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.MosaicRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.SearchRequestObject;
import br.com.alsavel.gloobplay.support.ui.widget.SelectAvatarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("unused")
public class BroadcastManager {

    /**
     * Extra keys shared by senders and readers: LIST holds an ArrayList, DATA a single value whose
     * type varies by sender, DATE a Date, and PAGE a page number.
     */
    public static final String LIST = "list";

    public static final String DATA = "data";

    public static final String DATE = "date";

    public static final String PAGE = "page";

    /**
     * Returned by getPayloadAsInt when DATA is absent, so a real value of -1 cannot be told apart
     * from no value.
     */
    public static final int NO_DATA = -1;

    /**
     * Each constant pairs the intent action string that filters match on with a class tag. Only
     * valueOf(Class) reads the tag, and several constants share the same one.
     */
    public enum Action {
        ALL_REQUESTS_FINISHED(Void.class, "all_requests_finished"),
        NEW_ACHIEVEMENT_UNLOCKED(Void.class, "new_achievement_unlocked"),
		BAD_REQUEST_ERROR(Void.class,"bad_request_error"),
        TOGGLE_AVATAR_SELECTION(SelectAvatarView.class, "toggle_avatar_selection"),

        GET_TOKEN_OK(Session.class, "get_token_ok"),

        GET_GAMES_ERROR(Game.class, "get_games_error"),
        GET_GAMES_OK(Game.class, "get_games_ok"),

        GET_LIVE_ERROR(Game.class, "get_live_error"),
        GET_LIVE_OK(Game.class, "get_live_ok"),
        GET_MOST_VIEWED_ERROR(MostViewed.class, "get_most_viewed_error"),
        GET_MOST_VIEWED_OK(MostViewed.class, "get_most_viewed_ok"),
        GET_MOSAIC_ERROR(MosaicRequestObject.class, "get_mosaic_error"),
        GET_MOSAIC_OK(MosaicRequestObject.class, "get_mosaic_ok"),

        GET_PROGRAMS_OK(Program.class, "get_programs_ok"),
        GET_PROGRAMS_ERROR(Program.class, "get_programs_error"),

        CHANGE_AVATAR(Void.class, "change_avatar"),
        REBUILD_PROFILE_LIST(Profile.class, "rebuild_profile_list"),
        CHANGE_AVATAR_RECEIVER(Void.class, "change_avatar_receiver"),

        START_PLAYING(Episode.class, "start_playing"),
        GET_SEARCH_OK(SearchRequestObject.class, "get_search_ok"),
        GET_PROGRAM_EPISODES_OK(Episode.class, "get_program_episodes_ok"),

        START_AT_CHARACTERS(VideosFragment.class, "start_at_characters"),

        GET_EPISODE_BY_ID_OK(Episode.class, "get_episode_by_id_ok"),

        GET_FEATURE_HOME_OK(FeatureHomeRequestObject.class, "get_feature_home_ok"),
        GET_FEATURE_HOME_ERROR(FeatureHomeRequestObject.class, "get_feature_home_error"),

        CANCEL_LOGIN(Void.class, "cancal_login");

        private final String action;
        private Class<?> clazz;

        Action(Class<?> clazz, String action) {
            this.clazz = clazz;
            this.action = action;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public String getAction() {
            return action;
        }

        /**
         * Returns the first constant in declaration order whose tag equals clazz, so for a shared
         * class the earliest wins. Game, tagged on GET_GAMES_ERROR, GET_GAMES_OK, GET_LIVE_ERROR
         * and GET_LIVE_OK, resolves to GET_GAMES_ERROR. Null or an untagged class throws
         * IllegalArgumentException.
         */
        public static Action valueOf(Class<? extends Parcelable> clazz) {
            if (clazz == null)
                throw new IllegalArgumentException("Valor desconhecido " + clazz);
            for (Action action : values()) {
                if (action.getClazz().equals(clazz))
                    return action;
            }
            throw new IllegalArgumentException("Valor desconhecido " + clazz);
        }
    }

    /**
     * Process-wide broadcaster obtained from the application context, so every instance of this
     * class talks to the same underlying manager.
     */
    private final LocalBroadcastManager localBroadcastManager;

    public BroadcastManager() {
        localBroadcastManager = LocalBroadcastManager.getInstance(GloobApplication.application());
    }

    /**
     * Each call adds one filter for one action, so a receiver that needs several actions is
     * registered once per action.
     */
    public void registerLocalBroadcastReceiver(BroadcastReceiver receiver, Action action) {
        localBroadcastManager.registerReceiver(receiver, new IntentFilter(action.getAction()));
    }

    /**
     * Removes the receiver from every action it was registered for.
     */
    public void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Sends the bare action with no extras, for events that carry no payload.
     */
    public <T extends Parcelable> void sendLocalBroadcast(Action action) {
        Intent intent = new Intent(action.getAction());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The list must be an ArrayList at runtime, otherwise the cast throws ClassCastException
     * before anything is sent. Receivers read it with getPayloadAsList.
     */
    public <T extends Parcelable> void sendLocalBroadcast(Action action, List<T> list) {
        Intent intent = new Intent(action.getAction());
        intent.putParcelableArrayListExtra(LIST, (ArrayList<? extends Parcelable>) list);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArrayList is Serializable, so this resolves to the Serializable putExtra overload rather
     * than the Parcelable list overload used above.
     */
    public <T extends Parcelable> void sendLocalBroadcast(Action action, ArrayList<XmlPullParser> list) {
        Intent intent = new Intent(action.getAction());
        intent.putExtra(LIST, list);
        localBroadcastManager.sendBroadcast(intent);
    }

    public <T extends Parcelable> void sendLocalBroadcast(Action action, T data) {
        Intent intent = new Intent(action.getAction());
        intent.putExtra(DATA, data);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds the page number under PAGE next to the DATA payload. No helper here reads PAGE, so it
     * has to be fetched from the Intent with getIntExtra directly.
     */
    public <T extends Parcelable> void sendLocalBroadcast(Action action, T data, int page) {
        Intent intent = new Intent(action.getAction());
        intent.putExtra(DATA, data);
        intent.putExtra(PAGE, page);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored as an int under DATA and read back with getPayloadAsInt, which yields NO_DATA if
     * nothing is there.
     */
    public void sendLocalBroadcast(Action action, int data) {
        Intent intent = new Intent(action.getAction());
        intent.putExtra(BroadcastManager.DATA, data);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A boolean under DATA. None of the readers here return a boolean, so it has to be fetched
     * from the Intent directly.
     */
    public void sendLocalBroadcast(Action action, boolean data) {
        Intent intent = new Intent(action.getAction());
        intent.putExtra(DATA, data);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bundle counterparts of the senders use the same keys, so getPayloadAsList(Bundle) and
     * getPayload(Bundle) read them back. The same ArrayList cast rule applies.
     */
    public static <T extends Parcelable> Bundle newPayloadBundle(List<T> data) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(LIST, (ArrayList<? extends Parcelable>) data);
        return bundle;
    }

    public static <T extends Parcelable> Bundle newPayloadBundle(T data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA, data);
        return bundle;
    }

    /**
     * Puts a single value and a list in one Bundle, under DATA and LIST.
     */
    public static <T1 extends Parcelable, T2 extends Parcelable> Bundle newPayloadBundle(T1 data,
                                                                                        List<T2> list) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(DATA, data);
        bundle.putParcelableArrayList(LIST, (ArrayList<? extends Parcelable>) list);
        return bundle;
    }


    /**
     * Writes into the given Intent and returns it, so several payload calls can be chained on one
     * Intent.
     */
    public static <T extends Parcelable> Intent newPayloadIntent(Intent intent, List<T> data) {
        intent.putParcelableArrayListExtra(LIST, (ArrayList<? extends Parcelable>) data);
        return intent;
    }

    public static <T extends Parcelable> Intent newPayloadIntent(Intent intent, T data) {
        intent.putExtra(DATA, data);
        return intent;
    }

    public static <T extends Parcelable> ArrayList<T> getPayloadAsList(Bundle bundle) {
        return bundle.getParcelableArrayList(LIST);
    }

    public static <T extends Parcelable> ArrayList<T> getPayloadAsList(Intent intent) {
        return intent.getParcelableArrayListExtra(LIST);
    }

    /**
     * Returns null when DATA holds no String, for example after the int or boolean senders above.
     */
    public static String getPayloadAsString(Intent intent) {
        return intent.getStringExtra(DATA);
    }

    public static int getPayloadAsInt(Intent intent) {
        return intent.getIntExtra(DATA, NO_DATA);
    }

    /**
     * T is chosen by the caller and not checked here, so a mismatch surfaces as ClassCastException
     * where the result is assigned. Returns null when DATA is missing.
     */
    public static <T extends Parcelable> T getPayload(Intent intent) {
        return intent.getParcelableExtra(DATA);
    }

    public static <T extends Parcelable> T getPayload(Bundle bundle) {
        return bundle.getParcelable(DATA);
    }

    /**
     * Date is Serializable, so it is stored through the Serializable overload under its own DATE
     * key and can sit alongside a DATA payload in the same Intent.
     */
    public static Intent newDatePayloadIntent(Intent intent, Date data) {
        intent.putExtra(DATE, data);
        return intent;
    }

    /**
     * Returns null when DATE is absent; a non-Date value stored there throws ClassCastException on
     * the cast.
     */
    public static Date getPayloadDate(Intent intent) {
        return (Date) intent.getSerializableExtra(DATE);
    }

    /**
     * Bundle form of newDatePayloadIntent: it writes into the given Bundle and returns it.
     */
    public static <T extends Parcelable> Bundle newDatePayload(Bundle bundle, Date data) {
        bundle.putSerializable(DATE, data);
        return bundle;
    }

    public static Date getPayloadDate(Bundle bundle) {
        return (Date) bundle.getSerializable(DATE);
    }

}
