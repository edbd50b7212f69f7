package com.belvomex.capture.client;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bytes of one read and the symbology they were decoded as.
 */
public class DecodedData {

    private final byte[] mData;
    private final DataSource mDataSource;

    /**
     * @param value {data: [byte values], id: symbology id, name: symbology name}
     */
    DecodedData(JSONObject value) {
        JSONArray data = value.optJSONArray("data");
        mData = new byte[data == null ? 0 : data.length()];
        for (int i = 0; i < mData.length; i++) {
            mData[i] = (byte) data.optInt(i);
        }
        mDataSource = new DataSource(value.optString("name"));
    }

    public String getString() {
        return new String(mData, StandardCharsets.UTF_8);
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public static class DataSource {

        private final String mName;

        DataSource(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
