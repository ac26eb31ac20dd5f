/*
 * Callbacks for a scale gesture on a view: start, vertical and horizontal progress with an alpha
 * value, and finish.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.view.View;

public interface ScaleInterface {

    void onScaleMovingVertical(View view, boolean up, float deltaY, float alpha);

    void onScaleMovingHorizontal(View view, boolean right, float deltaX, float alpha);

    void onScaleStart(View view);

    void onScaleFinished(View view);


}
