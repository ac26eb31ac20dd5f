/*
 * Shows saved map tracks in an expandable list with sticky headers, and lets the user favorite,
 * move, rename, delete and export them through long-press dialogs. getDatabaseListFolder builds
 * the list from the database: a favorites header, then one header per track folder, then the
 * tracks queried with folder -1. Each of those lists comes from getDatabaseListItems and is
 * ordered by sortList. Every action that changes data writes to the database and then calls
 * performFabAction, which rebuilds the whole list and hands it to the adapter instead of patching
 * single rows. The context captured in onAttach backs the database helpers, so list building needs
 * the fragment to be attached.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramItemCallback;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Activity.Maps.MapsEditorActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Export.ExportProgramTrack;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Also acts as the adapter's click and long-click listener, and as the ProgramItemCallback that
 * receives favorite toggles; mRecyclerView and mListener come from AbstractFragment.
 */
public class ProgramMapsFragment extends AbstractFragment implements
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener,
        ProgramItemCallback {

    /**
     * Stored in onAttach and used by the database helpers, the export and the move and edit
     * dialogs, so it is null before attachment.
     */
    private Context context;
    private Hometrainer hometrainer;
    private ProgramFavoriteAdapter mAdapter;


    /**
     * Puts the column count into the argument bundle under the key column_count.
     */
    @SuppressWarnings("unused")
    public static ProgramMapsFragment newInstance(int columnCount) {
        ProgramMapsFragment fragment = new ProgramMapsFragment();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }


    // Fragment -------------------------------------------------------------------------------------------------------------
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the active trainer from the shared settings singleton once, at creation.
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the list is wired up in onActivityCreated, once getView()
        // returns this view.
        return inflater.inflate(R.layout.fragment_programmaps, container, false);
    }

    // LifeCycle -------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so initializeRecyclerView can find the RecyclerView in the
        // inflated view.
        initializeRecyclerView(savedInstanceState);
    }

    // Init -------------------------------------------------------------------------------------------------------------
    private void initializeRecyclerView(Bundle savedInstanceState) {
        // Fill the list with available items
        List<IFlexible> mItems = getDatabaseListFolder();

        // Initialize adapter
        FlexibleAdapter.useTag("ProgramMapsFragment");
        mAdapter = new ProgramFavoriteAdapter(mItems, getActivity(),true);
        // Headers are displayed and expandable items opened at start, so folder contents are
        // visible without tapping.
        mAdapter.setDisplayHeadersAtStartUp(true).expandItemsAtStartUp();

        // Inflate the RecyclerView and setup additional layout manager
        View rootView = getView();
        if (rootView != null) {
            // mRecyclerView is a base-class field; when getView() returns null none of the adapter
            // wiring below happens.
            mRecyclerView = rootView.findViewById(R.id.recyclerView);

            // Large landscape tablets get a staggered grid from the base class; every other screen
            // gets a single-column list.
            if (Utils.isLargeTabletAndLandscape(rootView.getContext())) {
                mRecyclerView.setLayoutManager(createNewStaggeredGridLayoutManager());
            } else {
                mRecyclerView.setLayoutManager(createNewLinearLayoutManager());
            }

            // Set the adapter
            mRecyclerView.setAdapter(mAdapter);

            // Fix properties
            mRecyclerView.setHasFixedSize(true);            // Size of RV will not change

            // Add item animator for Adding, Removing, Moving animations
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // Experimental properties
            mAdapter.setLongPressDragEnabled(false)         // Long press to drag items
                    .setHandleDragEnabled(false)            // Drag by handle
                    .setSwipeEnabled(false);                // Swiping items

            // Add sticky headers
            mAdapter.setStickyHeaders(true);

            // Additional triggers and animations
            mAdapter.addListener(this);
        }

        // Notify the listener about the fragment change
        mListener.onFragmentChange(null, mRecyclerView, 0);
    }

    /**
     * Turns each track row of one folder into a ProgramMapsItem with distance, elevation values,
     * formatted import date and favorite flag. With showFavorite only favorites are kept and they
     * are moved to the pseudo folder -2; otherwise every row is kept. A null cursor yields an
     * empty list, and the result is ordered by sortList.
     */
    public List<IFlexible> getDatabaseListItems(long folderID, boolean showFavorite) {
        Database_Allgemein_Program program_dba = new Database_Allgemein_Program(context);
        Database_Allgemein_Track track_dba = new Database_Allgemein_Track(context);

        // List Tracks
        Cursor cursor = track_dba.getList_TrackCursor(folderID, showFavorite);
        List<IFlexible> listProgram = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // cursor to list
                do {
                    // The _uid column becomes both the item's program id and part of its adapter
                    // id.
                    long uidTrack = cursor.getLong(cursor.getColumnIndex("_uid"));

                    String name = cursor.getString(cursor.getColumnIndex("track_name"));
                    String notice = cursor.getString(cursor.getColumnIndex("track_notice"));

                    int distance = cursor.getInt(cursor.getColumnIndex("track_distance"));
                    // The elevation columns map as follows: track_max_elevation feeds the increase
                    // value and track_min_elevation the decrease value.
                    int increase = cursor.getInt(cursor.getColumnIndex("track_max_elevation"));
                    int base = cursor.getInt(cursor.getColumnIndex("track_base_elevation"));
                    int decrease = cursor.getInt(cursor.getColumnIndex("track_min_elevation"));

                    LocalDate datum = null;
                    try {
                        // The stored value is read as epoch milliseconds and reduced to a
                        // LocalDate in the default time zone; any failure is logged and leaves the
                        // date unset.
                        Date utcDate = new Date();
                        utcDate.setTime(cursor.getLong(cursor.getColumnIndex("track_import_datetime_utc")));
                        datum = LocalDate.fromDateFields(utcDate);
                    } catch (Exception ex) {
                        MyLog.error(ex.getMessage());
                    }

                    long folderID2 = cursor.getLong(cursor.getColumnIndex("track_folder_id"));

                    // The id ends with the showFavorite flag, so a favorite shown both under the
                    // favorites header and in its own folder gets two distinct ids, e.g.
                    // Maps_7_true and Maps_7_false.
                    ProgramMapsItem item = new ProgramMapsItem("Maps_" + uidTrack + "_" + showFavorite, name, uidTrack);
                    item.setNotice(notice);
                    item.setmDistanceInMeter(distance);
                    item.setmIncrease(increase);
                    item.setmBase(base);
                    item.setmDecrease(decrease);

                    // datum
                    DateTimeFormatter fmt = DateTimeFormat.mediumDate(); // "06.06.2020"
                    // mediumDate follows the default locale, so the shown date pattern changes
                    // with the device language.
                    if (datum != null) {
                        item.setmDate(datum.toString(fmt));
                    }

                    item.setFolderId(folderID2);

                    // favorite
                    boolean favorite = program_dba.getProgramFavorite(ProgramFavourite.ProgramMAPS, uidTrack);
                    item.setFavorite(favorite);
                    // -2 matches the folder id of the Favorite_0 header built in
                    // getDatabaseListFolder.
                    if (favorite && showFavorite) {
                        // Favorite ist wie ein Folder
                        item.setFolderId(-2);
                    }

                    // Can it display
                    if (showFavorite) {
                        if (item.isFavorite()) {
                            listProgram.add(item);
                        }
                    } else {
                        listProgram.add(item);
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed once all rows are read, before the track helper's database is
            // closed.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        track_dba.closeDatabase();

        // Sortieren
        sortList(listProgram);

        return listProgram;
    }

    /**
     * Builds the top-level adapter list in a fixed order. The favorites header comes first, and
     * only when at least one favorite exists. Next comes one header for every folder, even an
     * empty one, then the tracks returned for folder -1 as plain rows. Each header owns its tracks
     * as sub items, cast from the IFlexible lists.
     */
    public List<IFlexible> getDatabaseListFolder() {
        Database_Allgemein_Track track_dba = new Database_Allgemein_Track(context);

        // list all folders from the database
        List<ProgramMapsItemFolder> list = track_dba.getList_OnlyTrackFolders();
        List<IFlexible> programs = new ArrayList<>();

        // Favorites
        List<IFlexible> list1 = getDatabaseListItems(-1, true);
        // Favorites are queried with folder -1 and showFavorite true; the header is left out when
        // that returns nothing.
        if (!list1.isEmpty()) {
            ProgramMapsFolder header = new ProgramMapsFolder("Favorite_0", -2);
            header.setTitle(getString(R.string.universaltext_favorite));
            // Only the favorites header is marked expanded explicitly here.
            header.setExpanded(true);
            for (IFlexible item : list1) {
                header.addSubItem((ProgramMapsItem) item);
            }
            programs.add(header);
        }

        for (ProgramMapsItemFolder folder : list) {
            // Header ids carry a prefix, e.g. folder 12 becomes Folder_12, which keeps them apart
            // from track ids and from Favorite_0.
            String id = "Folder_" + folder.getFolderID();
            long uidFolder = folder.getFolderID();
            ProgramMapsFolder header = new ProgramMapsFolder(id, uidFolder);
            header.setTitle(folder.getName());

            // list all programs from the folder from the database
            List<IFlexible> list2 = getDatabaseListItems(folder.getFolderID(), false);
            for (IFlexible item : list2) {
                header.addSubItem((ProgramMapsItem) item);
            }
            programs.add(header);
        }

        // Items that are not in a folder
        List<IFlexible> list3 = getDatabaseListItems(-1, false);
        // These tracks are added without a header, so they appear after all folders.
        programs.addAll(list3);

        return programs;
    }


    // Aktion -------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onItemClick(View view, int position) {
        MyLog.info("");

        // The position indexes the adapter's current items, which include headers, so mItem may be
        // a folder or a track.
        IFlexible mItem = mAdapter.getItem(position);

        if (mListener != null) {
            // Any item, header or track, is passed to the listener with action 0, and the listener
            // decides what happens.
            mListener.onClick(mItem, 0);
        }


        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        MyLog.info("");

        IFlexible mItem = mAdapter.getItem(position);
        // Tracks and folders get different option dialogs; any other item type is ignored.
        if (mItem instanceof ProgramMapsItem) {
            showDialogItem(mItem);
        }
        if (mItem instanceof ProgramMapsFolder) {
            showDialogFolder(mItem);
        }

    }

    /**
     * Offers edit and delete for a folder header, passing the header's folder id and title to
     * showEditFolder or showDeleteFolder.
     */
    private void showDialogFolder(IFlexible item) {
        MyLog.info("");

        ProgramMapsFolder folderItem = (ProgramMapsFolder) item;
        MyLog.info("" + "Select: " + folderItem.getTitle() + " " + folderItem.getId());

        CharSequence[] items = {
                getString(R.string.universaltext_edit),
                getString(R.string.universaltext_loeschen)
        };
        FragmentActivity context = getActivity();

        // Without an attached activity no dialog is built: it logs, tries a toast, only logs any
        // exception from that toast, and stops.
        if (context == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            return;
        }

        // Both values are captured before the dialog opens, so the click handler uses them even if
        // the list is rebuilt meanwhile.
        long uid = folderItem.getFolderID();
        String title = folderItem.getTitle();

        MyLog.info("UID: " + uid + " title:" + title);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setItems(items, (dialog1, item1) -> {
            MyLog.info("item: " + item1);

            switch (item1) {
                case 0: {
                    showEditFolder(title, uid);
                }
                break;
                case 1: {
                    showDeleteFolder(uid);
                }
                break;
            }
        });
        dialog.show();
    }

    /**
     * Offers move, delete, export and edit for one track, all keyed by the track's program id.
     */
    private void showDialogItem(IFlexible item) {
        MyLog.info("");

        ProgramMapsItem programItem = (ProgramMapsItem) item;
        MyLog.info("" + "Select: " + programItem.getTitle() + " " + programItem.getProgramID());

        CharSequence[] items = {
                getString(R.string.universaltext_move_to),
                getString(R.string.universaltext_loeschen),
                getString(R.string.universaltext_export),
                getString(R.string.universaltext_edit)};
        FragmentActivity context = getActivity();

        if (context == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            return;
        }

        long uid = programItem.getProgramID();
        MyLog.info("UID: " + uid);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        // Option indexes follow the items array: 0 move, 1 delete, 2 export, 3 edit.
        dialog.setItems(items, (dialog1, item1) -> {
            MyLog.info("item: " + item1);

            switch (item1) {
                case 0: {
                    showMoveToFolder(uid);
                }
                break;
                case 1: {
                    showDeleteProgram(uid);
                }
                break;
                case 2: {
                    export(uid);
                }
                break;
                case 3: {
                    // the route editor opens with the points of this route
                    Database_Allgemein_Track track_dba = new Database_Allgemein_Track(context);
                    // Loads the full TrackParameter by uid and passes it to MapsEditorActivity
                    // under the extra intent_trackparameter.
                    startActivity(new Intent(context, MapsEditorActivity.class).putExtra("intent_trackparameter", track_dba.getUIDData_Track(uid)));
                }
                break;
            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick a target folder for a track and then writes the new folder id and reloads
     * the list. It lists every named folder except the track's current one, plus a <Root> entry
     * when the track sits in one of those folders.
     */
    private void showMoveToFolder(long uidtrack) {
        FragmentActivity context = getActivity();

        if (context == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        Database_Allgemein_Track track_dba = new Database_Allgemein_Track(context);

        TrackParameter track = track_dba.getUIDData_Track(uidtrack);

        // Holds the folder choices in dialog order, so a dialog index maps back to a folder id.
        List<FolderList> alleTracks = new ArrayList<>();

        // List all folders
        boolean atRoot = false;
        List<ProgramMapsItemFolder> trackFolder = track_dba.getList_OnlyTrackFolders();

        for (ProgramMapsItemFolder folder : trackFolder) {
            // Folders without a name are skipped entirely and so can never set atRoot.
            if (folder.getName() != null) {
                FolderList raceTrack = new FolderList();
                raceTrack.folderID = folder.getFolderID();
                raceTrack.name = folder.getName();

                // Finding the track's own folder means the track is not at the top level, which
                // makes root a valid target.
                if (folder.getFolderID() != track.getFolderID()) {
                    alleTracks.add(raceTrack);
                } else {
                    // folder from track
                    atRoot = true;
                }
            }
        }

        List<String> list = new ArrayList<>();
        for (FolderList item : alleTracks) {
            list.add(item.name);
        }

        // Track is in a folder, so it can be moved to root
        if (atRoot) {
            // Inserting at 0 shifts every folder entry down by one; the click handler undoes this
            // offset.
            list.add(0, "<Root>");
        }

        // Item is null?
        CharSequence[] items_Typ = null;
        // With no choices at all, e.g. a top-level track and no named folders, no dialog is shown.
        if (!list.isEmpty()) {
            items_Typ = list.toArray(new CharSequence[list.size()]);
        }
        if (items_Typ == null) {
            MyLog.info("items_Typ == null");
            return;
        }

        if (this.context == null) {
            MyLog.error("context == null");
            return;
        }

        MaterialAlertDialogBuilder dialogType = new MaterialAlertDialogBuilder(this.context);
        dialogType.setTitle(R.string.universaltext_move_to_title);

        boolean finalAtRoot = atRoot;
        dialogType.setItems(items_Typ, (dialog, which) -> {
            // Maps the dialog index back into alleTracks. With <Root> present, which 0 means root
            // and which 2 gives pos 1, the second folder. Without it the two steps cancel, so
            // which 0 gives pos 0.
            int pos = which - 1;
            if (!finalAtRoot) {
                pos++;
            }

            // to Root?
            long uidFolder;
            if (finalAtRoot && which <= 0) {
                // -1 is the same folder id that getDatabaseListFolder queries for top-level
                // tracks.
                uidFolder = -1;
                MyLog.info("Program UID: " + uidtrack + " move to root");
            } else {
                String folderName = alleTracks.get(pos).name;
                uidFolder = alleTracks.get(pos).folderID;
                MyLog.info("Program UID: " + uidtrack + " move To FolderID: " + uidFolder + " name: " + folderName);
            }
            // Reuses the track helper created when the dialog was built.
            track_dba.updateTrackFolderID(uidtrack, uidFolder);

            // Liste nu.Anzeigen
            performFabAction();
        });
        dialogType.show();
    }

    /**
     * Runs the track export and reports through callbacks. Success shows a toast with the track
     * title and the save location, failure shows the error text, and progress notices go to the
     * listener.
     */
    private void export(long uid) {
        new ExportProgramTrack(context).executeTrackExport(uid, new ExportProgramTrack.OnProgramMapsExport() {
            @Override
            public void onFinish(String title) {
                String app_link = getString(R.string.app_name);
                // On Android 11 (API level 30) and later the message names the export directory
                // path instead of the app name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    app_link = FilePermissionAndroid11.getDirectoryPath(getContext());
                }

                String txt = String.format(Locale.getDefault(),
                        getString(R.string.event_activity_export_dialog_message),
                        app_link);

                showToast(getActivity(),
                        title + "\n" +
                                txt);
            }

            @Override
            public void onError(String errorMassege) {
                showToast(getActivity(), errorMassege);
            }

            @Override
            public void onShowProgressBar(String notice) {
                if (mListener != null) {
                    mListener.onShowProgressbar(notice);
                }
            }
        });
    }

    /**
     * Asks for confirmation; only the Yes button deletes, while No just closes the dialog.
     */
    private void showDeleteProgram(long uid) {
        MyLog.info("UID: " + uid);
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(fragmentActivity);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(getString(R.string.programlist_fragment_deletedialog_program_title));
        alertDialog.setMessage(getString(R.string.programlist_fragment_deletedialog_program_message));

        //Button Ja
        alertDialog.setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> performDeleteProgram(uid));

        //Button Nein
        alertDialog.setNegativeButton(getString(R.string.universaltext_nein), null);
        alertDialog.show();
    }

    /**
     * Shared by rename and create: uid -1 inserts a new folder and any other uid renames that
     * folder. An empty title on save becomes the folder label followed by the current time in
     * yyyy-MM-dd HH:mm form.
     */
    private void showEditFolder(String title, long uid) {
        MyLog.info("");
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }
        Database_Allgemein_Track track_dba = new Database_Allgemein_Track(fragmentActivity);

        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_message_folder, null);

        EditText etTitle = view.findViewById(R.id.etTitle);
        // Prefills the field; an empty title gets the same timestamp default that is used on save.
        etTitle.setText(title.equals("") ? String.format(getString(R.string.universaltext_folder) + " %s", DateTime.now().toString("yyyy-MM-dd HH:mm")) : title);

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
        alertDialog.setView(view);
        AlertDialog dialog = alertDialog.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.universaltext_ok),
                (dialog1, which) -> {
                    // The field is looked up again through the dialog; if it is not found the
                    // click saves nothing.
                    EditText eTitle = dialog.findViewById(R.id.etTitle);

                    if (eTitle == null) {
                        return;
                    }
                    String conference_name = eTitle.getText().toString();

                    if (conference_name.equals("")) {
                        conference_name = String.format(getString(R.string.universaltext_folder) + " %s", DateTime.now().toString("yyyy-MM-dd HH:mm"));
                    }

                    if (uid != -1) {
                        MyLog.info("uid: " + uid + " Title: " + conference_name);
                        track_dba.updateTrackFolderName(uid, conference_name);
                    } else {
                        // Neuer Folder
                        MyLog.info("Title: " + conference_name);
                        track_dba.insertTrackFolder(conference_name);
                    }
                    // Reloads after both insert and rename.
                    performFabAction();
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), (dialog1, which) -> dialog1.cancel());
        dialog.show();
    }

    /**
     * Confirmation for deleting a folder; performDeleteFolder runs only on Yes.
     */
    private void showDeleteFolder(long uid) {
        MyLog.info("UID: " + uid);
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(fragmentActivity);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(R.string.programlist_fragment_deletedialog_folder_title);
        alertDialog.setMessage(R.string.programlist_fragment_deletedialog_foldeer_message);

        //Button Ja
        alertDialog.setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> performDeleteFolder(uid));

        //Button Nein
        alertDialog.setNegativeButton(getString(R.string.universaltext_nein), null);
        alertDialog.show();
    }

    /**
     * Deletes the track row by uid, then rebuilds the list so the track disappears from every
     * header it was listed under.
     */
    private void performDeleteProgram(final long uid) {
        MyLog.info("delete UID: " + uid);
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }


        Database_Allgemein_Track conference_dba = new Database_Allgemein_Track(fragmentActivity);
        conference_dba.delete_Track(uid);

        performFabAction();
    }

    private void performDeleteFolder(final long uid) {
        MyLog.info("delete UID: " + uid);
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }


        Database_Allgemein_Track extProgramFolder_dba = new Database_Allgemein_Track(fragmentActivity);
        // A result of 0 is treated as nothing deleted and shown as an error toast; the list is
        // reloaded either way.
        if (extProgramFolder_dba.delete_TrackFolder(uid) == 0) {
            MyLog.error("delete_ExtProgramFolder error");

            showToast(fragmentActivity, R.string.universaltext_error_ups);
        }
        performFabAction();
    }


    @Override
    public void performFabAction() {
        MyLog.info("");
        List<IFlexible> list = getDatabaseListFolder();
        mAdapter.updateDataSet(list);
    }

    @Override
    public void onFavoriteClickChange(int pos) {
        MyLog.info("pos: " + pos);

        // Works on a copy of the current items; with no items nothing changes.
        List<IFlexible> copy = new ArrayList<>(mAdapter.getCurrentItems());
        if (copy.isEmpty()) {
            return;
        }

        ProgramMapsItem item = (ProgramMapsItem) copy.get(pos);
        item.setFavorite(!item.isFavorite());
        MyLog.info(item.toString());

        Database_Allgemein_Program program_dba = new Database_Allgemein_Program(context);

        // to Database
        program_dba.setProgramFavorite(ProgramFavourite.ProgramMAPS, item.getProgramID(), item.isFavorite());
        performFabAction();
    }

    // Sort -------------------------------------------------------------------------------------------------------------
    private void sortList(List<IFlexible> races) {
        // Sorts twice: first by program id ascending, then by favorite with favorites first.
        // Collections.sort is stable, so the id order survives within each group. For example, ids
        // 5 (favorite), 2, 9 (favorite), 1 become 1, 2, 5, 9 and then 5, 9, 1, 2.
        if (races == null || races.isEmpty()) {
            MyLog.info("List is empty");
            return;
        }

        MyLog.info("Original: " + races);

        // Program ID
        Collections.sort(races, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                ProgramMapsItem item1 = (ProgramMapsItem) obj1;
                ProgramMapsItem item2 = (ProgramMapsItem) obj2;

                // Berechnet den Wert für s1 und s2 nach deinem Sortierkriterien
                Long s1 = item1.getProgramID();
                Long s2 = item2.getProgramID();

                // Long.compareTo gives ascending ids without the overflow risk of subtracting
                // them.
                return (s1).compareTo(s2);

            }
        });

        MyLog.info("Sort ProgramNR: " + races);

        Collections.sort(races, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                ProgramMapsItem item1 = (ProgramMapsItem) obj1;
                ProgramMapsItem item2 = (ProgramMapsItem) obj2;

                // Berechnet den Wert für s1 und s2 nach deinem Sortierkriterien
                Boolean s1 = item1.isFavorite();
                Boolean s2 = item2.isFavorite();

                // The arguments are reversed so that true sorts before false.
                return (s2).compareTo(s1);
            }
        });
        MyLog.info("Sort Favorie: " + races);
    }


    /**
     * Pairs a folder id with its name for the move dialog, kept in the same order as the shown
     * choices.
     */
    private static class FolderList {
        long folderID;
        String name;
    }
}
