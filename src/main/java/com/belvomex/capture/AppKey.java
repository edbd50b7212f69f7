/*
 * Holds the three strings that identify an application and renders them as the JSON object a
 * client sends with openclient.
 */
package com.belvomex.capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies an application to the Companion service.
 */
public class AppKey {

    private final String mSignature;
    private final String mAppId;
    private final String mDeveloperId;

    public AppKey(String signature, String appId, String developerId) {
        mSignature = signature;
        mAppId = appId;
        mDeveloperId = developerId;
    }

    /**
     * True when any of the three is null or empty; for example, an appId of "" gives true.
     */
    public boolean isIncomplete() {
        return isEmpty(mSignature) || isEmpty(mAppId) || isEmpty(mDeveloperId);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null field is left out of the object
            // instead of failing.
            json.put("appkey", mSignature);
            json.put("appid", mAppId);
            json.put("developerid", mDeveloperId);
        } catch (JSONException e) {
            // the keys are constant and the values strings: nothing to report
        }
        return json;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
