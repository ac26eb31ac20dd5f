/*
 * Shows the user's FTP training programs as an expandable tree in a RecyclerView and lets the user
 * organise that tree. The tree comes from one of two sources, chosen once from the fragment
 * arguments: a fixed database with read-only folders, or the local database with plans, folders
 * and loose programs. getDatabaseListPlan builds the whole tree, and the two item loaders fill it
 * with ProgramFTPItem rows sorted by sortList. Long-click menus, FAB buttons and favourite toggles
 * write to the database and then call updateProgramList. That call rebuilds the full tree and
 * passes it to the adapter, so the screen always reflects the database rather than patching single
 * rows.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramItemCallback;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramPlan;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_FTP;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Serves as the adapter's click, long-click and favourite callback. It relies on mListener and
 * mRecyclerView from AbstractFragment, so onActivityCreated must run before any click or reload.
 */
public class ProgramFTPFragment extends AbstractFragment implements FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener, ProgramItemCallback {

    // Variablen
    private Hometrainer hometrainer;
    /**
     * The active user, cached in onCreate and handed to every ProgramFTPItem the loaders
     * construct.
     */
    private User user;
    /**
     * Stored in onAttach, which the fragment lifecycle runs before onCreate, so Firebase and the
     * database helpers can use it from onCreate onwards.
     */
    private Context context;

    // Fab
    private ProgramFavoriteAdapter mAdapter;
    /**
     * The FAB menu, held so each button's handler can close it after acting and so initializeFab
     * can hide it in fixed mode.
     */
    private FloatingActionMenu mFab;

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    // Argument -> column-count
    private static final String ARG_COLUMN_COUNT = "column_count";

    // Argument -> fixedDatenbank
    private static final String ARG_FIXED_DATABASE = "ARG_FIXED_DATABASE";
    /**
     * Chosen once in onCreate and never changed. It decides the data source for every reload,
     * whether the FAB menu shows, and whether long-click menus are offered.
     */
    private boolean fixedDatabase = false; // true = nur aus pivate Assets database, false -> local

    public ProgramFTPFragment() {
    }

