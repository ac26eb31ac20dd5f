package com.nordabex.myhomefit.Fragment;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker smoothly from its current position to a new one.
 */
public final class MarkerAnimation {

    private MarkerAnimation() {
    }

    /**
     * Animates the marker to finalPosition in durationInMs, the path between the points given by
     * the interpolator.
     */
    public static void animateMarkerToICS(Marker marker, LatLng finalPosition, int durationInMs, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> latLngInterpolator.interpolate(fraction, startValue, endValue);
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(durationInMs);
        animator.start();
    }
}
