/*
 * Takes one photo with the CameraView library and writes it to a fixed JPEG in the app's cache
 * directory, then finishes with RESULT_OK or RESULT_CANCELED. activityStart launches it for a
 * result with a Uri as intent data. onCreate binds the camera to the activity lifecycle and wires
 * the capture and toggle buttons. A capture tap calls takePicture; the library then calls
 * Listener.onPictureTaken, which hands the result to savePicture. That method replaces the cache
 * file and writes it asynchronously, and the write callback ends the activity. The result intent
 * is empty, so the picture is found only at that cache path.
 */
package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;

import java.io.File;
import java.io.IOException;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which a saved instance state holds the target Uri.
     */
    private static final String KEY_FILEPROVIDER = "KEY_FILEPROVIDER";

    /**
     * Wall-clock milliseconds of the last capture request, used only to log the delay until
     * onPictureTaken.
     */
    private long mCaptureTime;
    private CameraView camera;

    public static void activityStart(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setData(uri);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_CAMERAACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri fileProvider = null;

        // A restored state takes precedence over the launching intent's data.
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");
            fileProvider = (Uri) savedInstanceState.getSerializable(KEY_FILEPROVIDER);

        } else {

            final Intent intent = getIntent();
            if (intent != null) {
                MyLog.info("getIntent != null");
                fileProvider = intent.getData();
            }
        }

        camera = findViewById(R.id.camera);
        // Binding to the lifecycle lets CameraView open and close the camera along with the
        // activity, so no explicit open or close calls appear here.
        camera.setLifecycleOwner(this);
        camera.addCameraListener(new Listener());
        findViewById(R.id.capturePicture).setOnClickListener(this);
        findViewById(R.id.toggleCamera).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the two button ids set up in onCreate are handled; any other view id does nothing.
        switch (view.getId()) {
            case R.id.capturePicture:
                capturePicture();
                return;

            case R.id.toggleCamera:
                toggleCamera();
                return;
        }
    }

    private void capturePicture() {
        if (camera.getMode() == Mode.VIDEO) {
            showToast("Can't take HQ pictures while in VIDEO mode.");
            return;
        }
        // Taps during a running capture are ignored, so only one takePicture is in flight at a
        // time.
        if (camera.isTakingPicture()) return;
        mCaptureTime = System.currentTimeMillis();
        camera.takePicture();
    }

    @SuppressWarnings("unused")
    private void capturePictureSnapshot() {
        if (camera.isTakingPicture()) return;
        if (camera.getPreview() != Preview.GL_SURFACE) {
            showToast("Picture snapshots are only allowed with the GL_SURFACE preview.");
            return;
        }
        mCaptureTime = System.currentTimeMillis();
        showToast("Capturing picture snapshot...");
        camera.takePictureSnapshot();
    }

    private void toggleCamera() {
        // Switching the lens is skipped while a picture or video is being taken.
        if (camera.isTakingPicture() || camera.isTakingVideo()) return;
        switch (camera.toggleFacing()) {
            case BACK:
                MyLog.info("Switched to back camera!");
                break;

            case FRONT:
                MyLog.info("Switched to front camera!");
                break;
        }
    }

    private class Listener extends CameraListener {

        @Override
        public void onCameraOpened(CameraOptions options) {
        }

        @Override
        public void onCameraError(CameraException exception) {
            super.onCameraError(exception);
            showToast("Got CameraException #" + exception.getReason());
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);
            // A picture that arrives while video is recording is only reported; it is not saved
            // and the activity stays open.
            if (camera.isTakingVideo()) {
                showToast("Captured while taking video. Size=" + result.getSize());
                return;
            }

            long callbackTime = System.currentTimeMillis();
            // When no capture time was recorded, a 300 ms delay is assumed, so the log shows
            // "Delay:300" instead of the full epoch value.
            if (mCaptureTime == 0) mCaptureTime = callbackTime - 300;
            MyLog.warn("onPictureTaken called! Launching activity." + " Delay:" + (callbackTime - mCaptureTime));

            savePicture(result);
        }
    }

    private void savePicture(PictureResult pictureResult) {
        MyLog.info("");

        // Because the name is fixed, each capture replaces the previous share file.
        String fileName = getCacheDir() + "/MyHomeFIT_Share.jpg";
        File shareFile = new File(fileName);

        // The old file must be removed first, because createNewFile below returns false when the
        // file already exists.
        if (shareFile.exists()) {
            // Vorhandenen File löschen
            if (!shareFile.delete()) {
                // Löschen des Files scheitert irgendwie, dann besser einen Fehler erzeugen
                MyLog.error("Delete Error");
                exitActivity(Activity.RESULT_CANCELED);
                return;
            }
        }

        // Neuen File anlegen
        try {
            if (!shareFile.createNewFile()) {
                // Fehler beim Anlegen, dann besser einen Fehler erzeugen
                MyLog.error("Kein Share-File gefunden");
                showToast(R.string.universaltext_error_ups);  // Neutrale Fehlermeldung
                exitActivity(Activity.RESULT_CANCELED);
                return;
            }

        } catch (IOException e) {
            // Fehler beim Anlegen, dann besser einen Fehler erzeugen
            MyLog.error("Error Share-File create: " + e.getMessage());
            showToast(R.string.universaltext_error_ups);  // Neutrale Fehlermeldung
            exitActivity(Activity.RESULT_CANCELED);
            return;
        }

        MyLog.info("File: " + shareFile.getAbsolutePath());

        // toFile writes in the background and passes null to the callback on failure; the activity
        // ends only from this callback, so a successful result is reported only after the file is
        // written.
        pictureResult.toFile(shareFile, file -> {
            if (file == null) {
                MyLog.error("Error Share-File write");
                showToast(R.string.universaltext_error_ups);  // Neutrale Fehlermeldung
                exitActivity(Activity.RESULT_CANCELED);
                return;
            }
            MyLog.info("Finish");
            exitActivity(Activity.RESULT_OK);
        });
    }

    /**
     * The result carries only the code and no extras.
     */
    private void exitActivity(int iResultCode) {
        Intent resultIntent = new Intent();
        setResult(iResultCode, resultIntent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.camera_activity_title;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean bHasActivated) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionFileFinished(boolean bHasPermission) {

    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError loadAdError) {

    }

    @Override
    protected void onMyAdClosed() {

    }
}
