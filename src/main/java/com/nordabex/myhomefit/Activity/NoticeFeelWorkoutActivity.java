/*
 * Records a post-workout self-evaluation for one event, then drives that event's auto-export
 * before opening EventActivity. The user picks a smiley feeling, a position on a 0 to 10 RPE
 * slider and a free-text note. saveData maps these to numbers, writes them through Database_Event
 * and calls exitActivity. exitActivity is a re-entrant sequence of gates: the file-access step and
 * the Google Fit sign-in step each start asynchronous work and return, and their callbacks set
 * canfileExport or checkGoogleFitExport and call exitActivity again until executeExport runs. Both
 * flags and event_UID are kept in the saved instance state, so a recreated activity continues at
 * the same gate, while onResume skips the form entirely when there is no active trainer or its
 * self-evaluation option is off.
 */
package com.nordabex.myhomefit.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.nordabex.myhomefit.Activity.Event.EventActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Export.Export;
import com.nordabex.myhomefit.Export.Upload.GoogleFit.GoogleFit;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.hsalf.smileyrating.SmileyRating;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

public class NoticeFeelWorkoutActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Bundle keys under which onSaveInstanceState stores the two export gate flags and onCreate
     * reads them back.
     */
    private static final String KEY_FILEEXPORTEXECUTE = "KEY_FILEEXPORTEXECUTE";
    private static final String KEY_GOOGLEFITEXPORTEXECUTE = "KEY_GOOGLEFITEXPORTEXECUTE";
    /**
     * Set to true only by checkFileExport once the needed file access is present; while it is
     * false, exitActivity stops at the file-export gate whenever any of the CSV, FIT or TCX
     * auto-exports is enabled.
     */
    private boolean canfileExport = false;
    /**
     * True once the Google Fit step has finished, whether sign-in succeeded or failed, so
     * exitActivity does not start the sign-in again on its next pass.
     */
    private boolean checkGoogleFitExport = false;

    private SmileyRating smilieFeelEventitem;
    private AppCompatTextView rpeEventitem;
    private AppCompatTextView rpeTextEventitem;
    private ColorSeekBar sliderRpeEventitem;
    private TextInputEditText noticeEditText;
    private FrameLayout frameFullView;

    /**
     * Event whose feel, RPE and notice are written; 0 means no event, and exitActivity then only
     * finishes.
     */
    private long event_UID;

    /**
     * onCreate reads the id back under the same extra key, and a missing extra yields 0.
     */
    public static void activityStart(AppCompatActivity parentActivity, long event_UID){
        Intent intent = new Intent(parentActivity, NoticeFeelWorkoutActivity.class);
        intent.putExtra("intent_event_uid", event_UID);
        parentActivity.startActivity(intent);
    }


    private static final String KEY_EVENT_UID = "KEY_EVENT_UID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load Values
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");

            // Defaults to 0 when the key is absent.
            event_UID = savedInstanceState.getLong(KEY_EVENT_UID, 0);

            canfileExport = savedInstanceState.getBoolean(KEY_FILEEXPORTEXECUTE);
            checkGoogleFitExport = savedInstanceState.getBoolean(KEY_GOOGLEFITEXPORTEXECUTE);
            MyLog.info("Event_UID: " + event_UID);
        }

        //AfterOtherActivity from Intent
        Intent intent = getIntent();
        // Read after the saved state, so the launching intent's id replaces the restored one;
        // without the extra the id becomes 0.
        if (intent != null) {
            event_UID = intent.getLongExtra("intent_event_uid", 0);
            MyLog.info("Event_UID: " + event_UID);

        }

        LinearLayout background = findViewById(R.id.mainEventitem);
        background.setBackgroundColor(Color.TRANSPARENT);

        //Feel Clear
        AppCompatImageView clear = findViewById(R.id.smilieFeelClearEventitem);
        clear.setVisibility(View.VISIBLE);
        // Clearing leaves no smiley selected, which saveData stores as feel -1.
        clear.setOnClickListener(v -> {
            MyLog.info("Feel clear");
            smilieFeelEventitem.resetSmiley();
        });

        //Feel smilie
        smilieFeelEventitem = findViewById(R.id.smilieFeelEventitem);
        smilieFeelEventitem.setTitle(SmileyRating.Type.TERRIBLE, getString(R.string.event_activity_eventtext_very_weak),false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.BAD, getString(R.string.event_activity_eventtext_weak),false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.OKAY, getString(R.string.event_activity_eventtext_normal),false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.GOOD, getString(R.string.event_activity_eventtext_strong),false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.GREAT, getString(R.string.event_activity_eventtext_very_strong),false);
        // Starts with no selection, so an untouched rating is saved as -1.
        smilieFeelEventitem.resetSmiley();

        //Patch um invalidate auf dem Smilie zu machen
        smilieFeelEventitem.invalidate2();

        //Rpe
        rpeEventitem = findViewById(R.id.rpeEventitem);
        rpeTextEventitem = findViewById(R.id.rpeTextEventitem);
        sliderRpeEventitem = findViewById(R.id.sliderRpeEventitem);
        // Positions run from 0 to 10; position 0 means no RPE chosen, which updateRpeText shows as
        // "-/10" and saveData stores as -1.
        sliderRpeEventitem.setMaxPosition(10);
        sliderRpeEventitem.setColorSeeds(R.array.gradient_2_colors);
        sliderRpeEventitem.setColorBarPosition(0);
        //ListenerSliderFeel
        sliderRpeEventitem.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> {
            MyLog.info("colorBarPosition: " + colorBarPosition);
            //Change Text auf den Labels
            updateRpeText();
        });

        //Notice
        noticeEditText = findViewById(R.id.noticeEditText);

        //Checkbox
        AppCompatCheckBox showNotice = findViewById(R.id.noticefeelworkout_afterworkout);
        // The checkbox mirrors the trainer's self-evaluation option and defaults to checked when
        // no trainer is active.
        if(aktivHometrainer != null){
            showNotice.setChecked(aktivHometrainer.isShowSelfEvaluationAfterWorkout());
        } else showNotice.setChecked(true);
        // A change is written at once via updateAktivHometrainer; turning the option off makes
        // onResume skip this screen on later visits.
        showNotice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(buttonView.getId() == R.id.noticefeelworkout_afterworkout){
                MyLog.info("noticefeelworkout_afterworkout: " + isChecked);
                if(aktivHometrainer != null){
                    aktivHometrainer.setShowSelfEvaluationAfterWorkout(isChecked);
                    updateAktivHometrainer();
                } else{
                    MyLog.error("hometrainer == null");
                }
            }
        });

        //Ok Button
        final AppCompatButton btn_Ok = findViewById(R.id.btn_Ok);
        // OK is routed through onClick to saveData, the same path that back and the toolbar home
        // button take.
        btn_Ok.setOnClickListener(this);

        //FullView for Showing please wait
        frameFullView = findViewById(R.id.frameFullView);
    }

    /**
     * Persists the trainer only when the user, the trainer and its Bluetooth info are all present;
     * a database result of 0 is treated as a failed update and shown as an error toast.
     */
    private void updateAktivHometrainer() {
        if (user != null && aktivHometrainer != null && aktivHometrainer.getBluetoothInfo() != null) {
            MyLog.info("");
            Database_Allgemein_Equipment db = new Database_Allgemein_Equipment(NoticeFeelWorkoutActivity.this);
            long result = db.updateData_HomeTrainer_in_Equipment(aktivHometrainer);
            if (result == 0) {
                showToast(R.string.universaltext_error_ups);
            }
        } else {
            MyLog.info("Error");
        }
    }

    /**
     * Without an active trainer, or with its self-evaluation option off, the form is never used:
     * the wait overlay covers it and exitActivity runs the export chain directly, so no feel, RPE
     * or notice is saved.
     */
    protected void onResume() {
        super.onResume();
        MyLog.info("");

        if (aktivHometrainer == null || !aktivHometrainer.isShowSelfEvaluationAfterWorkout()) {
            frameFullView.setVisibility(View.VISIBLE);
            MyLog.info("Show Please Wait");
            mFirebaseAnalytics.logEvent("NoticeFeelWorkout_Hide", null);

            exitActivity();
        }
    }

    @Override
    protected void onPermissionFileFinished(boolean isGranted) {
        //Exit Activity mit Export
        MyLog.info("");
        exitActivity();
    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionBLEFinished(boolean isGranted) {

    }

    //-----------------------------------------------------------------------------------------------------------------
    //Speichern
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisting the gate flags lets a recreated activity continue without repeating steps
        // that have already finished.
        outState.putBoolean(KEY_FILEEXPORTEXECUTE, canfileExport);
        outState.putBoolean(KEY_GOOGLEFITEXPORTEXECUTE, checkGoogleFitExport);
        outState.putLong(KEY_EVENT_UID, event_UID);

        super.onSaveInstanceState(outState);
    }

    public void onPause(){
        MyLog.info("");

        super.onPause();
    }

    /**
     * Example: position 7 shows "7/10" and rpearray[6], the seventh rpe_name entry; position 0
     * shows "-/10" and the not-selected text. Position 10 reads index 9, so rpe_name needs at
     * least 10 entries.
     */
    private void updateRpeText() {
        int valueRpe = sliderRpeEventitem.getColorBarPosition();
        String[] rpearray = getResources().getStringArray(R.array.rpe_name);

        String value;
        MyLog.info("valueRpe: " + valueRpe);
        if (valueRpe > 0) {
            value = String.valueOf(valueRpe);
            //Change Text des RPEs auf den Labels
            rpeTextEventitem.setText(rpearray[valueRpe - 1]);
        } else {
            value = "-";
            //Change Text des RPEs auf den Labels
            rpeTextEventitem.setText(R.string.universaltext_not_selected);
        }
        value = value + "/" + "10";
        rpeEventitem.setText(value);
    }


    //-----------------------------------------------------------------------------------------------------------------
    //Allgemeine Ausführung der Methode vor dem backen
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        MyLog.info("");

        saveData();
    }

    /**
     * Each gate that needs asynchronous work starts it and returns, and its callback sets the
     * matching flag and calls this method again, so the method can run several times for one exit.
     * With event_UID 0 or a null user it only finishes, with no export and no EventActivity.
     */
    private void exitActivity() {

        if (event_UID == 0) {
            MyLog.info("event_UID == 0");
            finish();
        } else {
            MyLog.info("sportFinal_UID: " + event_UID);

            if (user != null) {
                //------- Export als .fit .tcx .csv -------
                if (user.isAutoExportCSV() || user.isAutoExportFIT() || user.isAutoExportTCX()) {
                    // On the first pass, checkFileExport either requests access and returns here,
                    // or sets canfileExport and re-enters at once.
                    if (!canfileExport) {
                        showToast(R.string.universaltext_please_wait);
                        checkFileExport();
                        return;
                    } else {
                        MyLog.info("With FileExport");
                    }
                }

                //----- Export to GoogleFit ----
                if (user.isGoogleFitUpload()) {
                    // A missing Google account only produces a toast; the flow continues without
                    // the sign-in step.
                    if (user.getGoogleEmailAsDecrypt() == null) {
                        showToast(getString(R.string.event_activity_googlefit_account_toast));
                    } else {
                        // Every outcome of checkGoogleFITExport sets checkGoogleFitExport and
                        // calls back into this method.
                        if (!checkGoogleFitExport) {
                            showToast(R.string.universaltext_please_wait);
                            checkGoogleFITExport();
                            return;
                        } else {
                            MyLog.info("With GoogleFitUpload");
                        }
                    }
                }

                //------ Mache den AutoExport --------
                executeExport();

                // Reached only after every enabled gate has passed.
                dismissProgressBar();
                //----------- Öffne EventActivity --------
                start_eventActivity();
            }
            // start_eventActivity already calls finish, so this call is what closes the screen on
            // the null-user path.
            finish();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //FileExport
    //-----------------------------------------------------------------------------------------------------------------
    private void checkFileExport() {
        // Below API 30 the classic file permission is requested; from API 30 on,
        // getDirectoryAction is used, gated by permission11OK. In both cases the flag stays false
        // until a later pass finds access present.
        if (!permissionFileOK && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            canfileExport = false;
            askForFilePermission();
        } else if (!permission11OK && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            canfileExport = false;
            getDirectoryAction();
        } else {
            MyLog.info("");
            //Exit Activity mit Export
            canfileExport = true;
            // Access is present, so the gate is marked as passed and the exit sequence continues.
            exitActivity();
        }
    }

    /**
     * Each upload needs its opt-in plus a non-empty credential. Garmin, Strava, TrainingPeaks and
     * Runalyze also need API 21. This dereferences user, so it must be set; without an active
     * trainer no upload override applies. CSV, FIT and TCX follow the user's auto-export flags
     * directly.
     */
    private void executeExport() {
        // A blank Hometrainer supplies the override values when no trainer is active, so the
        // getters below can always be called.
        Hometrainer hometrainer = aktivHometrainer != null ? aktivHometrainer : new Hometrainer();
        //Garmin
        boolean uploadGarmin = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isEmpty is called directly on the Garmin, Strava, TrainingPeaks and Runalyze decrypt
            // results, so those getters must return non-null; only the Google email is
            // null-checked.
            if (user.isGarminUpload() && !user.getGarminUserNameAsDecrypt().isEmpty() && !user.getGarminUserPasswordAsDecrypt().isEmpty()) {
                uploadGarmin = true;
                MyLog.info("Upload zu Garmin");
            }
        }

        //GoogleFit
        boolean uploadGoogleFit = false;
        if (user.isGoogleFitUpload()) {
            if (user.getGoogleEmailAsDecrypt() != null && !user.getGoogleEmailAsDecrypt().isEmpty()) {
                uploadGoogleFit = true;
                MyLog.info("Upload zu GoogleFit");
            }
        }

        //Strava
        boolean uploadStrava = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (user.isStravaUpload() && !user.getStravaAccessTokenAsDecrypt().isEmpty()) {
                uploadStrava = true;
                MyLog.info("Upload zu Strava");
            }
        }
        //Trainingpeaks
        boolean uploadTrainingPeaks = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (user.isTrainingPeaksUpload() && !user.getTrainingPeaksAccessTokenAsDecrypt().isEmpty()) {
                uploadTrainingPeaks = true;
                MyLog.info("Upload zu Traningpeaks");
            }
        }
        //Runalyze
        boolean uploadRunalyze = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (user.isRunalyzeUpload() && !user.getRunalyzeAccessTokenAsDecrypt().isEmpty()) {
                uploadRunalyze = true;
                MyLog.info("Upload zu Runalyze");
            }
        }

        MyLog.info("Execute");
        Export export = new Export(getApplicationContext());
        // Arguments are positional: user id, Garmin credentials, the four trainer override values,
        // the FIT flag, the Garmin and Google Fit upload flags, the CSV and TCX flags, the Strava,
        // TrainingPeaks and Runalyze flags, and finally the event id.
        export.startExport(user.getUid(), user.getGarminUserNameAsDecrypt(), user.getGarminUserPasswordAsDecrypt(),
                hometrainer.getOverride_Upload_As_FakeType(), hometrainer.getOverride_Upload_As_Device(),
                hometrainer.getOverride_Upload_As_Device_SerialNumber(), hometrainer.getOverride_Upload_As_Device_SoftwareVersion(),
                user.isAutoExportFIT(), uploadGarmin, uploadGoogleFit,
                user.isAutoExportCSV(), user.isAutoExportTCX(), uploadStrava, uploadTrainingPeaks, uploadRunalyze, event_UID);
    }


    //Silent Google sign-in before the GoogleFit upload
    private void checkGoogleFITExport() {
        MyLog.info("Auto Upload to GoogleFit");

        // The stored email becomes the account name, so silentSignIn targets that account without
        // showing any sign-in UI.
        GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        String email = user.getGoogleEmailAsDecrypt();
        // Also covers an empty email, which the null check in exitActivity lets through; the step
        // is marked done and the exit continues.
        if (email == null || email.isEmpty()) {
            showToast(getString(R.string.event_activity_googlefit_account_toast));
            checkGoogleFitExport = true;
            exitActivity();
        } else {
            gsob.setAccountName(email);
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gsob.build());
            // A failed task reaches both this completion listener and the failure listener; the
            // checkGoogleFitExport guard there keeps the failure listener from re-entering once
            // the completion listener has handled the failure.
            googleSignInClient.silentSignIn().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    try {
                        // getResult rethrows a sign-in error as ApiException, which is caught
                        // below.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        // BODY_SENSORS must be granted before the fitness permission check in
                        // doGoogleFitWrapper is reached.
                        if (hasRuntimePermissions()) {
                            doGoogleFitWrapper(event_UID);
                        } else {
                            showToast(getString(R.string.event_activity_login_error_toast));
                            checkGoogleFitExport = true;
                            exitActivity();
                        }
                    } catch (ApiException e) {
                        MyLog.warn("SignInResult::Failed code=" + e.getStatusCode() + ", Message: " + e.getLocalizedMessage());
                        showToast(getString(R.string.event_activity_login_error_toast) + " " + e.getLocalizedMessage());
                        checkGoogleFitExport = true;
                        exitActivity();
                    }
                } else {
                    MyLog.debug("Silent::Login::Failed");
                    showToast(R.string.event_activity_login_error_toast);
                    checkGoogleFitExport = true;
                    exitActivity();
                }
            }).addOnFailureListener(e -> {
                MyLog.error("SignInResult::Failed Message: " + e.getMessage());
                if (!checkGoogleFitExport) {
                    showToast(getString(R.string.event_activity_login_error_toast) + " " + e.getLocalizedMessage());
                    checkGoogleFitExport = true;
                    exitActivity();
                }
            });
        }
    }

    private void start_eventActivity() {
        EventActivity.activityStart(this, event_UID);
        finish();
    }

    //-----------------------------------------------------------------------------------------------------------------
    //OK Button
    //-----------------------------------------------------------------------------------------------------------------
    private void saveData() {
        // The five smileys map to 0 through 100 in steps of 25; any value not listed, such as no
        // selection, keeps -1.
        int valueFeel = -1;
        switch (smilieFeelEventitem.getSelectedSmiley()) {
            case GREAT:
                valueFeel = 100;
                break;
            case GOOD:
                valueFeel = 75;
                break;
            case OKAY:
                valueFeel = 50;
                break;
            case BAD:
                valueFeel = 25;
                break;
            case TERRIBLE:
                valueFeel = 0;
                break;
        }
        if(valueFeel > -1){
            mFirebaseAnalytics.logEvent("NoticeFeelWorkout_Smiley", null);
        }


        int valueRpe = -1;
        int colorBarPosition = sliderRpeEventitem.getColorBarPosition();
        if (colorBarPosition >= 1) {
            mFirebaseAnalytics.logEvent("NoticeFeelWorkout_RPE", null);
            // Scales slider positions 1 to 10 up to 10 to 100; for example, position 7 gives 70,
            // and position 0 keeps -1.
            valueRpe = colorBarPosition * 10;
        }

        Database_Event db = new Database_Event(this);
        // Both values are written even when they are -1, so a rating left unset or cleared is
        // stored as -1.
        db.updateFeelData_Event(event_UID, valueFeel);
        db.updateRPEData_Event(event_UID, valueRpe);

        MyLog.info("valueFeel: " + valueFeel + " valueRpe: " + valueRpe);

        // The note is written even when it is empty.
        String notice = noticeEditText.getEditableText().toString();
        db.updateNoticeData_Event(event_UID, notice);
        MyLog.info("Notice: " + notice);

        mFirebaseAnalytics.logEvent("NoticeFeelWorkout_Show", null);

        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.info("");

        // The toolbar home button saves and exits like back and OK, and the event is consumed
        // here.
        if (item.getItemId() == android.R.id.home) {
            saveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_Ok) {
            saveData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notice_feel_workout;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.event_activity_eventtext_self_evaluation;
    }

    @Override
    protected int getMyAdViewContainerId() {
        // Both ad view ids return 0, and the ad callbacks on this screen are empty.
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError adError) {

    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------
    //Google Fit
    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------
    private void doGoogleFitWrapper(long uid){
        MyLog.info("");

        // Continues only if the last signed-in account already holds the Google Fit fitness
        // options; otherwise the step is marked done with an error toast.
        FitnessOptions fitnessOptions = GoogleFit.fitnessOptions();
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), fitnessOptions)) {
            //Methode um den Export auszuführen
            doGoogleFitAfterLogin(uid);
        } else {
            MyLog.info("Keine Permission für Login");
            showToast(R.string.universaltext_error_ups);
            checkGoogleFitExport = true;
            exitActivity();
        }
    }

    //Marks the GoogleFit check as done and continues with the export
    private void doGoogleFitAfterLogin(long uid) {
        // Both branches mark the Google Fit step done and re-enter exitActivity; a missing user or
        // trainer only adds an error toast.
        if(user != null && aktivHometrainer != null) {
            checkGoogleFitExport = true;
            exitActivity();
        } else {
            MyLog.error("user == null || hometrainer == null");
            showToast(R.string.universaltext_error_ups);
           checkGoogleFitExport = true;
            exitActivity();
        }
    }

    private boolean hasRuntimePermissions() {
        MyLog.info("");

        // BODY_SENSORS is checked at runtime from API 20 (KITKAT_WATCH) on, and older versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int permissionState = ActivityCompat.checkSelfPermission(NoticeFeelWorkoutActivity.this, Manifest.permission.BODY_SENSORS);
            return permissionState == PackageManager.PERMISSION_GRANTED;
        } else {
            MyLog.info("Has Premission < KITKAT_WATCH");
            return true;
        }
    }


}
