/*
 * Receives a Game parcelled under BUNDLE_GAME_KEY (GridGamesAdapter puts it there), loads its url
 * in a WebView with JavaScript on, and tracks a page view named after the game. The layout is set
 * by GloobActivity.onCreate, so the views can only be looked up after super.onCreate. mGame must
 * be read before trackPageView runs, because the screen name is built from it.
 */
package br.com.alsavel.gloobplay.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobPreviousArrowButton;

/**
 * Plays the game passed under BUNDLE_GAME_KEY: its page is loaded in a WebView, and the back
 * control closes the screen.
 */
public class GameStageActivity extends GloobActivity {

    public static final String BUNDLE_GAME_KEY = "GameStageActivity.BUNDLE_GAME_KEY";

    private WebView mWebView;
    private Game mGame;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_game_stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra has to be present; without it mGame is null and mGame.getUrl() below cannot
        // run.
        mGame = getIntent().getParcelableExtra(BUNDLE_GAME_KEY);

        mWebView = Finder.findViewById(this, R.id.activity_game_stage_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Keeps the game's own navigation inside this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(mGame.getUrl());

        GloobPreviousArrowButton backButton = Finder.findViewById(this, R.id.activity_game_stage_bt_back);
        backButton.setOnClickListener(backButtonClickListener);

        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    private final View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled first, so repeated taps while the screen is closing are ignored.
            v.setEnabled(false);
            finish();
        }
    };

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            // The screen name is "/jogos/" followed by the slugified game name; it reads mGame, so
            // it depends on onCreate having set it.
            return String.format("/jogos/%s", Urls.slugify(mGame.getName()));
        }
    };
}
