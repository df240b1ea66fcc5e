package com.nordevio.imagetools.pixellab;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts a Bundle to a JSONObject and back, for the data.plab files.
 * <p>
 * Bundle to JSON: Boolean, Integer, Long, Double and String values are written as they are, a nested
 * Bundle as an object, a List or a String[] as an array of strings. Null values and any other type
 * (Serializable, Parcelable...) are skipped.
 * <p>
 * JSON to Bundle: true/false -> putBoolean, an integer number in int range -> putInt, a larger
 * one -> putLong, a number with a fraction or exponent -> putDouble, a string -> putString, an object ->
 * putBundle, an array -> putStringArrayList (elements turned into strings). null is skipped.
 */
public class BundleJSONConverter {

    public static JSONObject convertToJSON(Bundle bundle) throws JSONException {
        if (bundle == null)
            return null;
        JSONObject json = new JSONObject();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null)
                continue;

            if (value instanceof Bundle) {
                json.put(key, convertToJSON((Bundle) value));
            } else if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value)
                    array.put(item == null ? JSONObject.NULL : String.valueOf(item));
                json.put(key, array);
            } else if (value instanceof String[]) {
                JSONArray array = new JSONArray();
                for (String item : (String[]) value)
                    array.put(item == null ? JSONObject.NULL : item);
                json.put(key, array);
            } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
                    || value instanceof String) {
                json.put(key, value);
            } else if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (!Double.isNaN(d) && !Double.isInfinite(d))
                    json.put(key, d);
            }
        }
        return json;
    }

    public static Bundle convertToBundle(JSONObject json) throws JSONException {
        if (json == null)
            return null;
        Bundle bundle = new Bundle();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == null || value == JSONObject.NULL)
                continue;

            if (value instanceof JSONObject) {
                bundle.putBundle(key, convertToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<String> list = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    list.add(item == null || item == JSONObject.NULL ? null : String.valueOf(item));
                }
                bundle.putStringArrayList(key, list);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            }
        }
        return bundle;
    }
}
