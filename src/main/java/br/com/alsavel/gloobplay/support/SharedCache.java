/*
 * Stores Gson-serialized objects and lists in the shared preferences file and records every key it
 * writes in a persisted key set. flushCache uses that set to remove all cached entries without
 * touching other preferences. The key set is loaded once, when the lazily created singleton is
 * built, and rewritten in full on each store.
 */
package br.com.alsavel.gloobplay.support;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedCache<T> {

    private final SharedPreferences mPrefs = GloobApplication.application().getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE);

    private static final String CACHEKEYS = "SharedCache.CACHEKEYS";
    /**
     * In-memory mirror of the CACHEKEYS entry; both store methods add to it and persist it.
     */
    private Set<String> mKeys = new HashSet<>();

    private SharedCache() {
        // Copied so the set returned by getStringSet is not changed in place.
        mKeys = new HashSet<>(mPrefs.getStringSet(CACHEKEYS, mKeys));
    }

    public static <T> List<T> stringToArray(String s, Class<T[]> clazz) {
        T[] arr = new Gson().fromJson(s, clazz);
        return Arrays.asList(arr);
    }

    private void addKeyToCacheManagement(String key) {
        mKeys.add(key);
        mPrefs.edit().putStringSet(CACHEKEYS, mKeys).apply();
    }

    public void storeList(String key, List<T> entityList, Class<T> clazz) {
        Type listType = new TypeToken<ArrayList<T>>(){}.getType();
        String json = new Gson().toJson(entityList, listType);

        mPrefs.edit().putString(key, json).apply();
        addKeyToCacheManagement(key);
    }

    public void storeObject(String key, T object, Class<T> clazz) {
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString(key, GsonProvider.getGson().toJson(object, clazz)).apply();
        addKeyToCacheManagement(key);
    }

    public List<T> retrieveList(String key, Class<T> clazz) {
        List<T> returnList = new ArrayList<T>();
        String json = mPrefs.getString(key, null);
        if (json != null) {

            // A missing key gives an empty list rather than null.
            returnList = GsonUtils.fromJsonList(json, clazz);
        }
        return returnList;
    }

    public T retrieveObject(String key, Class<T> clazz) {
        T obj = null;

        String stored = mPrefs.getString(key, null);
        if(stored != null) {
            obj = GsonProvider.getGson().fromJson(stored, clazz);
        }

        // Null when nothing is stored under the key.
        return obj;
    }

    public void flushCache() {
        // Each removal is applied separately; mKeys and the stored key set are kept, so later
        // flushes revisit the same keys.
        for (String key : mKeys) {
            mPrefs.edit().remove(key).apply();
        }
    }

    //**************Singleton Implementation **********************//

    static class SingletonHolder {
        private static final SharedCache INSTANCE = new SharedCache();
    }

    public static SharedCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

}
