// Stand-in for Google Direction Library (not served here): shared settings of direction requests: the HTTP client and the
// service address (a setting, so tests or a local server can stand in for the Directions web service).
package com.akexorcist.googledirection.config;

import okhttp3.OkHttpClient;

public class GoogleDirectionConfiguration {
    private static GoogleDirectionConfiguration sInstance;

    private OkHttpClient mClient;
    private String mBaseUrl = "https://maps.googleapis.com/maps/api/directions/json";

    private GoogleDirectionConfiguration() {
    }

    public static synchronized GoogleDirectionConfiguration getInstance() {
        if (sInstance == null) sInstance = new GoogleDirectionConfiguration();
        return sInstance;
    }

    public void setCustomClient(OkHttpClient client) { mClient = client; }

    public synchronized OkHttpClient getClient() {
        if (mClient == null) mClient = new OkHttpClient();
        return mClient;
    }

    public void setBaseUrl(String baseUrl) { mBaseUrl = baseUrl; }

    public String getBaseUrl() { return mBaseUrl; }
}
