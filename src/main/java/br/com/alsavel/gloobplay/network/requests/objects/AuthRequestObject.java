package br.com.alsavel.gloobplay.network.requests.objects;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The OAuth form that trades the code from the sign-in page for a session (POST /oauth/token/).
 */
public class AuthRequestObject {

    private String code;

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The form fields of an authorization-code grant, with this app's client id and redirect URL.
     */
    public Map<String, String> getAsMap() {
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "authorization_code");
        map.put("code", code);
        map.put("client_id", GloobApplication.application().getString(R.string.auth_client_id));
        map.put("redirect_uri", GloobApplication.application().getString(R.string.auth_redirect_url));
        return map;
    }
}
