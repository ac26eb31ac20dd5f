/*
 * Callbacks through which a JumpMatrix run reports progress, completion or failure.
 */
package com.nordabex.myhomefit.Activity.JumpMatrix;

public interface JumpMatrixInterface {
    void onProgress(String result);

    void onFinished(int min_RPM_from_Update_InterpolatedValue);

    void onError();
}
