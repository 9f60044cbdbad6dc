/*
 * Lazily created singleton over one private SharedPreferences file, the same file name that
 * ProfileManager and SharedCache open. Its typed getters fall back to false, 0 or null, and whole
 * objects are stored as Gson JSON. Writes go through apply, so they take effect in memory at once
 * and reach disk asynchronously.
 */
package br.com.alsavel.gloobplay.support;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;


public class GloobPreferences {
    /**
     * Opened once, when the singleton is built, which requires the application instance to exist
     * already.
     */
    private final SharedPreferences mPreferences = GloobApplication.application().getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE);

    private GloobPreferences() {

    }

    public void putBoolean(final String key, final Boolean bool) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, bool);
        editor.apply();
    }

    public Boolean getBoolean(final String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void putInt(final String key, final int integer) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, integer);
        editor.apply();
    }

    public int getInt(final String key) {
        return mPreferences.getInt(key, 0);
    }

    public void putString(final String key, final String string) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, string);
        editor.apply();
    }

    public String getString(final String key) {
        return mPreferences.getString(key, null);
    }

    public void putEntity(String key, Object entity) {
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putString(key, GsonProvider.getGson().toJson(entity));
        editor.apply();
    }

    /**
     * Returns null when the key is absent; the cast to T is unchecked, so clazz must match the
     * type the caller assigns.
     */
    public <T> T getEntity(String key, Class clazz) {
        String entityRaw = mPreferences.getString(key, null);
        T obj = null;

        if (entityRaw != null) {
            obj = (T) GsonProvider.getGson().fromJson(entityRaw, clazz);
        }

        return obj;
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }


    public boolean hasKey(String key) {
        return mPreferences.contains(key);
    }

    //**************Singleton Implementation **********************//

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, because the holder class is loaded only then.
         */
        public static final GloobPreferences INSTANCE = new GloobPreferences();
    }

    public static GloobPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

}
