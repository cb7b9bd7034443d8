package com.evlarex;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the ad server is told about the device and the app.
 */
public interface IDeviceService {
    /**
     * AdController adds key, secret and user to this object before connecting.
     */
    JSONObject getDeviceInfoAsJson();

    String getAppID();

    String getAppChannel();

    String getAppVersion();

    JSONArray getAppListAsJson();
}
