package com.brirotro.edu.utils;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker from where it is to a new position over a second, each frame placing it
 * where its LatLngInterpolator puts that fraction of the way.
 */
public class MarkerAnimator {

    private static final long DURATION_MILLIS = 1000;

    public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition));
            }
        });
        animator.start();
    }

    public interface LatLngInterpolator {

        LatLng interpolate(float fraction, LatLng from, LatLng to);

        /** Straight across the degrees of latitude and longitude. */
        class LinearLatLngInterpolator implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng from, LatLng to) {
                return new LatLng(from.latitude + (to.latitude - from.latitude) * fraction,
                        from.longitude + (to.longitude - from.longitude) * fraction);
            }
        }
    }
}
