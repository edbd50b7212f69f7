package com.belvomex.capture.socketcam.utilities;

import android.content.Context;

import java.util.UUID;

public class Utilities {

    private static final String SDK_VERSION = "1.0.0";

    public static String getSdkVersion(Context context) {
        return SDK_VERSION;
    }

    /**
     * The token that identifies this installation of the SDK, made the first time it is asked for.
     */
    public static String getSdkToken(Context context) {
        CaptureSharedPreferences preferences = new CaptureSharedPreferences(context);
        String token = preferences.get(CaptureSharedPreferences.KEY_SOCKET_CAM_SDK_TOKEN, (String) null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.set(CaptureSharedPreferences.KEY_SOCKET_CAM_SDK_TOKEN, token);
        }
        return token;
    }
}
