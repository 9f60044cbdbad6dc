/*
 * Drives the web sign-in screen with Robolectric against the stub server. The tests read the
 * sign-in page's redirect by hand with redirectOf and pass it to the web view client's
 * onPageFinished, which decides whether to exchange a code for a session. A preferences listener,
 * registered only in profileChosenAfterSignIn, seeds the account's profiles when the session is
 * stored. That lets the choice of profile after sign-in be checked with one profile and with two.
 * The other tests check session expiry through Session.checkExpiration and the token each request
 * type sends.
 */
package br.com.alsavel.gloobplay;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.WebAuthActivity;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.support.ProfileManager;

import com.selvoro.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web sign-in, the profile chosen after it, session expiry and the request tokens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /** Profiles the signed-in account already holds, stored as its session arrives; kept here because preferences hold listeners weakly. */
    private String[] mAccountProfiles;
    /**
     * Fires on every write to the store it is registered on. It acts only on the session key, only
     * while an array is seeded and only once the session reads as signed in, so sign-out and other
     * keys pass through.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mAccount = (preferences, key) -> {
        if ("Session.CURRENT_SESSSION_KEY".equals(key) && mAccountProfiles != null && Session.isSignedIn()) {
            for (String name : mAccountProfiles) {
                Profile profile = new Profile();
                profile.setName(name);
                // Each seeded name goes through newCurrentProfile. The removeCurrentProfile after
                // the loop keeps the seeding from leaving a current profile of its own, so the
                // assertions see what sign-in chose.
                ProfileManager.newCurrentProfile(profile);
            }
            ProfileManager.removeCurrentProfile();
            // Clearing the array makes the seeding run once per sign-in; later writes of the
            // session key find null and do nothing.
            mAccountProfiles = null;
        }
    };

    /** Loads the page as a browser would, without following its redirect, and returns where it redirects. */
    private static String redirectOf(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // With redirects off, the Location of the 302 is read instead of followed, so the test
        // holds the callback URL as a browser would reach it; any other status fails the
        // assertion.
        connection.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Lets the sign-in screen see the page finish, as the web view's host does. */
    private static void finish(WebView web, String url) {
        // The shadow web view loads nothing, so the client the activity installed is called
        // directly with the URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static void signIn(WebView web) throws Exception {
        // Runs the main looper until some start is queued, which must be MainActivity.
        // getNextStartedActivity consumes that intent, so a second signIn waits for a new one.
        finish(web, redirectOf(shadowOf(web).getLastLoadedUrl()));
        TestSupport.waitFor("MainActivity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webSignInExchangesCodeForSession() throws Exception {
        TestSupport.startApp();
        // startApp signs in through SSO; signing out makes the avatar step open the web sign-in
        // instead.
        Session.signOut();
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        create.findViewById(R.id.new_profile_first_step_create_avatar).performClick();
        WebAuthActivity auth = TestSupport.startedActivity(WebAuthActivity.class);
        WebView web = auth.findViewById(R.id.activity_web_auth_webview);
        ShadowWebView shadow = shadowOf(web);
        // The page loaded first is the auth URL with the device udid appended.
        assertEquals(mApp.getString(R.string.auth_url_full) + Player.getDeviceData(mApp).udid, shadow.getLastLoadedUrl());

        signIn(web);
        // After a good code the web view is sent to about:blank at once.
        assertEquals(WebAuthActivity.ABOUT_BLANK, shadow.getLastLoadedUrl());
        assertTrue(Session.isSignedIn());
        assertEquals("TV Alfa", Session.getCurrentSession().getProvider().getName());
        assertEquals("Gloob", ProfileManager.getCurrentProfile().getName());
        assertEquals(WebAuthActivity.AUTH_OK_RESULT_CODE, shadowOf(auth).getResultCode());
    }

    /** Only auth_redirect_url with ?code= is exchanged; a refused code signs nothing in and opens the sign-in page again; close ends the screen. */
    @Test
    public void onlyTheRedirectWithAGoodCodeSignsIn() {
        TestSupport.server();
        WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class).setup().get();
        WebView web = auth.findViewById(R.id.activity_web_auth_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        String redirect = mApp.getString(R.string.auth_redirect_url);
        // None of these is exchanged: the redirect with an error and no code, the redirect whose
        // code follows another parameter, and another host. For each, the web view keeps the
        // sign-in page.
        for (String url : new String[]{redirect + "?error=access_denied", redirect + "?state=1&code=abc", "http://example.org/?code=abc"}) {
            finish(web, url);
            assertEquals(url, page, shadowOf(web).getLastLoadedUrl());
        }
        // A code the stub server did not issue still blanks the view at once. After 1.5 s of
        // looper time the exchange has failed, no one is signed in, nothing is started and the
        // page is loaded again.
        finish(web, redirect + "?code=not-issued");
        assertEquals(WebAuthActivity.ABOUT_BLANK, shadowOf(web).getLastLoadedUrl());
        TestSupport.runFor(1500);
        assertFalse(Session.isSignedIn());
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertEquals("the sign-in page again", page, shadowOf(web).getLastLoadedUrl());

        auth.findViewById(R.id.activity_web_auth_bt_close).performClick();
        assertTrue(auth.isFinishing());
    }

    /** The account's only profile becomes current; with several the current one is left unset. */
    @Test
    public void profileChosenAfterSignIn() throws Exception {
        TestSupport.server();
        // The store holding the session key that the listener watches.
        SharedPreferences preferences = mApp.getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(mAccount);
        try {
            WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class).setup().get();
            WebView web = auth.findViewById(R.id.activity_web_auth_webview);
            String page = shadowOf(web).getLastLoadedUrl();

            // One profile: after sign-in it is current and the only one.
            mAccountProfiles = new String[]{"Ana"};
            signIn(web);
            assertEquals("Ana", ProfileManager.getCurrentProfile().getName());
            assertEquals(1, ProfileManager.getAllProfiles().size());

            mAccountProfiles = new String[]{"Ana", "Bia"};
            // The last sign-in left about:blank, so the page is loaded again for redirectOf to
            // read.
            web.loadUrl(page);
            signIn(web);
            // With two profiles stored, none is made current.
            assertNull(ProfileManager.getCurrentProfile());
            assertEquals(2, ProfileManager.getAllProfiles().size());
        } finally {
            // Unregistered in finally so the listener does not outlive the test on a store kept
            // for the whole run.
            preferences.unregisterOnSharedPreferenceChangeListener(mAccount);
        }
    }

    /** Expired sessions, and sessions with no expiry date, are signed out; at start-up SSO then signs in again. */
    @Test
    public void expiredSessionIsSignedOut() {
        Session session = new Session();
        session.setAccessToken("valid");
        // Expiry a minute ahead, so checkExpiration keeps it.
        session.setExpiresAt(new Date(System.currentTimeMillis() + 60000));
        session.startNewSession();
        Session.checkExpiration();
        assertTrue(Session.isSignedIn());

        // Parsed with only expires_in, so no expiry date is set; even with 86400 seconds (a day)
        // the session is signed out.
        GsonProvider.getGson().fromJson("{\"access_token\":\"t\",\"expires_in\":86400}", Session.class).startNewSession();
        Session.checkExpiration();
        assertFalse(Session.isSignedIn());

        session.setAccessToken("expired");
        // Expiry a second in the past.
        session.setExpiresAt(new Date(System.currentTimeMillis() - 1000));
        session.startNewSession();
        Session.checkExpiration();
        assertFalse(Session.isSignedIn());

        // The expired session is stored again before start-up; the app signs it out and SSO signs
        // in a new session whose token is not "expired".
        session.startNewSession();
        TestSupport.startApp();
        assertTrue(Session.isSignedIn());
        assertNotEquals("expired", Session.getCurrentSession().getAccessToken());
    }

    @Test
    public void appsRequestsUseTheSecondToken() {
        for (RequestType type : RequestType.values()) {
            // APPS sends http_auth_token_2 and every other type http_auth_token, each prefixed
            // "Token "; the type name labels the failing case.
            String token = mApp.getString(type == RequestType.APPS ? R.string.http_auth_token_2 : R.string.http_auth_token);
            assertEquals(type.name(), "Token " + token, GloobApi.getTokenByRequest(type));
        }
    }
}
