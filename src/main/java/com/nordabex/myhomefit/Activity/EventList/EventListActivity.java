/*
 * Shows the selected user's recorded events in a RecyclerView and, unless a home trainer id is
 * passed in, a six-page statistics ViewPager with a month selector above it. onCreate wires the
 * views, pager, layout manager and touch listener. Each onResume shows a loading overlay and calls
 * updateEventList, which builds an EventCursorAdapter on a single-thread executor, swaps it in on
 * the main thread and restores the scroll position saved in onPause. While generatedEventData is
 * null, it also loads the statistics after a one-second delay and rebuilds the pager. A tap either
 * returns the event uid to the caller (home trainer mode) or opens EventActivity, possibly after
 * an interstitial ad. Without a home trainer id, foundLostEvent also cleans up lost events and
 * asks which user should own the ones it keeps.
 */
package com.nordabex.myhomefit.Activity.EventList;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Event.EventActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogListWithMessagePicker;
import com.nordabex.myhomefit.Activity.Tools.DialogYearMonthPicker;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Activity.Tools.SmartFragmentStatePagerAdapter;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.GeneratedEventData;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * First day of the current month, reset on every onCreate; public static, so it belongs to the
     * class rather than to one activity instance.
     */
    public static DateTime aktuellDatetime;
    /**
     * Month shown in the statistics header. The left and right arrows and the month picker move
     * it, and onClick clamps it between minEventDate and the current month.
     */
    public static DateTime displayDatetime;

    /**
     * Holds the layout manager state written in onPause and read back after each adapter swap.
     * Being static, it outlives the activity instance, so a re-created activity can still restore
     * the scroll position.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_HOMETRAINER_ID = "KEY_HOMETRAINER_ID";
    private final String KEY_RECYCLER_STATE = "KEY_RECYCLER_STATE";
    /**
     * Runs the event list queries one after another; created in onCreate after the user check and
     * shut down in onDestroy.
     */
    private ExecutorService executor;
    
    // intent uebergabe
    private int hometrainer_id;

    private RecyclerView eventList;
    private Database_Event database_event;

    /**
     * Callers get the tapped event back in onActivityResult under "intent_event_uid", with the
     * request code REQUESTCODE_EVENTLISTACTIVITY.
     */
    public static void activityStart(AppCompatActivity activity, final int hometrainer_id) {
        Intent myIntent = new Intent(activity, EventListActivity.class);
        myIntent.putExtra("intent_id_info", hometrainer_id);
        activity.startActivityForResult(myIntent, Constants.REQUESTCODE_EVENTLISTACTIVITY);
    }

    private FrameLayout frameFullView;

    /**
     * Stays 0 when there is no user; it is passed to the first pager adapter and decides the
     * display mode in onCreate.
     */
    private long userUID;
    private boolean showStatistic;
    private AppCompatTextView eventlist_statistik_time;
    private AppCompatImageView eventlist_statistik_time_left;
    private AppCompatImageView eventlist_statistik_time_right;
    private MyPagerAdapter adapterViewPager;
    /**
     * Null until the delayed load in updateEventList fills it, and set back to null after a delete
     * so that the next updateEventList recomputes it; each pager adapter receives the value
     * current at its creation.
     */
    private GeneratedEventData generatedEventData;
    private ViewPager vpPager;
    /**
     * Item id of the last tapped row, used both as the result extra and as the event to open;
     * startEventLog does nothing when it is -1.
     */
    private long event_uid;
    /**
     * Earliest event date of the user, filled by the delayed load; it is the lower bound for the
     * left arrow and the month picker.
     */
    private DateTime minEventDate;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eventlist;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return R.id.adsContainer;
    }

    @Override
    protected int getMyAdViewId() {
        return R.id.adView;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.eventlist_activity_title;
    }

    @Override
    protected void onPermissionFileFinished(boolean permissionsGranted) {
    }

    @Override
    protected void onPermissionBLEFinished(boolean permissionsGranted) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aus Instanz holen
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");
            // Restored first, but the intent extra read below overwrites it whenever an intent is
            // present, falling back to 0 when the extra is missing.
            hometrainer_id = savedInstanceState.getInt(KEY_HOMETRAINER_ID);
        }

        MyLog.info("Billing: ads_aktiv=" + ads_aktiv);

        final Intent intent = getIntent();
        if (intent != null) {
            MyLog.info("intent != null");
            hometrainer_id = intent.getIntExtra("intent_id_info", 0);
        }

        // Without a selected user the activity closes before the executor, views and database
        // exist, so later code that dereferences user or those fields runs only after this check.
        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        executor = Executors.newSingleThreadExecutor();
        eventList = findViewById(R.id.eventlist);

        // Statistik
        final FrameLayout statistik_container = findViewById(R.id.eventlist_statistik_container);
        eventlist_statistik_time = findViewById(R.id.eventlist_statistik_time);
        eventlist_statistik_time.setOnClickListener(this);
        eventlist_statistik_time_left = findViewById(R.id.eventlist_statistik_time_left);
        eventlist_statistik_time_left.setOnClickListener(this);
        eventlist_statistik_time_right = findViewById(R.id.eventlist_statistik_time_right);
        eventlist_statistik_time_right.setOnClickListener(this);
        

        final AppCompatTextView eventliste_info = findViewById(R.id.eventliste_info);

        // Ladescreen
        frameFullView = findViewById(R.id.eventlistframeFullView);

        userUID = 0L;
        if (user != null)
            userUID = user.getUid();

        MyLog.info("");

        // Aktuelles Datum ermittel
        aktuellDatetime = DateTime.now().withDayOfMonth(1);
        displayDatetime = DateTime.now().withDayOfMonth(1);

        // ViewPager initialisieren
        final WormDotsIndicator wormDotsIndicator = findViewById(R.id.worm_dots_indicator);
        vpPager = findViewById(R.id.eventlist_viewpager);
        // generatedEventData is still null here, so the first pages get no statistics;
        // updatePageView replaces this adapter once the data is loaded.
        adapterViewPager = new MyPagerAdapter(this, getSupportFragmentManager(), userUID, generatedEventData);
        vpPager.setAdapter(adapterViewPager);
        wormDotsIndicator.setViewPager(vpPager);

        // Datenbank erzeugen
        database_event = new Database_Event(this);

        // Pruefe Uebergaben
        MyLog.info("");
        // List-only mode needs both a home trainer id and a user uid; for example, hometrainer_id
        // 3 with user uid 7 shows the info text and hides the statistics, while hometrainer_id 0
        // always shows the statistics.
        if (hometrainer_id != 0 && userUID != 0) {
            eventliste_info.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            statistik_container.setVisibility(View.GONE);
            showStatistic = false;
        } else {
            eventliste_info.setVisibility(View.GONE);
            //noinspection ConstantConditions
            statistik_container.setVisibility(View.VISIBLE);
            showStatistic = true;
        }

        // Check ob 1 (Smartphones) oder 2 Spalten (grosse Tablets)
        final RecyclerView.LayoutManager layoutManager;
        // Two grid columns are used only in list-only mode on a large tablet in landscape; with
        // statistics shown, the list is always a single vertical column.
        if (!showStatistic && Utils.isLargeTabletAndLandscape(this)) {
            layoutManager = new GridLayoutManager(this, 2);
        } else {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        }

        eventList.setLayoutManager(layoutManager);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        eventList.setHasFixedSize(true);

        // Animationen
        eventList.setItemAnimator(new DefaultItemAnimator());
        MyLog.info("");

        // Touch-Listener
        eventList.addOnItemTouchListener(new RecyclerTouchListener(this, eventList, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onClick(View view, final int position) {
                if(eventList != null && eventList.getAdapter() != null) {
                    // The cursor adapter's item id serves as the event uid for both the result and
                    // EventActivity.
                    event_uid = eventList.getAdapter().getItemId(position);
                    MyLog.info("UID: " + event_uid);
                    // In home trainer mode the tap ends the activity with this uid; otherwise the
                    // interstitial path runs, which reaches startEventLog either directly or
                    // through onMyAdClosed.
                    if (hometrainer_id != 0) {
                        exitActivity(RESULT_OK);
                    } else {
                        showInterstitial();
                    }
                } else {
                    MyLog.error("eventList == null || eventList.getAdapter() == null");
                }
            }

            @Override
            public void onLongPress(View view, final int position) {
                // The long-press menu has a single entry, so the handler below acts only on which
                // == 0.
                final CharSequence[] items = {getString(R.string.universaltext_loeschen)};
                try {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(EventListActivity.this);
                    builder.setItems(items, (dialog, which) -> {
                        try {
                            // nur Eintrag 0 (Loeschen)
                            if(eventList == null || eventList.getAdapter() == null || which != 0)
                                return;
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                            return;
                        }
                        showDeleteEvent(position);
                    });
                    builder.show();
                } catch (Exception ex) {
                    MyLog.error(ex.getMessage());
                }
            }

            @Override
            public void onLeftSwipe(View view, int position) {

            }

            @Override
            public void onRightSwipe(View view, int position) {

            }
        }));

        MyLog.info("");
    }

    /**
     * Asks for confirmation before deleting. The event id is read from the adapter at confirm
     * time, and the sport data rows are removed before the event row. Nulling generatedEventData
     * makes updateEventList reload the statistics as well as the list.
     */
    private void showDeleteEvent(final int position) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.universaltext_loeschen)
                .setMessage(getString(R.string.eventlist_activity_dialog_message))
                .setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> {
                    MyLog.info("Löschen ausgewählt");
                    if(eventList == null || eventList.getAdapter() == null) {
                        MyLog.error("eventList == null || eventList.getAdapter() == null");
                        return;
                    }
                    final long id = eventList.getAdapter().getItemId(position);
                    MyLog.info("UID: " + id);
                    // Loeschen SportData
                    database_event.deleteRows_SportData(id);
                    // Loeschen Event
                    database_event.deleteRow_Event(id);
                    generatedEventData=null;
                    // Uebersicht neu laden
                    updateEventList();
                })
                .setNegativeButton(getString(R.string.universaltext_nein), null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // exitActivity sets the result and clears the analysis cache before the default back
        // handling runs.
        exitActivity(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Path after an interstitial closes. startEventLog clears ads_aktiv first, so the following
     * showPleaseWait(false) actually hides the overlay.
     */
    @Override
    protected void onMyAdClosed() {
        MyLog.info("");
        startEventLog();
        showPleaseWait(false);
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {
        showPleaseWait(false);
    }

    @Override
    protected void onMyAdLoaded() {
        showPleaseWait(false);
    }

    /**
     * Setting ads_aktiv before showPleaseWait(false) keeps the overlay visible while the ad is on
     * screen; without a loaded ad the event opens at once.
     */
    private void showInterstitial() {
        MyLog.info("");
        if (mInterstitialAd != null) {
            MyLog.info("mInterstitialAd");
            ads_aktiv = true;
            showPleaseWait(false);
            mInterstitialAd.show(this);
        } else {
            startEventLog();
        }
    }

    private void startEventLog() {
        ads_aktiv = false;
        if (event_uid != -1)
            EventActivity.activityStart(this, event_uid);
    }

    /**
     * Clears the AnalyseViewModel cache, then finishes with the last tapped event_uid, which keeps
     * its default of 0 if nothing was tapped.
     */
    private void exitActivity(final int state) {
        MyLog.info("");
        // Cache loeschen
        AnalyseWorkerFactory factory = new AnalyseWorkerFactory(((MyHomeFIT) getApplication()).appContainer.analyseWorker);
        AnalyseViewModel viewModel = new ViewModelProvider(this, factory).get(AnalyseViewModel.class);
        viewModel.clearAll();

        final Intent resultIntent = new Intent();
        resultIntent.putExtra("intent_event_uid", event_uid);
        setResult(state, resultIntent);

        finish();
    }

    /**
     * Saves the layout manager state so the next updateEventList can put the list back at the same
     * scroll position.
     */
    @Override
    protected void onPause() {
        MyLog.info("");
        super.onPause();

        // RecyclerView-Position sichern
        if(eventList == null || eventList.getLayoutManager() == null) {
            MyLog.error("eventList == null || eventList.getLayoutManager() == null");
            return;
        }
        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = eventList.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    /**
     * Reloads the list on every resume, so changes made in EventActivity appear on return; lost
     * events are checked only when all events are listed.
     */
    @Override
    public void onResume() {
        super.onResume();

        MyLog.info("");
        showPleaseWait(true);

        MyLog.info("after Ads");
        updateEventList();

        // Pruefe ob verlorene Workouts abgelegt sind
        if (hometrainer_id == 0) {
            foundLostEvent();
        }
    }

    /**
     * On a separate single-thread executor, collects every user uid and name, then walks the lost
     * events. It deletes those with no sport data cursor or with fewer than 10 sport data rows.
     * For the remaining ones it shows a picker on the main thread, and the chosen user receives
     * them.
     */
    private void foundLostEvent() {
        MyLog.info("");
        final Database_Allgemein_User database_user = new Database_Allgemein_User(this);
        // shutdown right after execute lets the submitted task finish but accepts no further work,
        // so this executor ends by itself.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Cursor allUser = database_user.getAllData_User();
            // With no users there is nobody to assign events to, so the method closes the
            // databases and stops.
            if (allUser == null) {
                // Keine User
                database_event.closeAllOpenDatabase();
                database_user.closeDatabase();
                return;
            }

            if (!allUser.moveToFirst()) {
                // Keine User
                database_event.closeAllOpenDatabase();
                allUser.close();
                database_user.closeDatabase();
                return;
            }

            // Wenn User vorhanden arbeite ab
            final ArrayList<Long> to_save_user_uid = new ArrayList<>();
            final ArrayList<String> user_name = new ArrayList<>();
            do {
                // Uids and names are added in the same loop, so index i in both lists describes
                // the same user; the picker callback relies on this.
                to_save_user_uid.add(allUser.getLong(allUser.getColumnIndex("_uid")));
                user_name.add(allUser.getString(allUser.getColumnIndex("user_name")));
            } while (allUser.moveToNext());
            allUser.close();
            database_user.closeDatabase();

            // Lost events are queried using the uid list just collected.
            Cursor cursor = database_event.getAll_LostEvent(to_save_user_uid);
            if (cursor == null) {
                // Kein verlorenen Events
                database_event.closeDatabase();
                return;
            }

            if (!cursor.moveToFirst()) {
                // Kein verlorenen Events
                cursor.close();
                database_event.closeDatabase();
                return;
            }

            // Alle verlorenen holen und Uebersicht aufbauen
            final ArrayList<Long> event_uid_2_save = new ArrayList<>();
            do {
                long event_uid = cursor.getLong(cursor.getColumnIndex("_uid"));
                MyLog.info("Bearbeite event uid: " + event_uid);
                // Pruefe auf SportData
                final Cursor data_cursor = database_event.getAll_SportData_For_EventUID(event_uid);
                // No sport data cursor at all: the event row is deleted directly.
                if (data_cursor == null) {
                    MyLog.info("Keine Sportdaten für Event");
                    if (database_event.deleteRow_Event(event_uid) == 0) {
                        MyLog.error("Error delet Event uid: " + event_uid);
                    }
                } else {
                    // The threshold is 10 rows: for example, 9 rows means the sport data is
                    // deleted, while 10 keeps the event for assignment. The event row itself goes
                    // only if at least one sport data row was deleted.
                    if (data_cursor.getCount() < 10) {
                        MyLog.info("Weniger als 10 Sportdatensaetze -> delete");
                        // Loeschen Sportdaten
                        long rowsDeleted = database_event.deleteRows_SportData(event_uid);
                        // Delete Event
                        if (rowsDeleted > 0) {
                            MyLog.info("Delete Sportdata Count: " + rowsDeleted);
                            if (database_event.deleteRow_Event(event_uid) == 0)
                                MyLog.error("Error delet Event uid: " + event_uid);
                        }
                        // Cursor schliessen
                        data_cursor.close();
                    } else {
                        // Workout muss zugeordnet werden
                        MyLog.info("Event hat genuegend Sportdatansaetze");
                        event_uid_2_save.add(event_uid);
                        // Cursor schliessen
                        data_cursor.close();
                    }
                }
                // The event database is closed after each event and reopened by the next query.
                database_event.closeDatabase();
            } while (cursor.moveToNext());

            // Cursor schliessen
            cursor.close();
            database_event.closeDatabase();

            if (event_uid_2_save.size() == 0) {
                // keine verlorenen Events
                MyLog.info("Alle Events bearbeitet -> Keine verlorenen Workouts");
            } else {
                // User zuweisen
                MyLog.info("Alle Events bearbeitet -> restliche zuordnen");
                int i_name = 0;
                // The picker takes an array, so the names are copied in user order, keeping
                // positions aligned with to_save_user_uid.
                final String[] username_for_listpicker = new String[user_name.size()];
                for (String name : user_name) {
                    username_for_listpicker[i_name++] = name;
                }
                // The dialog has to be built on the main thread, hence the post through the
                // main-looper handler.
                handler.post(() -> {
                    mFirebaseAnalytics.logEvent("Found_Lost_Events", new Bundle());
                    DialogListWithMessagePicker picker = new DialogListWithMessagePicker(EventListActivity.this, new DialogListWithMessagePicker.CallbackDialog() {
                        @Override
                        public void callback_Click(int position) {
                            MyLog.info("Auswahl: " + position);
                            // The picker position indexes both lists; a uid of 0 leaves the events
                            // unassigned.
                            final long user_uid = to_save_user_uid.get(position);
                            if (user_uid != 0L) {
                                MyLog.info("Auswahl User Name: " + user_name.get(position));
                                // User setzen
                                for (long event_uid : event_uid_2_save) {
                                    // Every kept event gets the chosen user, and the list is
                                    // reloaded after each assignment.
                                    database_event.setUserUID_For_EventUID(event_uid, user_uid);
                                    // Liste neu laden
                                    updateEventList();
                                }
                            }
                        }

                        @Override
                        public void callback_Cancel() {
                            MyLog.info("");
                            updateEventList();
                        }

                        @Override
                        public void callback_Info() {
                            MyLog.info("");
                            showToast(R.string.universaltext_coming_soon);
                        }
                    });
                    picker.setTitle(getString(R.string.eventlistactivity_lost_workout_title));
                    picker.setMessage(String.format(
                            getString(R.string.eventlistactivity_lost_workout_message),
                            String.valueOf(user_name.size())));
                    picker.show(username_for_listpicker,false, true, 0);
                });
            }
        });
        executor.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.info("");
        // Closes the event database whenever the activity is no longer visible; onResume queries
        // it again.
        database_event.closeDatabase();
    }

    @Override
    protected void onDestroy() {
        MyLog.info("");
        if (executor != null)
            executor.shutdown();
        super.onDestroy();
    }

    /**
     * The overlay shows when forced or while an ad is active; it hides only when neither holds.
     */
    private void showPleaseWait(boolean forceShow) {
        if (forceShow) {
            MyLog.info("forceShow");
            frameFullView.setVisibility(View.VISIBLE);
        } else if (ads_aktiv) {
            MyLog.info("ads_aktiv");
            frameFullView.setVisibility(View.VISIBLE);
        } else {
            MyLog.info("no ads_aktiv");
            frameFullView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        MyLog.info("");
        // Only the home trainer id is saved, and onCreate reads it back before the intent extra.
        outState.putInt(KEY_HOMETRAINER_ID, hometrainer_id);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.eventlist_statistik_time:
                MyLog.info("Aktuelles Datum: " + displayDatetime.toString());

                Utils.clickAnimation(view);
                DialogYearMonthPicker picker = new DialogYearMonthPicker(EventListActivity.this, new DialogYearMonthPicker.OnDialogCallback() {
                    @Override
                    public void callback_Ok(DateTime date_time) {
                        MyLog.info("Finsih: " + date_time.toString());
                        displayDatetime = date_time;
                        updatePageView();
                    }

                    @Override
                    public void callback_Cancel() {
                    }
                });
                picker.setTitle(getString(R.string.eventlistactivity_choose_month));
                // The picker offers months from minEventDate up to now.
                picker.setMinMaxMessage(minEventDate, DateTime.now());
                picker.show(displayDatetime);
                break;

            case R.id.eventlist_statistik_time_left:
                Utils.clickAnimation(view);
                // Moves back one month but not before minEventDate: for example, with display on
                // the first of a month and minEventDate on the 15th of the month before, the
                // result is clamped to that 15th.
                displayDatetime = displayDatetime.minusMonths(1);
                if(minEventDate != null && displayDatetime.isBefore(minEventDate))
                    displayDatetime = minEventDate;
                updatePageView();
                break;

            case R.id.eventlist_statistik_time_right:
                Utils.clickAnimation(view);
                displayDatetime = displayDatetime.plusMonths(1);
                // Moves forward one month; anything later than the last day of the current month
                // snaps back to the first of the current month. For example, on the 20th, the
                // first of the current month plus one month passes the limit and returns to the
                // first.
                if (displayDatetime.isAfter(DateTime.now().dayOfMonth().withMaximumValue()))
                    displayDatetime = DateTime.now().withDayOfMonth(1);
                updatePageView();
                break;

            default:
                break;
        }
    }

    /**
     * Supplies a fixed number of statistics pages. Each fragment is created with its page
     * position, the user uid and the GeneratedEventData given to this adapter, so new data reaches
     * the pages only through a new adapter.
     */
    public static class MyPagerAdapter extends SmartFragmentStatePagerAdapter {
        private final Context context;
        private final long user_uid;
        private GeneratedEventData generatedEventData;

        public MyPagerAdapter(Context con, FragmentManager fragmentManager, long user_uid, GeneratedEventData generatedEventData) {
            super(fragmentManager);
            this.context = con;
            this.user_uid = user_uid;
            this.generatedEventData = generatedEventData;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return 6;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            return EventListFragment.newInstance(position, user_uid, generatedEventData);
        }

        // Returns the page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty; the WormDotsIndicator marks the page position instead.
            return "";
        }
    }

    /**
     * Updates the header to year and full month name, then replaces the pager adapter so its
     * fragments pick up the current generatedEventData, and re-selects the page that was showing
     * before.
     */
    private void updatePageView() {
        MyLog.info("");

        // Ueber Pager: Aktuallisiere Titel
        eventlist_statistik_time.setText(displayDatetime.toString("yyyy MMMM"));

        if (user == null) {
            MyLog.error("user == null");
            showToast(R.string.universaltext_error_ups);
            return;
        }

        // Aktuallisiere Pager
        adapterViewPager = new MyPagerAdapter(this, getSupportFragmentManager(), user.getUid(), generatedEventData);
        if (vpPager != null) {
            final int sel = vpPager.getCurrentItem();
            vpPager.setAdapter(adapterViewPager);
            vpPager.setCurrentItem(sel);
        }
    }

    /**
     * Two independent parts. The list adapter is rebuilt on the shared executor on every call. The
     * statistics are loaded only while generatedEventData is null.
     */
    private void updateEventList() {
        MyLog.info("");

        // Ladescreen zeigen
        showPleaseWait(true);

        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Stays null when the query throws, which leads to an error toast on the main thread
            // instead of a swap.
            EventCursorAdapter adapter = null;

            // Event Liste
            if (hometrainer_id == 0) {
                try {
                    adapter = new EventCursorAdapter(getApplicationContext(),
                            database_event.getAllData_Event_For_User(user.getUid()));
                    MyLog.info("after swap");
                } catch (Exception ex) {
                    database_event.closeDatabase();
                    showToast(R.string.universaltext_error_ups);
                    exitActivity(RESULT_CANCELED);
                }
            } else {
                try {
                    adapter = new EventCursorAdapter(getApplicationContext(),
                            database_event.getAllData_Event_For_User_and_HomeTrainer(user.getUid(), hometrainer_id));
                    MyLog.info("after swap");
                } catch (Exception ex) {
                    database_event.closeDatabase();
                    showToast(R.string.universaltext_error_ups);
                    exitActivity(RESULT_CANCELED);
                }
            }

            // Initialisiere Adapter
            EventCursorAdapter finalAdapter = adapter;
            handler.post(() -> {
                showPleaseWait(false);
                if (finalAdapter != null) {
                    // swapAdapter with true removes and recycles the views of the old adapter
                    // instead of reusing them for the new one.
                    eventList.swapAdapter(finalAdapter,  true);
                } else {
                    showToast(R.string.universaltext_error_ups);
                }
                
                // Recycler-Position wieder setzen
                if(mBundleRecyclerViewState != null && eventList != null && eventList.getLayoutManager() != null) {
                    Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                    eventList.getLayoutManager().onRestoreInstanceState(listState);
                } else {
                    MyLog.error("mBundleRecyclerViewState != null && eventList != null && eventList.getLayoutManager() != null");
                }
            });
        });

        // Update der restlichen Daten
        if (generatedEventData != null)
            return;

        // A Handler created without a looper uses the calling thread's looper, which is the main
        // thread here; the statistics load starts one second later.
        new Handler().postDelayed(() -> {
            ExecutorService executor1 = Executors.newSingleThreadExecutor();
            if (user == null) {
                showToast(R.string.universaltext_error_ups);
                exitActivity(RESULT_CANCELED);
                return;
            }
            final long user_uid = user.getUid();
            executor1.execute(() -> {
                minEventDate = database_event.getMin_DateInMS_Event_For_User(user_uid);
                MyLog.info("EventListe-Start-1");
                // End of the current month in UTC: the last day of the month at its last hour,
                // minute, second and millisecond, so events on the final day still count.
                DateTime day = DateTime.now().withZone(DateTimeZone.UTC).dayOfMonth().withMaximumValue().hourOfDay().withMaximumValue().minuteOfDay().withMaximumValue().secondOfDay().withMaximumValue().millisOfDay().withMaximumValue();
                // Sums and per-workout data both span minEventDate up to that end-of-month
                // instant.
                generatedEventData = database_event.getSum_Workouts_Between_Date_Event_For_User(user_uid, minEventDate, day);
                generatedEventData.setWorkoutsData(database_event.getWorkouts_Between_Date_Event_For_User(user_uid, minEventDate, day));
                MyLog.info("EventListe-End-1");
                // Back on the main thread, the pager is rebuilt with the freshly loaded
                // statistics.
                handler.post(this::updatePageView);
            });
            executor1.shutdown();
        }, 1000);
    }
}
