package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Small wrapper around the default SharedPreferences. String lists are stored as a JSON array
 * string, so order is kept and any character may appear in an item.
 */
public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * @return a new list, empty when the key is missing or unreadable
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        String stored = preferences.getString(key, null);
        if (stored == null)
            return list;
        try {
            JSONArray arr = new JSONArray(stored);
            for (int i = 0; i < arr.length(); i++)
                list.add(arr.optString(i));
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    public void putList(String key, ArrayList<String> list) {
        putList(key, list, false);
    }

    /**
     * @param commitNow write synchronously instead of in the background
     */
    public void putList(String key, ArrayList<String> list, boolean commitNow) {
        JSONArray arr = new JSONArray();
        if (list != null)
            for (String item : list)
                arr.put(item);
        SharedPreferences.Editor editor = preferences.edit().putString(key, arr.toString());
        if (commitNow)
            editor.commit();
        else
            editor.apply();
    }
}
