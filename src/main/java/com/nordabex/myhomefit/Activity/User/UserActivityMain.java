/*
 * Edits one user profile and returns the result to the caller. The user is either loaded from the
 * user database by the row id passed in the start intent or created fresh. The activity keeps a
 * working User and an unchanged snapshot; leaving with an empty back stack compares the two and,
 * if they differ, asks whether to save, writes through the database helper and hands the user back
 * in the result intent. Settings screens are preference fragments swapped into one container, and
 * they call back through UserFragmentInterface to connect or disconnect the Google Fit, Strava,
 * TrainingPeaks and Runalyze exports, whose sign-in, permission and token round trips all return
 * in onActivityResult. Backing out of the Garmin screen first runs a background login test when
 * the credentials changed, and the profile picture is picked, cropped square and stored as JPEG
 * bytes.
 */
package com.nordabex.myhomefit.Activity.User;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Export.Upload.Garmin.GarminConnect2;
import com.nordabex.myhomefit.Export.Upload.GoogleFit.GoogleFit;
import com.nordabex.myhomefit.Export.Upload.Runalyze.RunalyzeDeauthorizationAsyncTask;
import com.nordabex.myhomefit.Export.Upload.Runalyze.RunalyzeGetAccessTokenActivity;
import com.nordabex.myhomefit.Export.Upload.Strava.StravaDeauthorizationAsyncTask;
import com.nordabex.myhomefit.Export.Upload.Strava.StravaGetAccessTokenActivity;
import com.nordabex.myhomefit.Export.Upload.TrainingPeaks.TrainingPeaksDeauthorizationAsyncTask;
import com.nordabex.myhomefit.Export.Upload.TrainingPeaks.TrainingPeaksGetAccessTokenActivity;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Hosts the profile fragments and implements the callbacks they call; the activity owns mUser and
 * makes the database writes shown in this class.
 */
