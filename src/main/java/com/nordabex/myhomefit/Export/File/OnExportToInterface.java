/*
 * Callbacks an export job uses to report progress, an error or its finished file.
 */
package com.nordabex.myhomefit.Export.File;

public interface OnExportToInterface {
    void onProgress(String description);

    void onError(String error);

    void onFinished(BuildToFileResult filename);
}
