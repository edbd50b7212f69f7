/*
 * Reads and writes byte, int and string values in a private SharedPreferences file, and each
 * getter returns the caller's default when the key holds nothing. The public constructor needs a
 * Context and opens the store once; every setter then commits synchronously. Byte values are
 * stored as ints, so a byte and an int written under the same key share one entry.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/*
 *  A Context needs to be provided while instantiating the SharedPreferences.
 */

public class CaptureSharedPreferences {

    public static final String TAG = CaptureSharedPreferences.class.getSimpleName();

    private static final String NAME = "CaptureSharedPreferences";
    private static final String ENCRYPTED_NAME = "TroySharedPreferences";

    public static final String KEY_SOCKET_CAM_STATUS = "SocketCamStatus";
    public static final String KEY_SOCKET_CAM_SDK_TOKEN = "Token";

    private SharedPreferences mSharedPreferences;

    private CaptureSharedPreferences() {
        // don't call constructor directly
    }

    /**
     * Throws IllegalArgumentException on a null Context rather than leaving the store unopened.
     */
    public CaptureSharedPreferences(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null. Cannot create SharedPreferences ");
            throw new IllegalArgumentException("Context cannot be null while initializing CaptureSharedPreferences");
        }

        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }


    public byte get(String key, byte defaultValue) {
        // Returns the default when no store is open, as the other getters do; the setters return
        // without writing in that case.
        if (mSharedPreferences == null) {
            return defaultValue;
        }

        // The stored int is narrowed to its low 8 bits, so a stored 300 reads back as 44 and 255
        // as -1; the byte default is widened to int for the lookup.
        return (byte) mSharedPreferences.getInt(key, defaultValue);
    }

    public void set(String key, byte value) {
        if (mSharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes before it returns, so the value is persisted when set returns; its success
        // flag is not checked.
        editor.commit();
    }

    public int get(String key, int defaultValue) {
        if (mSharedPreferences == null) {
            return defaultValue;
        }

        return mSharedPreferences.getInt(key, defaultValue);
    }

    public void set(String key, int value) {
        if (mSharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String get(String key, String defaultValue) {
        if (mSharedPreferences == null) {
            return defaultValue;
        }

        return mSharedPreferences.getString(key, defaultValue);
    }

    public void set(String key, String value) {
        if (mSharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
