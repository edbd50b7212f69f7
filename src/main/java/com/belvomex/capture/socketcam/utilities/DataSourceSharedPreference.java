/*
 * Persists maps of String keys to Integer values in a private SharedPreferences file, turning each
 * map into one JSON object string stored under a preference key. set serializes the map with
 * JSONObject and commits synchronously, and get parses that string back entry by entry. The public
 * constructor opens the store once and needs a non-null Context.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceSharedPreference {

    private static final String TAG = DataSourceSharedPreference.class.getSimpleName();

    private static final String NAME = "DataSourceSharedPreferences";

    private SharedPreferences mSharedPreferences;

    @SuppressWarnings("unused")
    private DataSourceSharedPreference() {
        // don't call constructor directly
    }

    public DataSourceSharedPreference(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null. Cannot create SharedPreferences ");
            throw new IllegalArgumentException("Context cannot be null while initializing CaptureSharedPreferences");
        }

        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }


    public HashMap<String, Integer> get(String key, HashMap<String, Integer> defaultValue) {
        if (mSharedPreferences == null) {
            return defaultValue;
        }

        String json = mSharedPreferences.getString(key, null);

        // Only a missing key yields defaultValue; a stored empty map comes back as a new empty
        // map.
        if (json == null) {
            return defaultValue;
        }

        HashMap<String, Integer> outMap = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // getInt coerces numeric JSON values, so a stored 2.9 reads back as 2, and a
                // non-numeric value throws JSONException.
                Integer value = jsonObject.getInt(name);
                outMap.put(name, value);
            }
        } catch (JSONException e) {
            // On a parse error the map keeps the entries read before the failure and is returned
            // in place of defaultValue.
            Log.d(TAG, "JSONException while retrieving HashMap value :  json = " + json);
        }
        return outMap;
    }


    public void set(String key, HashMap<String, Integer> values) {
        if (mSharedPreferences == null) {
            return;
        }

        // Builds the JSON from the map's entries; a map with a=1 and b=2 is stored as a string
        // such as {"a":1,"b":2}.
        JSONObject jsonObject = new JSONObject(values);
        String json = jsonObject.toString();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, json);
        editor.commit();
    }

}
