/*
 * Signs the user in through a web page in a WebView and exchanges the returned authorization code
 * for a session. onCreate loads the sign-in URL with the device's udid appended. The WebViewClient
 * keeps every navigation inside the view and shows a progress dialog while pages load. When a
 * finished page is the redirect URL carrying a code, the page is blanked and getAuthToken sends
 * the code. On success a session is started, a current profile is settled, the result is set and
 * MainActivity is started; on failure the sign-in page loads again.
 */
package br.com.alsavel.gloobplay.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.AuthRequestObject;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.ui.widget.GloobProgressDialog;

import com.selvoro.player.Player;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebAuthActivity extends BaseActivity {

    /**
     * Loaded once the code is read, so the redirect page does not stay in the view.
     */
    public static final String ABOUT_BLANK = "about:blank";
    /**
     * Result code set for the caller once the code exchange succeeds.
     */
    public static final int AUTH_OK_RESULT_CODE = 200;

    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    protected BroadcastManager mBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_auth);

        mBroadcastManager = new BroadcastManager();

        mProgressDialog = new GloobProgressDialog(this, R.style.AppTheme_SearchDialog);

        mWebView = Finder.findViewById(this, R.id.activity_web_auth_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(client);

        String udid = Player.getDeviceData(this).udid;

        // The udid is appended directly to the sign-in URL resource, so that string must end where
        // the udid belongs.
        mWebView.loadUrl(getString(R.string.auth_url_full) + udid);

        TrackManager.getInstance().trackPageView(trackablePageView);

        findViewById(R.id.activity_web_auth_bt_close).setOnClickListener(closeClickListener);
    }

    private final WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in this same WebView and returns true, so links never open
            // in an external browser.
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Skips showing the dialog while the activity is finishing, so no dialog is opened on
            // a closing window.
            if (!isFinishing()) {
                mProgressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Any exception while dismissing is printed and swallowed, so the code check below
            // still runs.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasAuthenticaded(url)) {
                String code = Uri.parse(url).getQueryParameter("code");

                // A redirect without a code parameter does nothing and leaves that page on screen.
                if (code != null) {
                    mWebView.loadUrl(ABOUT_BLANK);
                    AuthRequestObject authRequestObject = new AuthRequestObject();
                    authRequestObject.setCode(code);
                    getAuthToken(authRequestObject);
                }

            }
        }

    };

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WebAuthActivity.this.finish();
        }
    };

    /**
     * Matches only when the URL contains the redirect URL and the text "?code=", that is, when
     * code is the first query parameter.
     */
    private boolean hasAuthenticaded(String url) {
        return url.contains(getString(R.string.auth_redirect_url)) && url.contains("?code=");
    }

    /**
     * The request goes to the AUTH endpoint but carries the token for VOD requests; the code is
     * sent as the map from authRequestObject.
     */
    private void getAuthToken(AuthRequestObject authRequestObject) {
        final RequestType requestType = RequestType.VOD;
        final String token = GloobApi.getTokenByRequest(requestType);

        GloobApi.getForType(RequestType.AUTH)
                .webAuth(token, authRequestObject.getAsMap(), new Callback<Session>() {
                    @Override
                    public void success(Session session, Response response) {
                        // start a new session
                        session.startNewSession();

                        // after login, we need to define the default profile
                        List<Profile> createdProfiles = ProfileManager.getAllProfiles();

                        // With exactly one profile, that profile becomes current. With none, the
                        // else branch creates a default profile (named "Gloob", birthday today,
                        // not user-created, first avatar) and makes it current. With two or more,
                        // no profile is set here.
                        if(createdProfiles.size() == 1) {
                            ProfileManager.setCurrentProfile(createdProfiles.get(0));
                        } else if(createdProfiles.size() <= 1) {
                            Profile profile = new Profile();
                            profile.setName("Gloob");
                            profile.setBirthday(new Date());
                            profile.setCreatedByUser(false);
                            profile.setCurrentAvatar(AvatarHelper.avatars[0]);
                            ProfileManager.newCurrentProfile(profile);
                        }

                        // The result is set before MainActivity starts; this activity does not
                        // finish itself here.
                        WebAuthActivity.this.setResult(AUTH_OK_RESULT_CODE);
                        WebAuthActivity.this.startMainActivity();
                    }

                    // A refused or failed exchange opens the sign-in page again, so the user can retry.
                    @Override
                    public void failure(RetrofitError error) {
                        mWebView.loadUrl(getString(R.string.auth_url_full) + Player.getDeviceData(WebAuthActivity.this).udid);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(WebAuthActivity.this, MainActivity.class));
    }

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            // Fixed screen name for the login page view.
            return "/bem-vindo/login";
        }
    };
}
