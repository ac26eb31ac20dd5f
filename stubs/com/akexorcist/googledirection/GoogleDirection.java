// Stand-in for Google Direction Library (not served here): asks the Google Directions web service for a route (origin,
// waypoints, destination, transport mode) over OkHttp and reports the parsed answer, or the failure, on the main
// thread. Without network or a valid key the callback gets the failure or the service's error status.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.config.GoogleDirectionConfiguration;
import com.akexorcist.googledirection.model.Direction;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class GoogleDirection {
    private GoogleDirection() {
    }

    public static DirectionRequest withServerKey(String apiKey) {
        return new DirectionRequest(apiKey);
    }

    public static class DirectionRequest {
        private final String mApiKey;
        private LatLng mOrigin;
        private LatLng mDestination;
        private final List<LatLng> mWaypoints = new ArrayList<>();
        private String mTransportMode = "driving";

        DirectionRequest(String apiKey) {
            mApiKey = apiKey;
        }

        public DirectionRequest from(LatLng origin) {
            mOrigin = origin;
            return this;
        }

        public DirectionRequest and(List<LatLng> waypoints) {
            mWaypoints.addAll(waypoints);
            return this;
        }

        public DirectionRequest to(LatLng destination) {
            mDestination = destination;
            return this;
        }

        /** "driving", "walking", "bicycling" or "transit". */
        public DirectionRequest transportMode(String mode) {
            mTransportMode = mode;
            return this;
        }

        private static String point(LatLng p) {
            return p.latitude + "," + p.longitude;
        }

        HttpUrl url() {
            HttpUrl base = HttpUrl.parse(GoogleDirectionConfiguration.getInstance().getBaseUrl());
            if (base == null) throw new IllegalStateException("Bad direction service address");
            HttpUrl.Builder b = base.newBuilder()
                    .addQueryParameter("origin", point(mOrigin))
                    .addQueryParameter("destination", point(mDestination))
                    .addQueryParameter("mode", mTransportMode)
                    .addQueryParameter("key", mApiKey);
            if (!mWaypoints.isEmpty()) {
                StringBuilder w = new StringBuilder();
                for (LatLng p : mWaypoints) w.append(w.length() > 0 ? "|" : "").append(point(p));
                b.addQueryParameter("waypoints", w.toString());
            }
            return b.build();
        }

        public void execute(DirectionCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            Request request = new Request.Builder().url(url()).build();
            GoogleDirectionConfiguration.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onDirectionFailure(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String body = response.body() != null ? response.body().string() : "";
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        Direction direction = Direction.fromJson(body);
                        main.post(() -> callback.onDirectionSuccess(direction, body));
                    } catch (Exception e) {
                        main.post(() -> callback.onDirectionFailure(e));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
