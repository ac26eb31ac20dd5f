/*
 * Three ways to compute a point between two LatLng positions for a fraction, where 0 yields a and
 * 1 yields b. Linear interpolates latitude and longitude degrees directly. LinearFixed does the
 * same but crosses the 180th meridian when that is shorter. Spherical follows the great circle
 * through both points.
 */
package com.nordabex.myhomefit.Fragment;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // No wrap-around: from longitude 170 to -170, fraction 0.5 gives 0 and so takes the
            // long way round.
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Example: from 170 to -170 the delta of -340 becomes 20, so fraction 0.5 yields
                // longitude 180.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double fromLat = toRadians(a.latitude);
            double fromLng = toRadians(a.longitude);
            double toLat = toRadians(b.latitude);
            double toLng = toRadians(b.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            // Computes Spherical interpolation coefficients.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // For coinciding or antipodal points the sine is near zero and the weights below would
            // divide by it, so the start point is returned unchanged.
            if (sinAngle < 1E-6) {
                return a;
            }
            // Spherical linear weights; fraction 0 gives a2 = 1 and b2 = 0, and fraction 1 gives
            // the reverse.
            double a2 = sin((1 - fraction) * angle) / sinAngle;
            double b2 = sin(fraction * angle) / sinAngle;

            // Converts from polar to vector and interpolate.
            double x = a2 * cosFromLat * cos(fromLng) + b2 * cosToLat * cos(toLng);
            double y = a2 * cosFromLat * sin(fromLng) + b2 * cosToLat * sin(toLng);
            double z = a2 * sin(fromLat) + b2 * sin(toLat);

            // Converts interpolated vector back to polar.
            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);

            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        // Great-circle angle between two points (haversine formula)
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            // Returns the central angle in radians, for example π/2 between the equator and a
            // pole.
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) + cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }
    }
}