public class UserActivityMain extends BaseActivity implements View.OnClickListener, UserFragmentInterface,PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    // Variablen
    private User mUser;
    /**
     * Copy of the user as it stood when editing began; exitActivity compares mUser against it to
     * decide whether a save prompt is needed, and the Garmin back handling compares credentials
     * against it.
     */
    private User mUser_save;
    /**
     * Pending Google Fit operation, set by doGoogleFit and read by doGoogleFitAfterLogin once
     * sign-in and permissions are in place: 0 does nothing, 1 confirms the sign-in, 2 offers to
     * delete the fitness history, 3 disables the Fit connection.
     */
    private int action;
    /**
     * Database row id of the edited user. A value of zero or more makes createUser load that row;
     * negative values create a new user, and -2 also takes the snapshot before defaults are
     * applied. saveUser updates only when the id is above zero; otherwise it inserts and stores
     * the new id here.
     */
    private long user_UID;

    //Konstanten
    private final static String ARG_USER = "ARG_USER";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; ARG_USER is the
     * argument key under which preference fragments receive the user.
     */
    private final static String KEY_USER = "KEY_USER";
    private final static String KEY_USER_SAVE = "KEY_USER_SAVE";
    private final static String KEY_USER_UID = "KEY_USER_UID";
    /**
     * Request codes for the sign-in and file-picker results; they must stay distinct from the
     * other codes handled in the onActivityResult switch.
     */
    private final static int RC_SIGN_IN = 100;
    private static final int READ_REQUEST_CODE = 1337;

    //Google-Sign-In
    private GoogleSignInClient mGoogleSignInClient;

    //User Standarbild
    private boolean defaultPicture = true;

    // Blockiere überschreiben zurückbutton Garmin, true -> test am io war gut
    private boolean garminSignInTestIO;

    //Datenbank
    private Database_Allgemein_User database_allgemein_user;

    //GoogleFit
    private GoogleFit googleFit;

    //Views
    private RelativeLayout user_imagefield;
    private ImageView user_image;


    /**
     * Starts the editor for the given user id and expects a result under REQUESTCODE_USERACTIVITY:
     * RESULT_OK carries the saved User under intent_user_info, and RESULT_CANCELED carries
     * nothing. A negative id means a new user.
     */
    public static void activityStart(Activity activity, long user) {
        Intent intent = new Intent(activity, UserActivityMain.class);
        intent.putExtra("intent_user_id_info", user);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_USERACTIVITY);
    }

    /**
     * Restores the working user, snapshot and id from saved state, or takes the id from the
     * intent, then builds the user, the sign-in client and the views. The restore must happen
     * before createUser, because createUser only loads or creates a user while mUser is still
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("");

        // Get Intents
        Intent intent = getIntent();

        // Datenbank
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");
            mUser = (User) savedInstanceState.getSerializable(KEY_USER);
            mUser_save = (User) savedInstanceState.getSerializable(KEY_USER_SAVE);
            user_UID = savedInstanceState.getLong(KEY_USER_UID);
        } else if (intent != null) {
            MyLog.info("User empfangen");
            // A missing extra yields -1, which createUser treats as a new user.
            user_UID = intent.getLongExtra("intent_user_id_info", -1);
        }
        // Created before createUser, which reads from it when the id points to an existing user.
        database_allgemein_user = new Database_Allgemein_User(UserActivityMain.this);

        // GoogleFit VErbindung
        googleFit =  new GoogleFit(UserActivityMain.this);

        // User anlegen
        createUser();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Default sign-in with email, used by signInGoogle; doGoogleFit builds its own client
        // bound to the stored account.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Widgets
        // User Image
        this.user_imagefield = findViewById(R.id.user_imagefield);
        AppCompatImageView btnImage = findViewById(R.id.user_btnImage);
        btnImage.setOnClickListener(this);
        this.user_image = findViewById(R.id.user_image);

        // Erstelle neues Object ... mache nichts
        if (savedInstanceState == null) {
            // Added only on a fresh start; after recreation the FragmentManager restores the
            // fragment that was showing.
            getSupportFragmentManager().beginTransaction().replace(R.id.user_FrameContent, UserFragment_Main.newInstance(mUser)).commit();
        }

        // add listener to back stack changes.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> {
                    // Runs after every push or pop: the picture area is visible only while the
                    // main fragment fills the container, and it is hidden on every sub-screen.
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment ;

                    if (fm != null) {
                        fragment = fm.findFragmentById(R.id.user_FrameContent);
                        if (fragment instanceof UserFragment_Main) {
                            if (user_imagefield != null) {
                                user_imagefield.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (user_imagefield != null) {
                                user_imagefield.setVisibility(View.GONE);
                            }
                        }
                    }
                }
        );

        // User auf Bildschirm updaten
        updateUI();

    } // end oncreate

    /**
     * Returns the working user itself, so callers see and change the same object the activity will
     * save.
     */
    protected User getUser_2() {
        return mUser;
    }

    /**
     * Opens a preference's target fragment in the shared container. The preference's extras get
     * the current user under ARG_USER and the caller becomes the target fragment. The transaction
     * joins the back stack so onBackPressed can pop back to the caller. Returning true tells the
     * preference framework the navigation was handled.
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, Preference preference) {
        // Instantiate the new Fragment
        final Bundle args = preference.getExtras();
        args.putSerializable(ARG_USER,mUser);
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                preference.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.user_FrameContent, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    public void onResume() {
        // Refreshes the picture and export status on every return to the foreground, for example
        // after the token or sign-in screens close.
        super.onResume();
        MyLog.info("");
        updateUI();
    }

    /**
     * Draws the stored picture and lets the export fragment now on screen refresh itself; it does
     * nothing until mUser exists.
     */
    private void updateUI() {
        MyLog.info("");

        if (mUser == null) {
            return;
        }

        if (mUser.getPicture() != null) {
            // ImageView
            Bitmap picture = BitmapFactory.decodeByteArray(mUser.getPicture(),0,mUser.getPicture().length);
            // Displayeigenschaften
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Bildgröße setzen ...
            user_image.setMinimumHeight(displayMetrics.heightPixels);
            user_image.setMinimumWidth(displayMetrics.widthPixels);
            user_image.setImageBitmap(picture);

        }

        FragmentManager fm = getSupportFragmentManager();
        // Only the fragment in the content container is refreshed, and only when it is one of the
        // export screens.
        Fragment fragment = fm.findFragmentById(R.id.user_FrameContent);
        if (fragment instanceof UserFragment_Export) {
            ((UserFragment_Export) fragment).updateUI();
        }
        if (fragment instanceof UserFragment_Export_Garmin) {
            ((UserFragment_Export_Garmin) fragment).updateUI();
        }
        if (fragment instanceof UserFragment_Export_GoogleFit) {
            ((UserFragment_Export_GoogleFit) fragment).updateUI();
        }
        if (fragment instanceof UserFragment_Export_Strava) {
            ((UserFragment_Export_Strava) fragment).updateUI();
        }
        if (fragment instanceof UserFragment_Export_TrainingPeaks) {
            ((UserFragment_Export_TrainingPeaks) fragment).updateUI();
        }
        if (fragment instanceof UserFragment_Export_Runalyze) {
            ((UserFragment_Export_Runalyze) fragment).updateUI();
        }


    } //updateUI

    /**
     * Back navigation for the whole activity. With fragments on the back stack it pops one level,
     * after applying the rules for the current export screen. With an empty back stack it hands
     * over to exitActivity, which decides about saving.
     */
    @Override
    public void onBackPressed() {
        MyLog.info("");

        FragmentManager fm =getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            MyLog.info("popping backstack");

            Fragment fragment = fm.findFragmentById(R.id.user_FrameContent);
            if (fragment instanceof UserFragment_Export_Garmin) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Skipped once a login test has passed, so the second onBackPressed call made
                    // by signInGarminTestResult pops without testing again.
                    if(!garminSignInTestIO) {
                        try{
                            // A test runs only when the user name or the decrypted password
                            // differs from the snapshot. Example: the snapshot has no credentials
                            // and the user typed both; the names differ, so the thread starts and
                            // this press returns without popping.
                            if (!Objects.equals(mUser.getGarminUserName(), mUser_save.getGarminUserName()) || !Objects.equals(mUser.getGarminUserPasswordAsDecrypt(), mUser_save.getGarminUserPasswordAsDecrypt())) {
                                MyLog.info("Garmin new Login Data");

                                // SignIn Test durchführen
                                SignInThread signInThread = new SignInThread(UserActivityMain.this);
                                // The pop comes later: signInGarminTestResult calls onBackPressed
                                // again when the test finishes.
                                signInThread.execute();
                                return;
                            }
                        }catch (Exception e){
                            // A failure while comparing credentials is reported, but leaving the
                            // screen goes ahead: execution falls through to the pop.
                            MyLog.error(e.getMessage());
                            showToast(R.string.universaltext_error_ups);
                        }

                    }
                } else {
                    // Below Lollipop the Garmin credentials are cleared and upload switched off
                    // instead of being tested.
                    mUser.setGarminUserName("");
                    mUser.setGarminUserPassword("");
                    mUser.setGarminUpload(false);
                }
            }
            else if (fm.findFragmentById(R.id.user_FrameContent) instanceof UserFragment_Export_Strava) {
                // Below Lollipop the Strava link is dropped when leaving the screen: name, id,
                // both tokens, expiry and the upload flag are reset in the working user.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mUser.setStravaAthleteName("");
                    mUser.setStravaAthleteId(0);
                    mUser.setStravaAccessToken("");
                    mUser.setStravaRefreshToken("");
                    mUser.setStravaExpiresAt(0);
                    mUser.setStravaUpload(false);
                }
            }
            else if (fm.findFragmentById(R.id.user_FrameContent) instanceof UserFragment_Export_TrainingPeaks) {
                // Same reset for the TrainingPeaks fields below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mUser.setTrainingPeaksAthleteName("");
                    mUser.setTrainingPeaksAthleteId(0);
                    mUser.setTrainingPeaksAccessToken("");
                    mUser.setTrainingPeaksRefreshToken("");
                    mUser.setTrainingPeaksExpiresAt(0);
                    mUser.setTrainingPeaksUpload(false);
                }
            }
            else if (fm.findFragmentById(R.id.user_FrameContent) instanceof UserFragment_Export_Runalyze) {
                // Same reset for the Runalyze fields below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mUser.setRunalyzeAthleteName("");
                    mUser.setRunalyzeAthleteId(0);
                    mUser.setRunalyzeAccessToken("");
                    mUser.setRunalyzeRefreshToken("");
                    mUser.setRunalyzeExpiresAt(0);
                    mUser.setRunalyzeUpload(false);
                }
            }

            // Pops a single level; the back stack listener then shows or hides the picture area.
            fm.popBackStack();
            return;
        }

        MyLog.info("nothing on backstack, calling super");
            // No sub-screen is left to return to, so the activity decides whether to prompt for
            // saving.
            exitActivity();
    }

    /**
     * Tests the entered Garmin login off the main thread while a progress dialog is shown, then
     * reports through signInGarminTestResult on the main thread. It reads mUser directly from the
     * enclosing activity.
     */
    private class SignInThread extends AsyncTask<String, String, String> {
        private final ProgressDialog asyncDialog;
        private final Context context;
        /**
         * Outcome of the test. It starts true, so an empty stored user name or password, which
         * skips the test, counts as passed.
         */
        private boolean testIO;
        private String error;


        private SignInThread(Context context) {
            this.testIO = true;
            this.error = "";
            this.context = context;
            this.asyncDialog = new ProgressDialog(UserActivityMain.this);
        }

        @Override
        protected void onPreExecute() {
            MyLog.info("");

            //ProgressDialog
            this.asyncDialog.setMessage(getString(R.string.user_activity_toast_teste_login));
            this.asyncDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            MyLog.info("");

            try {
                // Both stored values must be non-empty for a test to run; otherwise doInBackground
                // leaves testIO true and error empty.
                if (!mUser.getGarminUserName().isEmpty() && !mUser.getGarminUserPassword().isEmpty()) {
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Without an active or connecting network the test fails with the network
                    // error text, and no login is attempted.
                    if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
                        //Prefs Daten holen
                        String gcUsername = mUser.getGarminUserNameAsDecrypt();
                        String gcPassword = mUser.getGarminUserPasswordAsDecrypt();


                        // The stored values can be non-empty while their decrypted forms are
                        // empty; that case fails with the configure-account message.
                        if (gcUsername.equals("") || gcPassword.equals("")) {
                            throw new Exception(getString(R.string.gc_configure_account));
                        }
                        GarminConnect2 garminConnect = new GarminConnect2(context);
                        // checkLogin reports whether the login worked; false is given the generic
                        // unknown-error text.
                        this.testIO = garminConnect.checkLogin(gcUsername,gcPassword);

                        if(!this.testIO) {
                            this.error = getString(R.string.universaltext_unknown_error);
                        }

                    } else {
                        // display error
                        throw new Exception(getString(R.string.export_network_error));
                    }
                }
            } catch (Exception e) {
                // Every exception, including the ones thrown above for a missing network or
                // missing account data, becomes a failed test, and its message is shown in the
                // result dialog.
                this.error = e.getMessage();
                this.testIO = false;
            }
            // The return value is unused; the result travels in testIO and error.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {}

        @Override
        protected void onPostExecute(final String result) {
            MyLog.info("");

            // Dismissed before the result dialog appears so the two do not stack.
            this.asyncDialog.dismiss();
            signInGarminTestResult(testIO,error);
        }
    }

    /**
     * Acts on the Garmin test result. On success it marks the test as passed and repeats the back
     * press, which now pops the screen. On failure it offers to clear the credentials and leave,
     * or to stay. Trace: the user confirms clearing; onBackPressed compares the now empty name
     * with the snapshot, and if the snapshot held a name a new test runs, finds no credentials,
     * passes and pops.
     */
    private void signInGarminTestResult(boolean testIO, String error) {
        if (!testIO) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(UserActivityMain.this);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.user_activity_dialog_title)
                    .setMessage("Exit und Garmin Daten löschen? Error:" + error)
                    .setPositiveButton(getString(R.string.universaltext_ja), (dialog, id) -> {
                        MyLog.info("Speichern ausgewählt");
                        mUser.setGarminUserName("");
                        mUser.setGarminUserPassword("");
                        mUser.setGarminUpload(false);
                        onBackPressed();
                    })
                    .setNegativeButton(getString(R.string.universaltext_nein), (dialog, id) -> {
                        MyLog.info("Abbruch ausgewählt");
                        // Keeps the user on the Garmin screen; the next back press runs the test
                        // again.
                        garminSignInTestIO=false;
                    })
                    .show();
        } else {
            garminSignInTestIO = true;
            onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MyLog.info("");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_usermain, menu);
        return true;
    }

    /**
     * Home/Up goes through onBackPressed, so it follows the same per-screen checks and save prompt
     * as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.info("");
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.menu_myhomefit_website_main: {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.user_FrameContent);
                // The help page opened depends on the fragment showing: one page for the main
                // screen, another for the export overview, and a fallback for every other screen.
                if (fragment instanceof UserFragment_Main) {
                    openWebURL_MyHomeFIT("https://myhomefit.de/benutzer/");
                } else if (fragment instanceof UserFragment_Export) {
                    openWebURL_MyHomeFIT("https://myhomefit.de/faq");
                } else {
                    openWebURL_MyHomeFIT("http://myhomefit.de/benutzer/");
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when a fragment with the given tag is attached to the support FragmentManager.
     */
    private boolean isFragment(String f) {
        MyLog.info("");
        return getSupportFragmentManager().findFragmentByTag(f) != null;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLog.info("");
        // Saved before super so the bundle is complete when the framework stores it. user_UID is
        // part of this state.
        outState.putSerializable(KEY_USER, mUser);
        // The snapshot is saved too, so a recreated activity keeps comparing against the original
        // state, because createUser takes a new snapshot only when none exists.
        outState.putSerializable(KEY_USER_SAVE, mUser_save);
        outState.putLong(KEY_USER_UID, user_UID);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.info("");

    }

    /**
     * Builds the working user and the snapshot. An id of zero or more loads the stored row;
     * otherwise a new user gets a default name and the placeholder picture. Example: started with
     * -1, the snapshot is copied after the defaults, so an untouched new user matches it and
     * leaving closes without asking. Started with -2, the snapshot is copied before the defaults,
     * so the name and picture already differ from it.
     */
    private void createUser() {
        MyLog.info("");

        defaultPicture = true;

        // A restored mUser skips both branches, so a recreated activity keeps its unsaved edits.
        if (mUser == null && user_UID >= 0) {
            // Ausgewählt User ändern
            MyLog.info("Vorhandener User");
            mUser = database_allgemein_user.getUIDData_User(user_UID);
            // A loaded user keeps its stored picture; setDefaultPicture replaces a picture only
            // while this flag is true.
            defaultPicture = false;
        } else if (mUser == null) {
            // Neuen user anlegen
            MyLog.info("Neuer User");
            mUser = new User();

            if (user_UID == -2) {
                mUser_save = new User(mUser);
            }
            mUser.setName(getString(R.string.universaltext_new_user));
            setDefaultPicture();

        }

        if (mUser_save == null) {
            // Reached when the database returned no user for the id; an error toast and an empty
            // user keep the rest of the activity from working on null.
            if (mUser == null) {
                showToast(R.string.event_activity_toast_error);
                mUser = new User();
            }
            // Taken only when no snapshot exists yet, so restored state and the -2 case keep their
            // earlier snapshot.
            mUser_save = new User(mUser); // kopiere ohne Änderungen
        }


    } //createUser

    /**
     * Puts the bundled user icon into mUser, scaled to 500 by 500 and stored as JPEG bytes at
     * quality 75. An existing picture is kept unless defaultPicture marks it as the placeholder or
     * as discarded.
     */
    private void setDefaultPicture() {
        MyLog.info("");


        if (mUser == null) {
            return;
        }
        if (mUser.getPicture() != null && !defaultPicture) {
            return;
        }

        //Bitmap umwandeln - resize - User Icon
        Bitmap img = BitmapFactory.decodeResource(getResources(),R.drawable.pic_user);
        // Same size and encoding as a picked picture, so both kinds are stored alike.
        img = Bitmap.createScaledBitmap(img,500,500,true);

        //Byte Array anlegen
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 75, outstr);
        mUser.setPicture(outstr.toByteArray());

    }

    /**
     * Writes the user to the database, returns it to the caller under intent_user_info with
     * RESULT_OK, and closes.
     */
    private void saveUserAndExit() {
        MyLog.info("");
        // Saving first gives mUser its database id before it goes into the result.
        saveUser();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("intent_user_info", mUser);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Leaves the editor. With no change against the snapshot, or with either user missing, it
     * closes as cancelled. Otherwise a dialog lets the user save and return the user, or discard
     * and close as cancelled. The comparison relies on User.equals.
     */
    private void exitActivity() {
        MyLog.info("");

        if (mUser != null && mUser.getName() != null) {
            MyLog.info("Name: " + mUser.getName());
        } else {
            MyLog.info("mUser == null || mUser.getName() == null");
        }
        if (mUser_save != null && mUser_save.getName() != null) {
            MyLog.info("Name: " + mUser_save.getName());
        } else {
            MyLog.info("mUser_save == null || mUser_save.getName() == null");
        }

        if (mUser == null || mUser_save == null || mUser.equals(mUser_save)) {
            MyLog.info("Keine veraenderung");
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        // Dialog ob der User gespeichert werden soll
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(UserActivityMain.this);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.user_activity_dialog_title)
                    .setMessage(R.string.user_activity_dialog_message)
                    .setPositiveButton(getString(R.string.universaltext_ja), (dialog, id) -> {
                        // Ändungen speichern und übernehmen
                        MyLog.info("Speichern ausgewählt");
                        saveUserAndExit();
                    })
                    .setNegativeButton(getString(R.string.universaltext_nein), (dialog, id) -> {
                        // Ändungen Ignorieren und beenden
                        MyLog.info("Abbruch ausgewaehlt");
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    })
                    .show();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    } //exitActivity

    /**
     * Only the picture button is handled; it animates and then opens the file picker.
     */
    @Override
    public void onClick(View v) {
        MyLog.info("");
        switch (v.getId()) {
            case R.id.user_btnImage: {
                Utils.clickAnimation(v);
                selectFile();
                break;
            }
        }
    }

    /**
     * Opens the cropper on the picked image with a fixed 1:1 ratio; the square crop is what lets
     * onActivityResult scale to 500 by 500 without distortion. Its result arrives under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startImageCrop(Uri imageUri) {
        MyLog.info("");

        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .start(this);
    }

    /**
     * Asks for any openable image, using the document picker from Lollipop on and the older
     * content chooser below it. The chosen URI comes back under READ_REQUEST_CODE.
     */
    private void selectFile() {
        MyLog.info("");
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MyLog.info("onActivityResult(" + requestCode + "," + resultCode + "," + intent);

        switch (requestCode) {
            case READ_REQUEST_CODE:
                // A cancelled picker can return a null intent, which is ignored.
                if (intent != null) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    Uri selectedFile = intent.getData();
                    if (selectedFile == null) {
                        MyLog.info("Uri==null");
                        return;
                    }
                    MyLog.info("Uri: " + selectedFile);
                    startImageCrop(selectedFile);
                }
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before the result code is checked, because both the success and the error
                // paths need it.
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == RESULT_OK) {
                    Uri imageUri = result.getUri();
                    try {
                        InputStream iStream = getContentResolver().openInputStream(imageUri);
                        if (iStream == null) {
                            return;
                        }
                        Bitmap img = BitmapFactory.decodeStream(iStream);
                        iStream.close();
                        // Scaling to 500 by 500 fixes the stored size whatever resolution the crop
                        // produced; the crop was square, so the proportions hold.
                        img = Bitmap.createScaledBitmap(img, 500, 500, true);

                        //Byte Array anlegen
                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        img.compress(Bitmap.CompressFormat.JPEG, 75, outstr);
                        // Marks the picture as chosen by the user, so setDefaultPicture will not
                        // overwrite it.
                        defaultPicture = false;
                        mUser.setPicture(outstr.toByteArray());
                    } catch (IOException ex) {
                        // On a read failure the picture is cleared and the placeholder restored,
                        // so the user still has a picture.
                        mUser.setPicture(null);
                        defaultPicture = true;
                        setDefaultPicture();
                        showToast(getString(R.string.user_activity_toast_no_picture));
                        MyLog.error(ex.getMessage());
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    MyLog.error(error.getMessage());

                    mUser.setPicture(null);
                    defaultPicture = true;
                    setDefaultPicture();
                }
                break;
            case GoogleFit.REQUEST_OAUTH_REQUEST_CODE: // Google-Fit OAuth
                MyLog.info("REQUEST_OAUTH_REQUEST_CODE");
                // After the Fit permission screen, approval continues the pending action, while
                // refusal signs out and clears the stored Fit email.
                if (resultCode == RESULT_OK) {
                    doGoogleFitAfterLogin();
                } else {
                    googleSignOut();
                }
                break;

            case RC_SIGN_IN:
                MyLog.info("RC_SIGN_IN");
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                handleSignInResult(task);
                break;

            //Strava Authentifizierung
            case Constants.REQUESTCODE_ASK_STRAVA_ACCESSTOKEN:
                if (intent != null) {
                    if (intent.hasExtra("intent_user_id_info")) {
                        // The token activity returns the id of the user it updated; -1 means the
                        // id was missing, and the editor closes.
                        long data = intent.getLongExtra("intent_user_id_info", -1);

                        MyLog.info("UserUID: " + data);

                        if (data == -1) {
                            MyLog.info("Error ");
                            finish();
                            return;
                        }
                        user_UID = data;
                        // Reloads the user from the database so the stored tokens show up. The
                        // snapshot is not refreshed, so exitActivity still compares against the
                        // state from when editing began.
                        mUser = database_allgemein_user.getUIDData_User(data);
                    } else if (intent.hasExtra("intent_error")) {
                        // An error result shows the prefixed message and leaves mUser unchanged.
                        String data = getString(R.string.universaltext_error)+intent.getStringExtra("intent_error");
                        MyLog.warn("REQUESTCODE_ASK_STRAVA_ACCESSTOKEN" + data);
                        showToast(data);
                    }
                } else {
                    showToast(R.string.universaltext_error_ups);
                }
                break;

            //TrainingPeaks Authentifizierung
            case Constants.REQUESTCODE_ASK_TRAININGPEAKS_ACCESSTOKEN:
                if (intent != null) {
                    if (intent.hasExtra("intent_user_id_info")) {
                        long data = intent.getLongExtra("intent_user_id_info", -1);

                        MyLog.info("UserUID: " + data);

                        if (data == -1) {
                            MyLog.info("Error ");
                            finish();
                            return;
                        }
                        user_UID = data;
                        // Same reload as the Strava result, for the TrainingPeaks token activity.
                        mUser = database_allgemein_user.getUIDData_User(data);
                    } else if (intent.hasExtra("intent_error")) {
                        String data = getString(R.string.universaltext_error)+intent.getStringExtra("intent_error");
                        MyLog.warn("REQUESTCODE_ASK_TRAININGPEAKS_ACCESSTOKEN" + data);
                        showToast(data);
                    }
                } else {
                    showToast(R.string.universaltext_error_ups);
                }
                break;

            //Runalyze Authentifizierung
            case Constants.REQUESTCODE_ASK_RUNALYZE_ACCESSTOKEN:
                if (intent != null) {
                    if (intent.hasExtra("intent_user_id_info")) {
                        long data = intent.getLongExtra("intent_user_id_info", -1);

                        MyLog.info("UserUID: " + data);

                        if (data == -1) {
                            MyLog.info("Error ");
                            finish();
                            return;
                        }
                        user_UID = data;
                        // Same reload as the Strava result, for the Runalyze token activity.
                        mUser = database_allgemein_user.getUIDData_User(data);
                    } else if (intent.hasExtra("intent_error")) {
                        String data = getString(R.string.universaltext_error)+intent.getStringExtra("intent_error");
                        MyLog.warn("REQUESTCODE_ASK_RUNALYZE_ACCESSTOKEN" + data);
                        showToast(data);
                    }
                } else {
                    showToast(R.string.universaltext_error_ups);
                }
                break;

            default:
                break;

        } //switch
        updateUI();
    } //onActivityResult


    /**
     * Removes the Fit email and upload flag from the working user only; they reach the database
     * when the user is saved.
     */
    private void clearGooglePreference() {
        MyLog.info("");
        mUser.setGoogleFitEmail("");
        mUser.setGoogleFitUpload(false);
        showToast(getString(R.string.user_activity_clear_google_preference_toast));
        updateUI();
    }

    //GoogleSignIn fuer GoogleFit
    private void googleSignOut() {
        MyLog.info("");
        // Signs out with a fresh default client and clears the Fit settings only after sign-out
        // succeeds; a failed sign-out is only logged, and the settings stay.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                signInOptions);
        signInClient.signOut().addOnSuccessListener(aVoid -> clearGooglePreference())
                .addOnFailureListener(e -> MyLog.error("GoogleSignInClient.signOut error: " + e.getLocalizedMessage()));
    }

    /**
     * Shows the disable error with its message as a long toast and logs it, leaving the Fit
     * settings as they are.
     */
    private void disableGoogleFit_Error(Exception e) {
        Toast.makeText(this, getString(R.string.user_activity_disable_googlefit_toast)
                + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        MyLog.error("Fitness.getConfigClient.disableFit error: " + e.getLocalizedMessage());
    }

    /**
     * Revokes the Fit connection for the last signed-in account, then signs out, which in turn
     * clears the Fit settings. Without a signed-in account it only logs.
     */
    public void disableGoogleFit() {
        MyLog.info("");

        GoogleSignInAccount signInAccount =
                GoogleSignIn.getLastSignedInAccount(this);

        if (signInAccount == null) {
            MyLog.error("disableGoogleFit but not Signed In");
            return;
        }
        Fitness.getConfigClient(this, signInAccount)
                .disableFit()
                .addOnSuccessListener(aVoid -> googleSignOut())
                .addOnFailureListener(this::disableGoogleFit_Error);
    }

    /**
     * Entry point for every Google Fit action; the action number is stored for
     * doGoogleFitAfterLogin. When an email is stored, it first tries a silent sign-in with that
     * account. Whether that succeeds or fails, the flow continues into googleFitStart, and the
     * outcome only feeds the log.
     */
    public void doGoogleFit(int action) {
        MyLog.info("");

        this.action = action;

        // GoogleFit einschalten
        String googleFitEmail = mUser.getGoogleEmailAsDecrypt();

        // With no stored email there is nothing to sign in silently, so the flow goes straight on.
        if (googleFitEmail != null && !googleFitEmail.equals("")) {
            // Google-Account silent Signin
            GoogleSignInOptions.Builder gob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            gob.setAccountName(googleFitEmail);
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gob.build());

            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
            task.addOnCompleteListener(task1 -> {

                if (task1.isSuccessful()) {
                    try {
                        GoogleSignInAccount account = task1.getResult(ApiException.class);
                        googleFitStart();
                    } catch (ApiException e) {
                        MyLog.warn("SignInResult::Failed code=" + e.getStatusCode() + ", Message: " + e.getLocalizedMessage());
                        googleFitStart();
                    }
                } else {
                    MyLog.debug("Silent::Login::Failed");
                    googleFitStart();
                }
            }).addOnFailureListener(e -> {
                MyLog.error("SignInResult::Failed Message: " + e.getMessage());
                googleFitStart();
            });
        } else {
            // Alles Ok, jetzt GoogleFit verbinden
            googleFitStart();
        }
    } //doGoogleFit

    /**
     * The runtime permission comes first: with BODY_SENSORS granted the flow moves on to the
     * account check; otherwise it asks, and onRequestPermissionsResult resumes the flow.
     */
    private void googleFitStart() {
        MyLog.info("");
        if (hasRuntimePermissions()) {
            doGoogleFitWrapper();
        } else {
            requestRuntimePermissions();
        }
    }

    /**
     * Checks whether the last signed-in account already holds the Fit options. If not, the
     * permission screen is shown and its result returns under REQUEST_OAUTH_REQUEST_CODE; if so,
     * the pending action runs now.
     */
    private void doGoogleFitWrapper() {
        MyLog.info("");
        FitnessOptions fitnessOptions = GoogleFit.fitnessOptions();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            requestSignInPremission();
        } else {
            doGoogleFitAfterLogin();
        }
    } //doGoogleFitWrapper

    /**
     * Shows the sign-in screen that grants the Fit options to the last signed-in account.
     */
    private void requestSignInPremission() {
        MyLog.info("");

        FitnessOptions fitnessOptions =
                GoogleFit.fitnessOptions();
        //Login-Popup
        GoogleSignIn.requestPermissions(
                this,
                GoogleFit.REQUEST_OAUTH_REQUEST_CODE,
                GoogleSignIn.getLastSignedInAccount(this),
                fitnessOptions);
    } //requestSignInPremission


    /**
     * Runs the action stored by doGoogleFit once sign-in and permissions are in place; action 0
     * and any unlisted value do nothing.
     */
    private void doGoogleFitAfterLogin() {
        MyLog.info("");
        switch (action) {
            case 0:
                break;

            case 1://Google mit Erlaubnis einloggen
                // Action 1 comes from handleSignInResult after a fresh sign-in and only confirms
                // it with the account email.
                showToast(getString(R.string.user_activity_dogooglefit_after_login_toast)+mUser.getGoogleEmailAsDecrypt());
                break;

            case 2: //Google alles Löschen
                // Action 2 asks for confirmation before deleting the fitness history through
                // GoogleFit.
                MaterialAlertDialogBuilder builderDeleteAll = new MaterialAlertDialogBuilder(this);
                builderDeleteAll.setIcon(R.mipmap.ic_launcher)
                        .setTitle(getString(R.string.user_activity_dogooglefit_after_login_dialog_title))
                        .setMessage(String.format(getString(R.string.user_activity_dogooglefit_after_login_dialog_message),mUser.getGoogleEmailAsDecrypt()))
                        .setPositiveButton(getString(R.string.universaltext_ok), (dialogDelete, id) -> {
                            MyLog.info("Löschen ALLER Daten bei Google-Fit ausgewählt");

                            googleFit.fitDeleteHistoryRequest();
                        })
                        .setNegativeButton(getString(R.string.universaltext_nein), (dialogDelete, id) -> {
                            MyLog.info("Abbruch ausgewählt");
                        })
                        .show();
                break;

            case 3: //GoogleFit Loesche Token bei Google
                // Action 3 disables Fit and then signs out.
                disableGoogleFit();
                break;

        }
    } // doGoogleFitAfterLogin



    /**
     * Below KITKAT_WATCH, where BODY_SENSORS does not exist, the permission is treated as granted.
     */
    private boolean hasRuntimePermissions() {
        MyLog.info("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS);
            return permissionState == PackageManager.PERMISSION_GRANTED;
        } else {
            MyLog.info("Has Premission < KITKAT_WATCH");
            return true;
        }
    } //hasPermission

    /**
     * Explains the need for the body-sensor permission before asking for it. Declining signs out
     * of Google and clears the Fit settings; accepting triggers the system request.
     */
    private void requestRuntimePermissions() {
        MyLog.info("");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.user_activity_dogooglefit_request_permisson_dialog_title))
                .setMessage(R.string.user_activity_dogooglefit_request_permisson_dialog_message)
                .setPositiveButton(getString(R.string.universaltext_ja), (dialogDelete, id) -> {
                    MyLog.info("Erlaubnis erteilt");
                    requestRuntimePermissionsWrapper();
                })
                .setNegativeButton(getString(R.string.universaltext_nein), (dialogDelete, id) -> {
                    MyLog.info("Abbruch ausgewählt");
                    googleSignOut();
                })
                .show();
    } //requestRuntimePermissions

    /**
     * Both branches make the same request, and the rationale flag only changes the log line. The
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestRuntimePermissionsWrapper() {
        MyLog.info("");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BODY_SENSORS);

        if (shouldProvideRationale) {
            MyLog.info("Displaying permission rationale to provide additional context.");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BODY_SENSORS}, GoogleFit.REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            MyLog.info("Requesting permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BODY_SENSORS}, GoogleFit.REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    } //requestRuntimePermissionsWrapper

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyLog.info("onRequestPermissionResult");

        // Only the body-sensor request is handled; an empty result means the dialog was
        // interrupted, and nothing changes.
        if (requestCode == GoogleFit.REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                MyLog.info("User interaction was cancelled.");

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                doGoogleFitWrapper();

            } else {
                // Permission denied.
                Toast.makeText(this, getString(R.string.user_activity_dogooglefit_request_permisson_result_toast), Toast.LENGTH_LONG).show();
                // A denial ends the Fit flow the same way as declining the explanation dialog:
                // sign out and clear.
                googleSignOut();
            }
        }
    } //onRequestPermissionResult

    /**
     * Stores the signed-in account's email encrypted and starts action 1 to obtain Fit access. A
     * missing account, a missing email or a failed sign-in clears the stored Fit email instead.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        MyLog.info("");
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            if (account != null) {
                // Email für andere Backups
                String email = account.getEmail();
                if (account.getEmail() == null) {
                    MyLog.info("GoogleSignIn but no EMail");
                    mUser.setGoogleFitEmail("");
                } else {
                    // Mit action 1 => nur Anmelden bei Google
                    mUser.setGoogleEmailAndEncrypt(email);
                    doGoogleFit(1);
                }
            } else {
                MyLog.info("GoogleSignIn no Account");
                mUser.setGoogleFitEmail("");
            }
            updateUI();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason. Please refer to the GoogleSignInStatusCodes class reference for more information.
            MyLog.error("signInResult:failed code=" + e.getStatusCode());
            // The toast names the failure with the status code text from the sign-in library.
            showToast(getString(R.string.user_activity_dogooglefit_handle_signin_result_toast)+GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            mUser.setGoogleFitEmail("");
            updateUI();
        }
    } //handleSignInResult

    //Google einloggen
    private void signInGoogle() {
        MyLog.info("");

        //Ausloggen
        mGoogleSignInClient.signOut();

        //Login-Popup
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The sign-out just above runs first, so the account chooser appears again instead of the
        // previous account being reused; the result comes back under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    } //signInGoogle

    /**
     * Connect starts an interactive sign-in, while delete-all and disconnect go through
     * doGoogleFit with actions 2 and 3.
     */
    @Override
    public void callback_UserFragment_Export_GoogleFit_Connect() {
        MyLog.info("");
        signInGoogle();
    }

    @Override
    public void callback_UserFragment_Export_GoogleFit_DeleteAll() {
        MyLog.info("");
        doGoogleFit(2);
    }

    @Override
    public void callback_UserFragment_Export_GoogleFit_Disconnect() {
        MyLog.info("");
        doGoogleFit(3);
    }

    /**
     * Saves first so the user has a database id; the token activity starts with that id, and its
     * result returns under the Strava request code.
     */
    @Override
    public void callback_UserFragment_Export_Strava_Connect() {
        MyLog.info("");
        saveUser();
        StravaGetAccessTokenActivity.activityStart(UserActivityMain.this, mUser.getUid());
    }

    /**
     * Updates the row when the id is above zero; otherwise it inserts and takes the new id.
     * Example: a new user started with -1 is inserted, receives id 5 from insertData_User, and a
     * later save then updates row 5.
     */
    private void saveUser() {
        MyLog.info("");
        if (user_UID > 0) {
            database_allgemein_user.updateData_User(user_UID, mUser);
            mUser.setUid(user_UID);
            MyLog.info("User update mit UserID:" + mUser.getUid());
        } else if (mUser != null) {
            mUser.setUid(database_allgemein_user.insertData_User(mUser));
            user_UID = mUser.getUid();
            MyLog.info("Neuer User mit UserID:" + mUser.getUid());
        } else {
            MyLog.error("Neuer User verloren!");
        }
    } //saveUser


    /**
     * Adopts the user returned by the deauthorization task and writes its Strava data to the
     * database at once, without waiting for a save.
     */
    private void strava_Disconnect(User user){
        MyLog.info("");
        mUser = user;
        Database_Allgemein_User db = new Database_Allgemein_User(UserActivityMain.this);
        db.updateStravaData_User(user);
        updateUI();
    }

    @Override
    public void callback_UserFragment_Export_Strava_Disconnect() {
        MyLog.info("");

        // The task works on the current mUser; on success the returned user replaces it, and on
        // error only a prefixed toast is shown.
        StravaDeauthorizationAsyncTask deauthorize = new StravaDeauthorizationAsyncTask(UserActivityMain.this, mUser, new StravaDeauthorizationAsyncTask.StravaDeauthorization() {
            @Override
            public void onFinish(User user) {
                strava_Disconnect(user);
            }

            @Override
            public void onError(String error) {
                String error_String = getString(R.string.universaltext_error)+error;
                showToast(error_String);
            }
        });
        deauthorize.execute();
    }

    @Override
    public void callback_UserFragment_Export_TrainingPeaks_Connect() {
        MyLog.info("");
        // Saves first so the TrainingPeaks token activity receives a valid database id.
        saveUser();
        TrainingPeaksGetAccessTokenActivity.activityStart(UserActivityMain.this, mUser.getUid());
    }

    /**
     * Like the Strava case, but it writes both the TrainingPeaks data and the token update to the
     * database at once.
     */
    private void trainingpeaks_Disconnect(User user){
        MyLog.info("");
        mUser = user;
        Database_Allgemein_User db = new Database_Allgemein_User(UserActivityMain.this);
        db.updateTrainingPeaksData_User(user);
        db.updateTrainingPeaksData_Token(user);
        updateUI();
    }


    @Override
    public void callback_UserFragment_Export_TrainingPeaks_Disconnect() {
        MyLog.info("");
        TrainingPeaksDeauthorizationAsyncTask deauthorize = new TrainingPeaksDeauthorizationAsyncTask(UserActivityMain.this, mUser, new TrainingPeaksDeauthorizationAsyncTask.TrainingPeaksDeauthorization() {
            @Override
            public void onFinish(User user) {
                trainingpeaks_Disconnect(user);
            }

            @Override
            public void onError(String error) {
                String error_String = getString(R.string.universaltext_error)+error;
                showToast(error_String);
            }
        });
        deauthorize.execute();
    }

    @Override
    public void callback_UserFragment_Export_Runalyze_Connect() {
        MyLog.info("");
        // Saves first so the Runalyze token activity receives a valid database id.
        saveUser();
        RunalyzeGetAccessTokenActivity.activityStart(UserActivityMain.this, mUser.getUid());
    }

    /**
     * Like the TrainingPeaks case, writing both the Runalyze data and the token update at once.
     */
    private void runalyze_Disconnect(User user){
        MyLog.info("");
        mUser = user;
        Database_Allgemein_User db = new Database_Allgemein_User(UserActivityMain.this);
        db.updateRunalyzeData_User(user);
        db.updateRunalyzeData_Token(user);
        updateUI();
    }

    @Override
    public void callback_UserFragment_Export_Runalyze_Disconnect() {
        MyLog.info("");
        RunalyzeDeauthorizationAsyncTask deauthorize = new RunalyzeDeauthorizationAsyncTask(UserActivityMain.this, mUser, new RunalyzeDeauthorizationAsyncTask.RunalyzeDeauthorization() {
            @Override
            public void onFinish(User user) {
                runalyze_Disconnect(user);
            }

            @Override
            public void onError(String error) {
                String error_String = getString(R.string.universaltext_error)+error;
                showToast(error_String);
            }
        });
        deauthorize.execute();
    }

    /**
     * Lets an export fragment hide the picture area when it appears, alongside the back stack
     * listener.
     */
    @Override
    public void callback_UserFragment_Export_Show() {
        MyLog.info("");
        if (user_imagefield != null) {
            user_imagefield.setVisibility(View.GONE);
        }
    }

    /**
     * The layout must provide the ids looked up in onCreate: the content container, the picture
     * area, the picture and its button.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_user;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.user_activity_title;
    }

    @Override
    protected void onMyAdLoaded() { }

    @Override
    protected void onMyAdClosed() { }

    @Override
    protected void onMyAdFailedToLoad(@NonNull LoadAdError adError) { }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onPermissionFileFinished(boolean fileGranded) {

    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    @Override
    protected void onPermissionBLEFinished(boolean bleGranted) {
    }
}
