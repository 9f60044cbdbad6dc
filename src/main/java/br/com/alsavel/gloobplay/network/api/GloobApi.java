/*
 * Declares the app's REST endpoints as one Retrofit interface and hands out one lazily built
 * client per server type, each bound to the base URL that RequestType gives for it. Every client
 * implements the whole interface, so callers must pair each method with the client of the right
 * server. getForType picks the client, and getTokenByRequest builds the Authorization header value
 * that most methods take as their first argument. All calls are asynchronous and report through a
 * Callback, and the three OAuth methods deliver a Session.
 */
package br.com.alsavel.gloobplay.network.api;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.EpisodesByGloboVideosIdRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.FeatureHomeRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.MosaicRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.ProgramEpisodesRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.ProgramsRequestObject;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class GloobApi {

    /**
     * Cached clients, one per server. Each stays null until getForType first asks for its type,
     * and is then reused for the life of the process.
     */
    private static Gloob gloobApps;
    private static Gloob gloobAuth;
    private static Gloob gloobProviders;
    private static Gloob gloobLive;
    private static Gloob gloobVod;

    public interface Gloob {

        @GET("/featured_home.json")
        void featuredHomeItems(@Header("Authorization") String auth, Callback<List<FeatureHomeRequestObject>> response);

        @GET("/episodes/{episodeId}?channel=gloob")
        void episodeById(@Header("Authorization") String authToken, @Path("episodeId") int episodeId,
                         Callback<Episode> callback);

        @GET("/games.json")
        void games(@Header("Authorization") String auth, Callback<JsonObject> response);

        @GET("/welcome.json")
        void welcome(@Header("Authorization") String auth, Callback<JsonObject> response);

        @GET("/top.json")
        void mostViewed(@Header("Authorization") String auth, Callback<JsonArray> response);

        /**
         * The transmission id is fixed in the path, so this always fetches the same transmission
         * resource.
         */
        @GET("/transmissions/1375.json")
        void livePlayer(@Header("Authorization") String auth, Callback<JsonObject> response);

        /**
         * Results are paged: page is sent as given, and the program title goes in q as the search
         * term.
         */
        @GET("/episodes.json?channel=gloob")
        void episodesByProgramTitle(@Header("Authorization") String authToken,
                                    @Query("q") String programTitle, @Query("page") int page, Callback<JsonObject> response);

        @GET("/episodes.json")
        void programEpisodes(@Header("Authorization") String auth, @Query("program_id") int id,
                             @Query("page") int page, Callback<ProgramEpisodesRequestObject> response);

        @GET("/search.json?channel=gloob")
        void searchProgram(@Header("Authorization") String auth, @Query("q") String parameter,
                           Callback<JsonObject> response);

        @GET("/medias?channel=gloob")
        void episodeByGloboVideosId(@Header("Authorization") String auth, @Query("id_globo_videos") int globoVideosId,
                                    Callback<EpisodesByGloboVideosIdRequestObject> response);

		/* Servidores de autorização*/

        @GET("/autorizadores/?client_id=CLIENT_ID_PLACEHOLDER")
        void providers(Callback<JsonArray> response);

        /**
         * Always restricted to channel_id=1 by the fixed query; page selects which page of results
         * comes back.
         */
        @GET("/programs.json?channel_id=1")
        void programs(@Header("Authorization") String authToken, @Query("page") int page,
                      Callback<ProgramsRequestObject> response);

        @GET("/channel=1")
        void liveInfo(@Header("Authorization") String authToken, Callback<JsonObject> response);

        /**
         * blocked and programId are boxed so a caller can pass null, which Retrofit leaves out of
         * the query, leaving only the fixed channel and ordering filters.
         */
        @GET("/episodes.json?channel_id=1&ordering=-exhibition_date")
        void mosaicData(@Header("Authorization") String authToken, @Query("blocked") Boolean blocked,
                        @Query("program_id") Integer programId, @Query("page") int page, Callback<MosaicRequestObject> response);

		/*Autenticação*/
		@FormUrlEncoded
        @POST("/oauth/token/")
        void webAuth(@Header("Authorization") String auth, @FieldMap Map<String, String> parameters, Callback<Session> callback);

		/**
		 * The key and device id travel as query parameters, and the POST has no body.
		 */
		@POST("/oauth/sso/login/")
		void ssoAuth(@Query("chave") String chave, @Query("duid") String duid, Callback<Session> callback);

		/**
		 * Takes the same two query parameters as ssoAuth and also answers with a Session.
		 */
		@POST("/oauth/sso/logout/")
		void ssoLogout(@Query("chave") String chave, @Query("duid") String duid, Callback<Session> callback);

    }

	/**
	 * Matches APPS, AUTH, PROVIDERS and LIVE explicitly. Anything else falls through to the VOD
	 * client, including VOD itself and a null argument, since APPS.equals(null) is false. The
	 * first call for a type builds a RestAdapter on that type's URL and stores the created proxy;
	 * later calls return the stored one.
	 */
	public static Gloob getForType(RequestType requestType) {
        if (RequestType.APPS.equals(requestType)) {
            if (gloobApps == null) {
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(RequestType.APPS.getUrl()).build();
                gloobApps = restAdapter.create(Gloob.class);
            }
            return gloobApps;
        } else if (RequestType.AUTH.equals(requestType)) {
            if (gloobAuth == null) {
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(RequestType.AUTH.getUrl()).build();
                gloobAuth = restAdapter.create(Gloob.class);
            }
            return gloobAuth;
        } else if (RequestType.PROVIDERS.equals(requestType)) {
            if (gloobProviders == null) {
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(RequestType.PROVIDERS.getUrl()).build();
				gloobProviders = restAdapter.create(Gloob.class);
            }
			return gloobProviders;
        } else if (RequestType.LIVE.equals(requestType)) {
            if (gloobLive == null) {
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(RequestType.LIVE.getUrl()).build();
                gloobLive = restAdapter.create(Gloob.class);
            }
            return gloobLive;
        } else {
            if (gloobVod == null) {
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(RequestType.VOD.getUrl()).build();
                gloobVod = restAdapter.create(Gloob.class);
            }
            return gloobVod;
        }
	}

    public static String getTokenByRequest(RequestType requestType) {
        // APPS requests get the http_auth_token_2 string resource and every other type gets
        // http_auth_token, each prefixed with "Token " to form the header value. Unlike
        // getForType, a null argument throws NullPointerException here through compareTo.
        return requestType.compareTo(RequestType.APPS) == 0 ? "Token " + GloobApplication.application().getString(R.string.http_auth_token_2) : "Token " + GloobApplication.application().getString(R.string.http_auth_token);
    }
}