    /**
     * Puts both values into the argument Bundle rather than fields, so they survive when the
     * system recreates the fragment. Only the fixed flag is read back in onCreate.
     */
    public static ProgramFTPFragment newInstance(int columnCount, boolean fixed) {
        ProgramFTPFragment fragment = new ProgramFTPFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_FIXED_DATABASE, fixed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so that onCreate and the loaders have a Context even before getActivity is
        // convenient to call.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to false, which means the local database, when the key is missing or no
            // arguments were set.
            fixedDatabase = getArguments().getBoolean(ARG_FIXED_DATABASE, false);
        }
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);

        // Reads the active settings singleton once. A change of active user after this point is
        // not seen until the fragment is recreated.
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        user = AktivSettings.getInstance().getAktivUser();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_programftp, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView is non-null here; both initializers below depend on
        // that.
        super.onActivityCreated(savedInstanceState);

        // Initializing components
        initializeFab();
        // Must follow initializeFab only by convention. It builds the data tree synchronously from
        // the database before the adapter exists.
        initializeRecyclerView(savedInstanceState);
    }

    // FAB ///////////////////////////////////////////
    protected void initializeFab() {
        // Initializing FAB
        View mMainView = getView();
        // Guards against calls made before the layout exists. Without the view none of the FAB
        // buttons can be found.
        if (mMainView == null) {
            MyLog.error("view == null");
            return;
        }
        // In fixed mode the menu is hidden, but the button listeners below are still wired up.
        mFab = mMainView.findViewById(R.id.fab);

        // Fab Sichtbar
        if (fixedDatabase) {
            // GONE rather than INVISIBLE, so the read-only fixed list offers no way to add or
            // import anything.
            mFab.setVisibility(FloatingActionButton.GONE); // außblenden
        } else {
            mFab.setVisibility(FloatingActionButton.VISIBLE); // dauersichtbar
        }

        // Fab Import
        FloatingActionButton mFabButton_Import = mMainView.findViewById(R.id.fragment_programlist_ftp_fab_button_import);
        mFabButton_Import.setOnClickListener(clicked -> {
            MyLog.info("fab_import");
            // Import is not handled here. Code 1 is handed to the hosting listener, which decides
            // what importing means.
            if (mListener != null) mListener.onPerformFragmentFabClick(1);
            // Passing false closes the menu without its collapse animation, so a following dialog
            // is not drawn over an animating menu.
            mFab.close(false);
        });

        // Fab add_folder
        FloatingActionButton mFabButton_Add_Folder = mMainView.findViewById(R.id.fragment_programlist_ftp_fab_button_add_folder);
        mFabButton_Add_Folder.setOnClickListener(clicked -> {
            MyLog.info("fab_add_folder");
            // An empty title with uid -1 tells showEditFolder to insert a new folder with a
            // timestamped default name instead of renaming one.
            showEditFolder("", -1L);
            mFab.close(false);
        });

        // Fab add_plan
        FloatingActionButton mFabButton_Add_Plan = mMainView.findViewById(R.id.fragment_programlist_ftp_fab_button_add_plan);
        mFabButton_Add_Plan.setOnClickListener(clicked -> {
            MyLog.info("fab_add_plan");
            // Same convention as folders: uid -1 means insert a new plan rather than rename an
            // existing one.
            showEditPlan("", -1L);
            mFab.close(false);
        });

        // Fab extern_editor
        FloatingActionButton mFabButton_Extern_Editor = mMainView.findViewById(R.id.fragment_programlist_ftp_fab_button_extern_editor);
        mFabButton_Extern_Editor.setOnClickListener(clicked -> {
            MyLog.info("fab_extern_editor");
            showExternEditor();
            mFab.close(false);
        });

        // Fab extern_quelle
        FloatingActionButton mFabButton_Extern_Quelle = mMainView.findViewById(R.id.fragment_programlist_ftp_fab_button_extern_quelle);
        mFabButton_Extern_Quelle.setOnClickListener(clicked -> {
            MyLog.info("fab_extern_quelle");
            showExternDatenbank();
            mFab.close(false);
        });

        // Fades and scales the menu to full size over 100 ms after a 300 ms delay. In fixed mode
        // it animates a view that is already GONE, which has no visible effect.
        ViewCompat.animate(mFab)
                .scaleX(1.F)
                .scaleY(1.F)
                .alpha(1.f)
                .setDuration(100)
                .setStartDelay(300)
                .start();
    }

    // RecyclerView ////////////////////////////////////
    private void initializeRecyclerView(Bundle savedInstanceState) {
        // Database
        List<IFlexible> mDBList = getDatabaseListPlan();

        // Recycler View mit Adapter verbinden
        FlexibleAdapter.useTag("ProgramFTPFragment");//optional , prevent multi-selection from two different Adapters
        // The tree is built before the adapter so the adapter starts with its complete data set.
        // The third argument is passed through to ProgramFavoriteAdapter as is.
        mAdapter = new ProgramFavoriteAdapter(mDBList, getActivity(), true);
        // Headers are shown and expandable items opened when the adapter is attached, so the
        // favourites folder marked expanded appears open at start.
        mAdapter.setDisplayHeadersAtStartUp(true).expandItemsAtStartUp();

        // Recycler View Configure
        View mMainView = getView();
        // When the view is missing, the adapter exists but is never attached, and mListener is
        // still called below with whatever mRecyclerView holds.
        if (mMainView != null) {
            mRecyclerView = mMainView.findViewById(R.id.recyclerView);

            // Layout Manager
            if (Utils.isLargeTabletAndLandscape(mMainView.getContext())) {
                // A staggered grid is used only on large tablets in landscape; every other device
                // gets a single-column linear list.
                mRecyclerView.setLayoutManager(createNewStaggeredGridLayoutManager());
            } else {
                mRecyclerView.setLayoutManager(createNewLinearLayoutManager());
            }

            // Adapter mit View verbinden
            mRecyclerView.setAdapter(mAdapter);

            //Set to true if you have all items with the same width and height in RecyclerView, for better performance
            mRecyclerView.setHasFixedSize(true); // Scrolling

            // Decorations and Animations
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            /// EXTENSIONS ///////////////////////////////////////////
            // Experimental properties
            mAdapter.setStickyHeaders(true);

            // IMPORTANT! set the listeners after the adapter has been assigned
            mAdapter.addListener(this);
        }

        // Listener -> Header mit View verbinden
        mListener.onFragmentChange(null, mRecyclerView, 0);
    }

    /**
     * Loads programs from the fixed database for one folder, or only favourites, and turns each
     * row into a ProgramFTPItem. Returns null when the cursor is null, and an empty list when the
     * cursor has no rows. The list returned is sorted by sortList.
     */
    public List<IFlexible> getDatabaseFixedListItems(long planID, long folderID, boolean favoriteOnly) {
        List<IFlexible> programmFolderList = null;

        Database_Allgemein_Program mDatabase_allgemein_program = new Database_Allgemein_Program(context);
        Database_Fixed mDatabaseFixed = new Database_Fixed(context);
        Cursor cursor;

        // Opens a cursor on the fixed database filtered by folder and favourite flag. The
        // filtering itself happens inside Database_Fixed.
        cursor = mDatabaseFixed.get_ProgramFTP(folderID, favoriteOnly);
        if (cursor != null) {
            programmFolderList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // The ID column is read as text and parsed as a float before truncating to
                    // int, so a stored value of "12.0" becomes 12. A non-numeric value would throw
                    // here and end the loop.
                    int           ftp_programID     = Float.valueOf(cursor.getString(cursor.getColumnIndex("program_ftp_id"))).intValue(); // Umwandeln
                    long          ftp_folderID_long = cursor.getLong(cursor.getColumnIndex("program_ftp_folder_id"));
                    // The type column is parsed the same way, via float then int, before
                    // ProgramTyp.fromId maps it.
                    ProgramTyp    typ               = ProgramTyp.fromId(Float.valueOf(cursor.getString(cursor.getColumnIndex("program_ftp_typ"))).intValue());
                    String        ftp_name          = cursor.getString(cursor.getColumnIndex("program_ftp_name"));
                    String        fpt_notice        = cursor.getString(cursor.getColumnIndex("program_ftp_info"));
                    String        fpt_tags_string   = cursor.getString(cursor.getColumnIndex("program_ftp_tags"));
                    ArrayList<String> fpt_tags_strings;
                    // Empty text, SQL null and the literal string "null" all mean there are no
                    // tags. Otherwise "a,b" becomes the list [a, b], with no trimming of spaces.
                    if (fpt_tags_string == null || fpt_tags_string.isEmpty() || fpt_tags_string.equals("null")) {
                        fpt_tags_strings = null;
                    } else {
                        fpt_tags_strings = new ArrayList<>(Arrays.asList(fpt_tags_string.split(",")));
                    }
                    String   ftp_data  = cursor.getString(cursor.getColumnIndex("program_ftp_data"));

                    Program program = null;
                    ArrayList<ProgramExtProgramItem> ext_list = null;
                    String ftp_autor = "";
                    // Only FTP and FTP_OWN rows carry XML in the data column. Rows of any other
                    // type keep a null program, an empty author and no external items.
                    if (typ == ProgramTyp.FTP || typ == ProgramTyp.FTP_OWN) { // Hole Extrainingsdaten -> als xml gespeichert
                        try { // Programmdaten -> als XML
                            // Information aus XML holen
                            program = ProgramFTPHelper.getProgramFTPItemsFromXML(ftp_data, ProgramTyp.FTP);
                            if (program != null) {
                                // Externe Programme
                                if (program.getProgramExtItems() != null) {
                                    ext_list = program.getProgramExtItems();
                                }
                                ftp_autor = program.getAuthor();
                            }
                        } catch (Exception e) {
                            // The row survives a broken XML payload with empty author and null
                            // external items, so one bad record does not hide the rest of the
                            // list.
                            MyLog.info(e.getMessage());
                        }
                    }

                    // Zusatzinformation einsetzen
                    if ((fpt_notice == null || fpt_notice.equals("null")) && program != null) {
                        // Falls back to the notice embedded in the XML only when the notice column
                        // is empty or holds the text "null", and only if the XML parsed.
                        if (program.getNotice() != null) {
                            fpt_notice = program.getNotice();
                        }
                    }

                    ProgramFTPItem mItem;
                    // The favoriteOnly flag is part of the ID, e.g. "FTP_12_true" versus
                    // "FTP_12_false". This lets the same program appear both under the favourites
                    // folder and in its real folder without an ID clash in the adapter. The true
                    // argument marks the item as coming from the fixed database.
                    mItem = new ProgramFTPItem(
                            "FTP_" + ftp_programID + "_" + favoriteOnly, // id -> favoris hat andere ID
                            true,
                            ftp_name,
                            (long) ftp_programID,
                            user);
                    mItem.setNotice(fpt_notice);
                    mItem.setAuthor(ftp_autor);
                    mItem.setTyp(typ);
                    mItem.setPlanId(planID);
                    mItem.setFolderId(ftp_folderID_long);
                    mItem.setProgramTags(fpt_tags_strings);
                    mItem.setProgramExtItems(ext_list);

                    // Settings
                    boolean favorite = mDatabase_allgemein_program.getProgramFavorite(ProgramFavourite.ProgramFTP,
                            (long) ftp_programID);
                    mItem.setFavorite(favorite); // Favorite initialisieren
                    if (favorite && favoriteOnly) {   // im Moment Favoriten Programme
                        // Forces folder ID -2, the same ID given to the virtual favourites folder
                        // in getDatabaseListPlan, so the header does not show the program's real
                        // folder number.
                        long uid = -2;
                        mItem.setFolderId(uid); // damit im Header nicht die original Nummer angezeigt wird
                    }

                    // Einfügen
                    if (favoriteOnly) {
                        // Favourite state comes from the general program database, not the cursor.
                        // In favourites mode a row is dropped here if that flag is false, even if
                        // the cursor returned it.
                        if (mItem.isFavorite()) {
                            programmFolderList.add(mItem);
                        }
                    } else {
                        programmFolderList.add(mItem);
                    }

                } while (cursor.moveToNext()); // Schleife
            }
            // The cursor is closed here only after the loop. If parsing throws before this point,
            // the cursor stays open.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Closes the fixed database after every call, so each loader call opens its own
        // connection.
        mDatabaseFixed.closeDatabase();

        // Sortieren
        sortList(programmFolderList);

        // Null only when the database returned no cursor. Callers that iterate or call isEmpty
        // depend on a non-null result.
        return programmFolderList;
    }

    /**
     * Loads programs from the local database for one folder, or only favourites, mirroring the
     * fixed loader. Differences: the row ID is read as a long, only FTP_OWN rows have their XML
     * parsed, and items are marked as not fixed.
     */
    public List<IFlexible> getDatabaseAllgemeinListItems(long planID, long folderID, boolean favoriteOnly) {
        List<IFlexible> programmFolderList = null;

        Database_Allgemein_Program mDatabase_allgemein_program = new Database_Allgemein_Program(context);
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(context);
        Cursor cursor;

        // The local helper applies the folder and favourite filter. Folder -1 is the same value
        // the move dialog writes for the root, so passing -1 here loads programs outside any
        // folder.
        cursor = mDatabase_allgemein_ftp.get_ProgramFTP(folderID, favoriteOnly);
        if (cursor != null) {
            programmFolderList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // The local table's _uid is used directly as the program ID. This is the value
                    // the move and delete actions later pass back to Database_Allgemein_FTP.
                    long          ftp_programID        = cursor.getLong(cursor.getColumnIndex("_uid"));
                    long          ftp_program_folderID = cursor.getLong(cursor.getColumnIndex("ftp_program_folder_id"));
                    ProgramTyp    typ                  = ProgramTyp.fromId(Float.valueOf(cursor.getString(cursor.getColumnIndex("ftp_program_typ"))).intValue());
                    String        ftp_name             = cursor.getString(cursor.getColumnIndex("ftp_program_name"));
                    String        fpt_notice           = cursor.getString(cursor.getColumnIndex("ftp_program_notice"));
                    String        fpt_tags_string      = cursor.getString(cursor.getColumnIndex("ftp_program_tags"));
                    ArrayList<String> fpt_tags_strings;
                    if (fpt_tags_string == null || fpt_tags_string.isEmpty() || fpt_tags_string.equals("null")) {
                        fpt_tags_strings = null;
                    } else {
                        fpt_tags_strings = new ArrayList<>(Arrays.asList(fpt_tags_string.split(",")));
                    }
                    String   ftp_data  = cursor.getString(cursor.getColumnIndex("ftp_program_data"));

                    Program program = null;
                    ArrayList<ProgramExtProgramItem> ext_list = null;
                    String ftp_autor = "";
                    // Only programs of type FTP_OWN carry parseable XML in the local table. Any
                    // other type is shown without author or external items.
                    if (typ == ProgramTyp.FTP_OWN) { // Hole Extrainingsdaten -> als xml gespeichert
                        try {
                            // Information aus XML holen
                            program = ProgramFTPHelper.getProgramFTPItemsFromXML(ftp_data, ProgramTyp.FTP_OWN);
                            if (program != null) {
                                // Externe Programme
                                if (program.getProgramExtItems() != null) {
                                    ext_list = program.getProgramExtItems();
                                }
                                ftp_autor = program.getAuthor();
                            }
                        } catch (Exception e) {
                            MyLog.info(e.getMessage());
                        }
                    }

                    // Zusatzinformation einsetzen
                    if ((fpt_notice == null || fpt_notice.equals("null")) && program != null) {
                        if (program.getNotice() != null) {
                            fpt_notice = program.getNotice();
                        }
                    }

                    ProgramFTPItem mItem;
                    // false marks the item as a local program. onFavoriteClickChange reads this
                    // flag back to choose ProgramFTPOWN when saving the favourite.
                    mItem = new ProgramFTPItem(
                            "FTP_" + ftp_programID + "_" + favoriteOnly, // id -> favoris hat andere ID
                            false,
                            ftp_name,
                            ftp_programID,
                            user);
                    mItem.setNotice(fpt_notice);
                    mItem.setAuthor(ftp_autor);
                    mItem.setTyp(typ);
                    mItem.setPlanId(planID);
                    mItem.setFolderId(ftp_program_folderID);
                    mItem.setProgramTags(fpt_tags_strings);
                    mItem.setProgramExtItems(ext_list);

                    // Settings
                    boolean favorite = mDatabase_allgemein_program.getProgramFavorite(ProgramFavourite.ProgramFTPOWN, ftp_programID);
                    mItem.setFavorite(favorite); // Favorite initialisieren
                    // As in the fixed loader, favourites are moved to the virtual folder -2 so
                    // they group under the favourites header.
                    if (favorite && favoriteOnly) {   // im Moment Favoriten Programme
                        long uid = -2;
                        mItem.setFolderId(uid); // damit im Header nicht die original Nummer angezeigt wird
                    }

                    // Einfügen
                    if (favoriteOnly) {
                        if (mItem.isFavorite()) {
                            programmFolderList.add(mItem);
                        }
                    } else {
                        programmFolderList.add(mItem);
                    }

                } while (cursor.moveToNext()); // Schleife
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        mDatabase_allgemein_ftp.closeDatabase();

        // Sortieren
        sortList(programmFolderList);

        return programmFolderList;
    }

    /////////////////////////
    public List<IFlexible> getDatabaseListPlan() {
        // Mögliche Daten Und auf die Liste Schreiben
        List<IFlexible> menuItems = new ArrayList<>();

        // nur Datenbank aus Assets
        if (fixedDatabase) {
            // In fixed mode the list always starts with an info row, then the favourites folder,
            // then one folder per fixed-database folder.
            menuItems.add(new ProgramFTPInfo("Info_1"));

            // Favorite
            List<IFlexible> mPlanDatabaseList = getDatabaseFixedListItems(-1, -1, true);
            // The favourites folder is added only when at least one favourite exists, so an empty
            // favourites header never appears.
            if (!mPlanDatabaseList.isEmpty()) { // Templates für Header
                // Folder ID -2 matches the folder ID the loaders assign to favourite items, so the
                // children and their header agree.
                ProgramFTPFolder mItem = new ProgramFTPFolder(
                        "Favorite_0",
                        -2); // virtueller Ordner
                mItem.setTitle(getString(R.string.universaltext_favorite));
                mItem.setExpanded(true); // am Anfang geöffnet
                for (IFlexible ff : mPlanDatabaseList) {
                    mItem.addSubItem((ProgramFTPItem) ff);
                }
                menuItems.add(mItem);
            }

            // Ordnerliste
            Database_Fixed mDatabase_fixed = new Database_Fixed(context);
            // The argument -1 is passed to the fixed database's folder query; fixed mode has no
            // plans, so every folder sits at the top level.
            List<ProgramFolder> mDatabaseFolderList = mDatabase_fixed.getList_OnlyFTPProgramFolders(-1);
            for (ProgramFolder pF : mDatabaseFolderList) {
                ProgramFTPFolder mItem = new ProgramFTPFolder(
                        "Folder_" + pF.getFolderID(),
                        pF.getFolderID());
                // Plan ID -1 marks the folder as belonging to no plan.
                mItem.setPlanID(-1); // kein Plan
                mItem.setTitle(pF.getName());

                // Each folder gets its own loader call with favoriteOnly false, so favourites also
                // appear in their real folder with the "_false" ID variant.
                mPlanDatabaseList = getDatabaseFixedListItems(-1, pF.getFolderID(), false);
                for (IFlexible pD : mPlanDatabaseList) {
                    mItem.addSubItem((ProgramFTPItem) pD);
                }
                menuItems.add(mItem);
            }
        } else { // lokale Datenbank
            // Local mode builds the tree in this order: favourites, plans with their folders,
            // folders without a plan, then programs without a folder.
            Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(context);

            // Planliste
            List<ProgramPlan> mDatabasePlanList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramPlans();

            // Favorite
            List<IFlexible> mPlanDatabaseList = getDatabaseAllgemeinListItems(-1, -1, true); // nur Favorite
            // Same rule as in fixed mode: the favourites header appears only when the favourites
            // list is non-empty.
            if (!mPlanDatabaseList.isEmpty()) { // Templates für Header
                ProgramFTPFolder mItem = new ProgramFTPFolder(
                        "Favorite_0",
                        -2); // virtueller Ordner
                mItem.setTitle(getString(R.string.universaltext_favorite));
                mItem.setExpanded(true); // am Anfang geöffnet
                for (IFlexible ff : mPlanDatabaseList) {
                    mItem.addSubItem((ProgramFTPItem) ff);
                }
                menuItems.add(mItem);
            }

            // Plan mit Ordnern füllen
            for (ProgramPlan pP : mDatabasePlanList) {
                // One expandable plan row per plan, with ID "Plan_" plus the plan ID, whose
                // children are the folder rows built by getDatabaseListFolder.
                ProgramFTPPlan mItem = new ProgramFTPPlan(
                        "Plan_" + pP.getPlanID(),
                        pP.getPlanID());
                mItem.setTitle(pP.getName());

                // Each folder inside a plan is itself expandable, so a plan row contains folder
                // rows that in turn contain program rows.
                List<ProgramFTPFolder> mDatabaseFolderList = getDatabaseListFolder(pP.getPlanID());
                for (ProgramFTPFolder pF : mDatabaseFolderList) {
                    mItem.addSubItem(pF);
                }
                menuItems.add(mItem);
            }

            // Ordner ohne Zuordnung auf die Liste
            menuItems.addAll(getDatabaseListFolder(-1));

            // Daten ohne Ordnerzuordnung
            mPlanDatabaseList = getDatabaseAllgemeinListItems(-1, -1, false);
            // Loose programs are appended as top-level rows after all folders. favoriteOnly is
            // false, so favourites among them also appear here.
            menuItems.addAll(mPlanDatabaseList);
        }

        return menuItems;
    }

    /**
     * Builds one folder row per local folder in the given plan, with -1 meaning folders outside
     * any plan, and fills each with its programs.
     */
    public List<ProgramFTPFolder> getDatabaseListFolder(long planID) {
        // Ordnerliste
        List<ProgramFTPFolder> mFTPFolderList = new ArrayList<>();

        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(context);
        // Every call opens a new helper and issues one folder query, plus one program query per
        // folder. A full reload therefore runs many small queries.
        List<ProgramFolder> mDatabaseFolderList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramFolders(planID);
        for (ProgramFolder pF : mDatabaseFolderList) {
            ProgramFTPFolder mItem = new ProgramFTPFolder(
                    "Folder_" + pF.getFolderID(),
                    pF.getFolderID());
            // The requested plan ID is stored on each folder row, so folders reached through a
            // plan remember that plan.
            mItem.setPlanID(planID);
            mItem.setTitle(pF.getName());

            // The plan ID is passed through so each program row records the plan its folder was
            // shown under.
            List<IFlexible> mPlanDatabaseList = getDatabaseAllgemeinListItems(planID, pF.getFolderID(), false);
            for (IFlexible pD : mPlanDatabaseList) {
                mItem.addSubItem((ProgramFTPItem) pD);
            }

            mFTPFolderList.add(mItem);
        }

        return mFTPFolderList;
    }

    // Item Click */////////////////////////////////////////
    @Override
    public boolean onItemClick(View view, int position) {
        MyLog.info("");
        // Looks up the tapped row by its adapter position, which may be a header, folder, plan or
        // program, and forwards it to the host with action 0.
        IFlexible mItem = mAdapter.getItem(position);
        if (mListener != null) mListener.onClick(mItem, 0);
        // Returning false tells FlexibleAdapter not to activate or select the row, so taps only
        // navigate through the host.
        return false;
    }

    // Item Long Click ///////////////////////////////////////
    @Override
    public void onItemLongClick(int position) {
        // Ausweahl festelegen
        if (fixedDatabase) {
            // Fixed-database content is read-only, so no edit, move or delete menu is offered.
            MyLog.info("fixedDatabase -> Cancel LongClick");
            return;
        }

        MyLog.info("");
        IFlexible mItem = mAdapter.getItem(position);

        // Picks the menu by row type. Each type appears once, so at most one of these branches
        // runs; rows of other types, such as the info row, get no menu.
        if (mItem instanceof ProgramFTPItem) {
            showDialogItem(mItem);
        }
        if (mItem instanceof ProgramFTPFolder) {
            showDialogFolder(mItem);
        }
        if (mItem instanceof ProgramFTPPlan) {
            showDialogPlan(mItem);
        }
    }

    /**
     * Offers edit and delete for a plan row. The chosen index maps onto menuList's order, so
     * reordering that array means changing the switch below.
     */
    private void showDialogPlan(IFlexible item) {
        MyLog.info("");

        // Kategorie ausgewählt
        ProgramFTPPlan mItem = (ProgramFTPPlan) item;

        MyLog.info("Select: " + mItem.getTitle() + " " + mItem.getId());
        // Index 0 is edit and index 1 is delete; the switch in the click handler relies on exactly
        // this order.
        final CharSequence[] menuList = {
                getString(R.string.universaltext_edit),
                getString(R.string.universaltext_loeschen)};

        // Without an activity there is nothing to attach a dialog to, so the menu is skipped after
        // trying to show a toast.
        Context mContext = getActivity();
        if (mContext == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            return;
        }

        long uid = mItem.getPlanID();
        String title = mItem.getTitle();
        MyLog.info("UID: " + uid + " title:" + title);

        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mContext);
        // The plan ID and title are captured before the dialog opens, so the handler uses the
        // values from the moment of the long-click.
        builder.setItems(menuList, (dialog, which) -> {
            MyLog.info("item: " + which);
            switch (which) {
                case 0: { // Edit
                    showEditPlan(title, uid);
                    break;
                }
                case 1: { // Löschen
                    showDeletePlan(uid);
                    break;
                }
                default: {
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Offers edit, move to plan, and delete for a folder row. The index order in menuList must
     * stay in step with the switch cases 0, 1 and 2.
     */
    private void showDialogFolder(IFlexible item) {
        MyLog.info("");

        // Kategorie ausgewählt
        ProgramFTPFolder mItem = (ProgramFTPFolder) item;

        MyLog.info("Select: " + mItem.getTitle() + " " + mItem.getId());
        // Index 0 is edit, 1 is move to a plan, 2 is delete.
        final CharSequence[] menuList = {
                getString(R.string.universaltext_edit),
                getString(R.string.universaltext_move_to),
                getString(R.string.universaltext_loeschen)};

        Context mContext = getActivity();
        if (mContext == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            return;
        }

        long uid = mItem.getFolderID();
        String title = mItem.getTitle();
        MyLog.info("UID: " + uid + " title:" + title);

        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mContext);
        // Edit reuses showEditFolder with the current title and real folder ID, so that path
        // renames rather than inserts.
        builder.setItems(menuList, (dialog, which) -> {
            MyLog.info("item: " + which);
            switch (which) {
                case 0: { // Edit
                    showEditFolder(title, uid);
                    break;
                }
                case 1: { // Move to
                    showMoveToPlan(uid);
                    break;
                }
                case 2: { // Löschen
                    showDeleteFolder(uid);
                    break;
                }
                default: {
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Offers move to folder and delete for a program row. Programs cannot be renamed from this
     * menu.
     */
    private void showDialogItem(IFlexible item) {
        MyLog.info("");

        // Kategorie ausgewählt
        ProgramFTPItem mItem = (ProgramFTPItem) item;

        MyLog.info("Select: " + mItem.getTitle() + " " + mItem.getProgramID());
        final CharSequence[] menuList = {
                getString(R.string.universaltext_move_to),
                getString(R.string.universaltext_loeschen)};

        Context mContext = getActivity();
        if (mContext == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            return;
        }

        // The program ID is the local _uid for local items. Long-click is blocked in fixed mode,
        // so fixed IDs never reach the move or delete code.
        long uid = mItem.getProgramID();
        MyLog.info("UID: " + uid);

        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mContext);
        // Index 0 is move and index 1 is delete, matching the order of menuList above.
        builder.setItems(menuList, (dialog, which) -> {
            MyLog.info("item: " + which);
            switch (which) {
                case 0: { // Move to
                    showMoveToFolder(uid);
                    break;
                }
                case 1: { // Löschen
                    showDeleteProgram(uid);
                    break;
                }
                default: {
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Lets the user move a local program into another folder or to the root. It lists folders
     * inside plans, labelled as plan and folder name, then folders without a plan, leaving out the
     * program's current folder. The choice is written with updateFTP_ProgramFolderID, and the list
     * is then reloaded.
     */
    private void showMoveToFolder(long uid) {
        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Datenbank
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);

        // akt. Daten ermitteln
        Program mProgramItem = mDatabase_allgemein_ftp.getUIDData_FTP_Program(uid);

        // Holds one dialog entry: the label shown and the folder ID to write when it is chosen.
        class PlanFolderList {
            String name; // Namen der Folderliste
            long folderID; // folderID
            long planID; // planID
        }

        // Planliste suchen
        boolean found = false;
        // Entries are collected in dialog order. The click handler indexes this list after
        // allowing for the optional root entry.
        List<PlanFolderList> mPlanFolderList = new ArrayList<>();
        List<ProgramPlan> mDatabasePlanList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramPlans();
        for (ProgramPlan pP : mDatabasePlanList) {
            // Folderliste
            List<ProgramFolder> mDatabaseFolderList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramFolders(pP.getPlanID());
            for (ProgramFolder pF : mDatabaseFolderList) {
                if (pF.getName() != null) {
                    PlanFolderList mPlanFolderItem = new PlanFolderList();
                    mPlanFolderItem.planID = -1;
                    mPlanFolderItem.folderID = pF.getFolderID();
                    mPlanFolderItem.name = pP.getName() + " - " + pF.getName();

                    // The folder the program already sits in is skipped and only remembered
                    // through found, so the user is never offered a move to where it already is.
                    if (pF.getFolderID() != mProgramItem.getFolderID()) {
                        mPlanFolderList.add(mPlanFolderItem);
                    } else {
                        found = true; // merken
                    }
                }
            }
        }

        // Folder Liste im Wurzelverzeichnis suchen
        List<ProgramFolder> mDatabaseFolderList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramFolders(-1);
        for (ProgramFolder pF : mDatabaseFolderList) {
            if (pF.getName() != null) {
                PlanFolderList mPlanFolderItem = new PlanFolderList();
                mPlanFolderItem.planID = -1;
                mPlanFolderItem.folderID = pF.getFolderID();
                mPlanFolderItem.name = pF.getName();

                // Folders without a plan are checked the same way against the program's current
                // folder.
                if (pF.getFolderID() != mProgramItem.getFolderID()) {
                    mPlanFolderList.add(mPlanFolderItem);
                } else {
                    found = true; // merken
                }
            }
        }

        List<String> items;
        CharSequence[] items_Typ = null;

        items = new ArrayList<>();

        // Erzeuge Headersliste
        for (PlanFolderList planFolder : mPlanFolderList) {
            items.add(planFolder.name);
        }

        // root
        if (found) {
            // "<Root>" is inserted at index 0 only when the program's current folder was found
            // among the named folders. That shifts every other entry down by one.
            items.add(0, "<Root>");
        }

        if (!items.isEmpty()) {
            items_Typ = items.toArray(new CharSequence[0]);
        }

        // When there is nothing to show, because no other folders exist and no root entry was
        // added, the method returns without a dialog.
        if (items_Typ == null) {
            MyLog.info("items_Typ == null");
            return;
        }

        if (context == null) {
            MyLog.error("context == null");
            return;
        }

        // Varbinden mit Adapter
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.universaltext_move_to_title);
        boolean finalFound = found;
        builder.setItems(items_Typ, (dialog, which) -> {
            long moveFolderID;
            // with "<Root>" at position 0, the list entries are shifted by one
            int no = finalFound ? which - 1 : which;
            // With root present, which 0 maps to folder -1 and which 3 maps to
            // mPlanFolderList.get(2). Without root, which maps straight onto the list.
            if (finalFound && which <= 0) {
                moveFolderID = -1;
                MyLog.info("Program UID: " + uid + " move to root");
            } else {
                String name = mPlanFolderList.get(no).name;
                moveFolderID = mPlanFolderList.get(no).folderID;

                MyLog.info("Program UID: " + uid + " move To FolderID: " + moveFolderID + " name: " + name);
            }
            // Update
            mDatabase_allgemein_ftp.updateFTP_ProgramFolderID(uid, moveFolderID);
            updateProgramList();
        });
        builder.show();
    }

    /**
     * Asks for confirmation before deleting a local program. Only the positive button triggers the
     * delete, and the negative button just dismisses.
     */
    private void showDeleteProgram(long uid) {

        MyLog.info("UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        // Dialog Builder
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mFragmentActivity);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.programlist_fragment_deletedialog_program_title));
        builder.setMessage(getString(R.string.programlist_fragment_deletedialog_program_message));
        // The deletion is deferred to performDeleteProgram so it runs only after the user
        // confirms.
        builder.setPositiveButton(getString(R.string.universaltext_ja),
                (dialogInterface, i) -> performDeleteProgram(uid)
        );
        builder.setNegativeButton(getString(R.string.universaltext_nein),
                null);
        builder.show();
    }

    /**
     * Deletes one local program by ID, shows an error toast when nothing was deleted, and always
     * reloads the list afterwards.
     */
    private void performDeleteProgram(long uid) {

        MyLog.info("delete UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // löschen
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);
        // A result of 0 is treated as "no row found". Any other value counts as success.
        long deleteID = mDatabase_allgemein_ftp.delete_FTP_Program(uid);
        if (deleteID == 0) { // nicht gefunden
            MyLog.error("deleteRow_Ext_Program error");
            showToast(mFragmentActivity, R.string.universaltext_error_ups);
        }

        // Reloads even after a failed delete, so the list matches the database either way.
        updateProgramList();
    }

    /**
     * Shows a dialog with a name field for a folder. uid -1 inserts a new folder; any other uid
     * renames that folder. An empty name is replaced by the folder label followed by the current
     * date and time in yyyy-MM-dd HH:mm form.
     */
    private void showEditFolder(String str_title, long uid) {

        MyLog.info("");

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Datenbank
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);

        // Inflated with the attached context and a null parent, since the view is handed to the
        // dialog rather than to a layout.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message_folder, null);

        String title;
        // Only for new folders, which arrive with an empty title from the FAB, is a timestamped
        // default prefilled.
        if (str_title.equals("")) {
            title = String.format(getString(R.string.universaltext_folder) + " %s",
                    DateTime.now().toString("yyyy-MM-dd HH:mm"));
        } else {
            title = str_title;
        }

        EditText etTitle = view.findViewById(R.id.etTitle);
        etTitle.setText(title);

        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.universaltext_ok), (dialog, which) -> {
            // The field is looked up again when OK is clicked, so the text the user typed is read
            // rather than the prefilled value.
            EditText etTitle1 = alertDialog.findViewById(R.id.etTitle);
            if (etTitle1 == null) return;

            String title1 = etTitle1.getText().toString();

            // A field cleared by the user falls back to the same timestamped default, so no folder
            // is ever saved with an empty name.
            if (title1.equals("")) {
                title1 = String.format(getString(R.string.universaltext_folder) + " %s",
                        DateTime.now().toString("yyyy-MM-dd HH:mm"));
            }

            // -1 is the new-folder marker set by the FAB; every existing folder arrives with its
            // real ID.
            if (uid != -1) { // update
                MyLog.info("uid: " + uid + " Title: " + title1);
                mDatabase_allgemein_ftp.updateFolderName(uid, title1);
            } else {
                // add
                MyLog.info("Title: " + title1);
                mDatabase_allgemein_ftp.insertFolder(title1);
            }

            updateProgramList();
        });
        // Cancel writes nothing and does not reload.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), (dialog, which) -> {
            dialog.cancel();
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation before deleting a folder. What happens to the folder's programs is
     * decided inside delete_Folder.
     */
    private void showDeleteFolder(long uid) {

        MyLog.info("UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        // Dialog Builder
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mFragmentActivity);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.programlist_fragment_deletedialog_folder_title);
        builder.setMessage(R.string.programlist_fragment_deletedialog_foldeer_message);
        builder.setPositiveButton(getString(R.string.universaltext_ja),
                (dialogInterface, i) -> performDeleteFolder(uid)
        );
        builder.setNegativeButton(getString(R.string.universaltext_nein),
                null);
        builder.show();
    }

    /**
     * Deletes one folder by ID, reports a toast when the helper returns 0, and reloads the tree in
     * every case.
     */
    private void performDeleteFolder(long uid) {

        MyLog.info("delete UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Löschen
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);
        // As with programs, 0 counts as "not found" and any other value as success.
        long deleteID = mDatabase_allgemein_ftp.delete_Folder(uid);
        if (deleteID == 0) { // nicht gefunden
            MyLog.error("delete_ExtProgramFolder error");
            showToast(mFragmentActivity, R.string.universaltext_error_ups);
        }
        // Neuladen
        updateProgramList();
    }

    /**
     * Lets the user move a local folder into another plan or to the root. It lists every named
     * plan except the folder's current one and writes the choice with updateFolderPlanID.
     */
    private void showMoveToPlan(long uid) {
        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Datenbank
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);

        // Parameter ermitteln
        ProgramFolder mProgramFolderItem = mDatabase_allgemein_ftp.getUIDData_ProgramFolder(uid);

        // One dialog entry: the plan's label and the plan ID to write when that entry is picked.
        class PlanList {
            String name; // Namen der Folderliste
            long planID; // planID
        }

        // Planliste suchen
        boolean found = false;
        List<PlanList> mPlanList = new ArrayList<>();
        List<ProgramPlan> mDatabasePlanList = mDatabase_allgemein_ftp.getList_OnlyFTPProgramPlans();
        for (ProgramPlan pP : mDatabasePlanList) {
            if (pP.getName() != null) {
                PlanList mPlanItem = new PlanList();
                mPlanItem.planID = pP.getPlanID();
                mPlanItem.name = pP.getName();

                // The plan the folder already belongs to is excluded and only noted through found,
                // so a move to the same plan is never offered.
                if (pP.getPlanID() != mProgramFolderItem.getPlanID()) {
                    mPlanList.add(mPlanItem);
                } else {
                    found = true; // merken
                }
            }
        }

        List<String> items;
        CharSequence[] items_Typ = null;

        items = new ArrayList<>();

        // Erzeuge Headersliste
        for (PlanList planItem : mPlanList) {
            items.add(planItem.name);
        }

        // root
        if (found) {
            // As in showMoveToFolder, "<Root>" is prepended only when the current plan was found,
            // shifting all other entries down by one.
            items.add(0, "<Root>");
        }

        if (!items.isEmpty()) {
            items_Typ = items.toArray(new CharSequence[0]);
        }

        if (items_Typ == null) {
            MyLog.info("items_Typ == null");
            return;
        }

        if (context == null) {
            MyLog.error("context == null");
            return;
        }

        // Varbinden mit Adapter
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.universaltext_move_to_title);
        boolean finalFound = found;
        builder.setItems(items_Typ, (dialog, which) -> {
            long moveFolderID;
            // with "<Root>" at position 0, the list entries are shifted by one
            int no = finalFound ? which - 1 : which;
            // With root present, which 0 writes plan -1, which is no plan, and which n uses
            // mPlanList.get(n - 1). Without root, which indexes the list directly.
            if (finalFound && which <= 0) {
                moveFolderID = -1;
                MyLog.info("Program UID: " + uid + " move to root");
            } else {
                String name = mPlanList.get(no).name;
                moveFolderID = mPlanList.get(no).planID;

                MyLog.info("Program UID: " + uid + " move To PlanID: " + moveFolderID + " name: " + name);
            }
            // Update
            mDatabase_allgemein_ftp.updateFolderPlanID(uid, moveFolderID);
            // The whole tree is rebuilt so the folder appears under its new plan.
            updateProgramList();
        });
        builder.show();
    }

    /**
     * Shows a name dialog for a plan, following the same rules as showEditFolder: uid -1 inserts,
     * any other uid renames, and an empty name becomes the plan label plus the current date and
     * time.
     */
    private void showEditPlan(String str_title, long uid) {

        MyLog.info("");

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Datenbank
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message_plan, null);

        String title;
        if (str_title.equals("")) {
            title = String.format(getString(R.string.universaltext_trainingsplan) + " %s",
                    DateTime.now().toString("yyyy-MM-dd HH:mm"));
        } else {
            title = str_title;
        }

        EditText etTitle = view.findViewById(R.id.etTitle);
        etTitle.setText(title);

        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.universaltext_ok), (dialog, which) -> {
            EditText etTitle1 = alertDialog.findViewById(R.id.etTitle);
            if (etTitle1 == null) return;

            String title1 = etTitle1.getText().toString();

            if (title1.equals("")) {
                title1 = String.format(getString(R.string.universaltext_trainingsplan) + " %s",
                        DateTime.now().toString("yyyy-MM-dd HH:mm"));
            }

            // -1 is the new-plan marker from the FAB; plan rows always pass their real plan ID.
            if (uid != -1) { // update
                MyLog.info("uid: " + uid + " Title: " + title1);
                mDatabase_allgemein_ftp.updatePlanName(uid, title1);
            } else {
                // add
                MyLog.info("Title: " + title1);
                mDatabase_allgemein_ftp.insertPlan(title1);
            }

            updateProgramList();
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), (dialog, which) -> {
            dialog.cancel();
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation before deleting a plan. The handling of the plan's folders lies inside
     * delete_Plan.
     */
    private void showDeletePlan(long uid) {

        MyLog.info("UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        // Dialog Builder
        MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(mFragmentActivity);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.programlist_fragment_deletedialog_plan_title);
        builder.setMessage(R.string.programlist_fragment_deletedialog_plan_message);
        builder.setPositiveButton(getString(R.string.universaltext_ja),
                (dialogInterface, i) -> performDeletePlan(uid)
        );
        builder.setNegativeButton(getString(R.string.universaltext_nein),
                null);
        builder.show();
    }

    /**
     * Deletes one plan, shows a toast when the helper reports 0, and reloads the tree either way.
     */
    private void performDeletePlan(long uid) {

        MyLog.info("delete UID: " + uid);

        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        // Löschen
        Database_Allgemein_FTP mDatabase_allgemein_ftp = new Database_Allgemein_FTP(mFragmentActivity);
        // A result of 0 means nothing was deleted and triggers the error toast.
        long deleteID = mDatabase_allgemein_ftp.delete_Plan(uid);
        if (deleteID == 0) { // nicht gefunden
            MyLog.error("delete_ExtProgramFolder error");
            showToast(mFragmentActivity, R.string.universaltext_error_ups);
        }
        // Neuladen
        updateProgramList();
    }

    /**
     * Shows an info dialog. On OK it logs an analytics event and opens an external workout editor
     * web page in whatever app handles web links.
     */
    private void showExternEditor() {
        MyLog.info("");

        // Activity noch sichtbar ?
        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("activity == null || recyclerView == null || recyclerView.getAdapter() == null");
            return;
        }

        // Only the positive button is set, so the dialog is dismissed by tapping outside it or
        // pressing back.
        new MaterialAlertDialogBuilder(mFragmentActivity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.programlist_fragment_external_editor_title)
                .setMessage(R.string.programlist_fragment_external_editor_message)
                .setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
                    MyLog.info("");

                    // Firebase /////////////////////////////////////
                    Bundle bundle = new Bundle();
                    // The Bundle is empty, so only the event name reaches analytics.
                    mFirebaseAnalytics.logEvent("action_zwo_editor", bundle);

                    Uri webpage = Uri.parse("https://zwofactory.com/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                    // startActivity throws when no installed app can handle the link. The
                    // exception is logged and nothing else happens.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                })

                .show();
    } // showExternEditor

    /**
     * Same flow as showExternEditor, but logs a different event name and opens an external workout
     * database page.
     */
    private void showExternDatenbank() {
        MyLog.info("");

        // Activity noch sichtbar ?
        FragmentActivity mFragmentActivity = getActivity();
        if (mFragmentActivity == null) {
            MyLog.error("activity == null || recyclerView == null || recyclerView.getAdapter() == null");
            return;
        }

        new MaterialAlertDialogBuilder(mFragmentActivity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.programlist_fragment_external_database_title)
                .setMessage(R.string.programlist_fragment_external_database_message)
                .setPositiveButton(getString(R.string.universaltext_ok), (dialogInterface, i) -> {
                    MyLog.info("");

                    // Firebase /////////////////////////////////////
                    Bundle bundle = new Bundle();
                    // The distinct event name lets analytics tell this action apart from the
                    // editor action.
                    mFirebaseAnalytics.logEvent("action_zwo_whatsonzwift", bundle);

                    Uri webpage = Uri.parse("https://whatsonzwift.com/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                })

                .show();
    } // showExternDatenbank

    ////////////////////////////////////////////////////////
    // Speicherung der Daten nachdem geändert wurde !
    private void updateProgramList() {
        // Rebuilds the entire tree from the database with getDatabaseListPlan and hands it to the
        // adapter. Every edit, move, delete and favourite toggle ends here instead of patching
        // rows.
        List<IFlexible> mPlanData;
        mPlanData = getDatabaseListPlan();
        mAdapter.updateDataSet(mPlanData);
    }

    // Favorit geändert -> Datenbank abspeichern !
    @Override
    public void onFavoriteClickChange(int position) {
        MyLog.info("pos: " + position);
        // Copies the adapter's current visible items, so the position given by the adapter indexes
        // the flattened list including headers and folders.
        List<IFlexible> mList = new ArrayList<>(mAdapter.getCurrentItems());
        if (mList.isEmpty()) return;


        // Favorit umdrehen
        ProgramFTPItem mItem = (ProgramFTPItem) mList.get(position);
        // The flag is flipped on the in-memory item first, so the value written below is the new
        // state.
        mItem.setFavorite(!mItem.isFavorite());
        MyLog.info(mItem.toString());

        // Update in Datenbank durchführen
        Database_Allgemein_Program mDatabase_allgemein_program = new Database_Allgemein_Program(context);
        // Fixed items save under ProgramFTP and local items under ProgramFTPOWN. These are the
        // same keys the two loaders read, so the change shows up on the reload that follows.
        mDatabase_allgemein_program.setProgramFavorite(mItem.isFixedDatabase() ? ProgramFavourite.ProgramFTP : ProgramFavourite.ProgramFTPOWN,
                mItem.getProgramID(),
                mItem.isFavorite());

        // Liste neu Laden
        updateProgramList();
    }

    // Liste sortieren
    private void sortList(List<IFlexible> programmListe) {
        ////// Sortieren ///////////////////////////////////////////////////////
        if (programmListe == null || programmListe.isEmpty()) {
            // Null and empty lists are left untouched, so the loaders can pass a null result
            // straight in.
            MyLog.info("List is empty");
            return;
        }

        MyLog.info("Original: " + programmListe);

        // Sortierung Programme
        Collections.sort(programmListe, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // The casts hold because both loaders add only ProgramFTPItem instances to the
                // list they pass here.
                ProgramFTPItem p1 = (ProgramFTPItem) o1;
                ProgramFTPItem p2 = (ProgramFTPItem) o2;
                return Long.valueOf(p1.getProgramID()).compareTo(p2.getProgramID());
            }
        });
        MyLog.info("Sort ProgramNR: " + programmListe);

        // Favorietensortierung anwenden
        Collections.sort(programmListe, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ProgramFTPItem p1 = (ProgramFTPItem) o1;
                ProgramFTPItem p2 = (ProgramFTPItem) o2;
                // Collections.sort is stable, so this second sort keeps the program-ID order
                // within each group. For IDs 5 (favourite), 2 and 9 (favourite), the first pass
                // gives 2, 5, 9 and this pass gives 5, 9, 2: favourites first, each group still in
                // ascending ID order.
                return Boolean.valueOf(p2.isFavorite()).compareTo(p1.isFavorite());
            }
        });
        MyLog.info("Sort Favorie: " + programmListe);

    }
}
