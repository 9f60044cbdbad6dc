package br.com.alsavel.gloobplay.support;

import br.com.alsavel.gloobplay.network.requests.GsonProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class GsonUtils {

    /**
     * Reads a JSON array into a new ArrayList of clazz (callers cast and change the list).
     */
    public static <T> ArrayList<T> fromJsonList(String json, Class<T> clazz) {
        Gson gson = GsonProvider.getGson();
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
            list.add(gson.fromJson(element, clazz));
        }
        return list;
    }
}
