package br.com.alsavel.gloobplay.network.requests;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;

/**
 * The servers the app talks to. Each base URL is a setting (res/values/settings.xml).
 */
public enum RequestType {
    APPS(R.string.api_url_apps),
    AUTH(R.string.api_url_auth),
    PROVIDERS(R.string.api_url_providers),
    LIVE(R.string.api_url_live),
    VOD(R.string.api_url_vod);

    private final int urlResId;

    RequestType(int urlResId) {
        this.urlResId = urlResId;
    }

    public String getUrl() {
        return GloobApplication.application().getString(urlResId);
    }
}
