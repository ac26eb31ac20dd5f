/*
 * Shows the user's own programs for the active home trainer as a list with up to three parts: a
 * Favorites folder, one group per saved folder, then the programs that are in no folder.
 * getDatabaseListFolder builds that list by calling getDatabaseListItems once for favorites, once
 * per folder and once for unfiled programs. Each of those calls reads a database cursor into
 * ProgramExtItem rows. Long presses open dialogs to edit, copy, move, export or delete a program,
 * or to rename or delete a folder. Each of these database changes ends in updateProgramList, which
 * rebuilds the whole list. Lifecycle order matters: onAttach stores the context, onCreate captures
 * the home trainer, and onActivityCreated wires the FAB menu and the RecyclerView once the view
 * exists.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramItemCallback;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Export.ExportProgramExt;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ProgramExtOwnFragment extends AbstractFragment implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener, ProgramItemCallback {


    private int mType;
    /**
     * Built in initializeRecyclerView and then only refilled through updateDataSet, so its
     * listeners and sticky-header setup survive every refresh.
     */
    private ProgramFavoriteAdapter mAdapter;

    /**
     * Captured once in onCreate. Every query and every new placeholder item uses this value, so a
     * change of active trainer is not seen until the fragment is created again.
     */
    private Hometrainer hometrainer;

    /**
     * Kept as a field so each FAB button's click handler can close the menu after running its
     * action.
     */
    private FloatingActionMenu mFab;

    /**
     * Set in onAttach. It is used to build the database helpers, the export helper and some
     * dialogs.
     */
    private Context context;
    private static final String ARG_TYPE = "ARG_TYPE";



    @SuppressWarnings("unused")
    public static ProgramExtOwnFragment newInstance(int columnCount, int type) {
        // Only ARG_TYPE is read back in onCreate. The column count is stored under its own literal
        // key.
        ProgramExtOwnFragment fragment = new ProgramExtOwnFragment();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    @SuppressWarnings("unused")
    public ProgramExtOwnFragment() {

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
        }

        // Must run before onActivityCreated, because the FAB placeholder item and every list query
        // read this field.
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_programextown, container, false);


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both helpers call getView(), which returns the layout inflated in onCreateView only from
        // this point in the lifecycle.
        initializeFab();
        initializeRecyclerView(savedInstanceState);
    }



    protected void initializeFab() {

        View view = getView();

        if(view == null) {
            MyLog.error("view == null");
            return;
        }



        // The menu and its three buttons come from fragment_programextown. If any of these ids is
        // missing from the layout, findViewById returns null and the setOnClickListener calls
        // below would fail.
        mFab = view.findViewById(R.id.fab);
        FloatingActionButton fab_1 = view.findViewById(R.id.fab_button_import);
        FloatingActionButton fab_2 = view.findViewById(R.id.fab_button_editor);
        FloatingActionButton fab_3 = view.findViewById(R.id.fab_button_add_folder);

        fab_1.setOnClickListener(v -> {
            MyLog.info("fab_import");

             // Code 1 is passed to the host as the import action. What it opens is decided by the
             // listener.
             if(mListener != null) {
                 mListener.onPerformFragmentFabClick(1);
             }
             // Closing without animation hides the menu at once, before the host's screen or
             // dialog appears.
             mFab.close(false);
        });

        fab_2.setOnClickListener(v -> {

            MyLog.info("fab_editor");

            if(mListener != null) {
                // The placeholder has program id -1 and no title text. Action code 1 is the same
                // code used by the Edit entry of the long-press dialog, so the host opens the
                // editor with an empty new program.
                ProgramExtItem item = new ProgramExtItem("New_Item", false,"", -1, hometrainer);
                mListener.onClick(item, 1);

            }
            mFab.close(false);

        });

        fab_3.setOnClickListener(v -> {
            MyLog.info("fab_add_folder");
            // An empty title and uid -1 make showEditFolder prefill a timestamped default name and
            // insert a new folder instead of renaming one.
            showEditFolder("", -1);

            mFab.close(false);
        });


        // Show FAB buttons after a short delay
        ViewCompat.animate(mFab).scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                .setDuration(100).setStartDelay(300L)
                .start();

    }

    private void initializeRecyclerView(Bundle savedInstanceState) {

        // Loaded before the adapter is built, because the adapter takes its first data set in its
        // constructor.
        List<IFlexible> items = getDatabaseListFolder();

        //Initialize the recycler adapter
        FlexibleAdapter.useTag("ProgramExtOwnFragment");
        mAdapter = new ProgramFavoriteAdapter(items, getActivity(), true);
        // Headers are shown and expandable folders are opened at start-up, so programs inside
        // folders are visible without a tap.
        mAdapter.setDisplayHeadersAtStartUp(true).expandItemsAtStartUp();

        View view = getView();
        if(view != null) {

            // Assigns the inherited RecyclerView field, which the host receives in
            // onFragmentChange below.
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);



            // Set layout manager: staggered grid on large landscape tablets, linear otherwise
            if(Utils.isLargeTabletAndLandscape(view.getContext())) {
                // The layout manager factories come from AbstractFragment. The choice is made
                // once, here, and is not revisited on refresh.
                mRecyclerView.setLayoutManager(createNewStaggeredGridLayoutManager());
            }else {
                mRecyclerView.setLayoutManager(createNewLinearLayoutManager());
            }

            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setHasFixedSize(true); //Size of RV will not change
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());



            // Folder rows stay pinned at the top while their programs scroll under them.
            mAdapter.setStickyHeaders(true);

            // Registers this fragment for both item click and item long click, since it implements
            // both adapter interfaces.
            mAdapter.addListener(this);


        }
        // Runs even when getView() returned null. In that case the RecyclerView field keeps
        // whatever value it held before.
        mListener.onFragmentChange(null,mRecyclerView,0);
    }

    /**
     * Returns the programs for one folder id, or only favorites when favorite is true, as
     * ProgramExtItem objects sorted by sortList. Each call opens its own database helper and
     * closes both the cursor and the database before returning. An empty or null cursor gives an
     * empty list.
     */
    public List<IFlexible> getDatabaseListItems(long folderID, boolean favorite) {


        // Create a new SQL Helper
        Database_Allgemein_Program dba1 = new Database_Allgemein_Program(context);

        Cursor data1 = dba1.getList_FilteredDataExt(hometrainer, folderID, favorite);
        List<IFlexible> items = new ArrayList<>();
        if (data1 != null) {



            if (data1.moveToFirst()) {

                do {

                    // Columns are looked up by name on every row. If a name is missing,
                    // getColumnIndex returns -1 and the getter then throws.
                    int uid = data1.getInt(data1.getColumnIndex("_uid"));
                    int folder_uid = data1.getInt(data1.getColumnIndex("ext_program_folder_id"));
                    ProgramTyp typ = ProgramTyp.fromId(data1.getInt(data1.getColumnIndex("ext_program_typ")));

                    String name = data1.getString(data1.getColumnIndex("ext_program_name"));
                    String notice = data1.getString(data1.getColumnIndex("ext_program_notice"));


                    boolean has_incline;
                    // The flag is stored as text, parsed as a float and truncated. For example "1"
                    // and "1.0" both give 1 and mean true, while "0" or "2" mean false. Text that
                    // is not a number makes Float.valueOf throw NumberFormatException.
                    int intFloat = Float.valueOf(data1.getString(data1.getColumnIndex("ext_program_has_incline"))).intValue();

                    if (intFloat != 1) {
                        has_incline = false;
                    } else {
                        has_incline = true;
                    }

                    boolean has_level;
                    intFloat = Float.valueOf(data1.getString(data1.getColumnIndex("ext_program_has_level"))).intValue();
                    if (intFloat != 1) {
                        has_level = false;
                    } else {
                        has_level = true;
                    }

                    String dataarray_v1 = data1.getString(data1.getColumnIndex("ext_program_dataarray"));
                    String dataarray_v2 = data1.getString(data1.getColumnIndex("ext_program_dataarray_v2"));

                    String dataarray;

                    // Prefer the v2 data array whenever it is present
                    if (dataarray_v1 == null || dataarray_v2 != null) {
                        // So v1 is used only when v2 is null and v1 is not. When both are null,
                        // null is passed on to stringToFloatArray.
                        dataarray = dataarray_v2;
                    } else {
                        dataarray = dataarray_v1;
                    }

                    float[] data = Utils.stringToFloatArray(dataarray);
                    ArrayList<ProgramExtProgramItem> items2 = ProgramExtHelper.getProgramExtItemsFloat(data);

                    // The favorite flag is part of the id. The same program shown in both the
                    // Favorites folder and its own folder gets two ids, for example EXT_12_true
                    // and EXT_12_false, so the adapter treats them as separate rows.
                    ProgramExtItem item = new ProgramExtItem("EXT_" + uid + "_" + favorite, false,name, uid, hometrainer);
                    item.setNotice(notice);
                    item.setTyp(typ);
                    item.setHasIncline(has_incline);
                    item.setHasLevel(has_level);
                    item.setProgramExtItems(items2);
                    item.setFolderId(folder_uid);

                    // The favorite state lives in a separate table keyed by program kind and uid,
                    // so it is queried once per row while the cursor and database are still open.
                    boolean bool = dba1.getProgramFavorite(ProgramFavourite.ProgramEXTOWN, uid);
                    item.setFavorite(bool);

                    if(bool && favorite) {
                        // -2 is the id given to the Favorites folder in getDatabaseListFolder, so
                        // a program listed there reports that folder rather than its stored one.
                        item.setFolderId(-2);
                    }

                    // In favorites mode, rows whose favorite lookup returned false are dropped
                    // here, whatever the query returned.
                    if (favorite) {
                        if(item.isFavorite()) {
                            items.add(item);
                        }
                    } else {
                        items.add(item);

                    }



                } while (data1.moveToNext());
            }

            if(!data1.isClosed()) {
                data1.close();
            }
        }

        // Closed only after the loop, because getProgramFavorite above uses the same helper for
        // every row.
        dba1.closeDatabase();

        sortList(items);
        return items;
    }

    /**
     * Builds the full adapter list in a fixed order. The Favorites folder comes first and is added
     * only if it has programs. Every stored folder follows, including empty ones. Programs in no
     * folder come last at the top level.
     */
    public List<IFlexible> getDatabaseListFolder() {



        // Create a new SQL Helper
        Database_Allgemein_Program dba1 = new Database_Allgemein_Program(context);

        List<ProgramFolder> programFolders = dba1.getList_OnlyExtProgramFolders();
        List<IFlexible> folder_items = new ArrayList<>();



        // ################################### FAVORIT ITEMS ###################################
        List<IFlexible> itemList_Favorit = getDatabaseListItems(-1, true);

        // With no favorites, no Favorites header is shown at all instead of an empty folder.
        if(!itemList_Favorit.isEmpty()) {

            ProgramExtOwnFolder item_favourite = new ProgramExtOwnFolder("Favorite_0", -2);
            item_favourite.setTitle(getString(R.string.universaltext_favorite));
            item_favourite.setExpanded(true);
            for (IFlexible item :
                    itemList_Favorit) {
                // The cast holds because getDatabaseListItems only ever adds ProgramExtItem
                // objects.
                item_favourite.addSubItem((ProgramExtItem) item);
            }

            folder_items.add(item_favourite);
        }


        // ################################### FOLDER ITEMS ###################################
        for (ProgramFolder folder :
                programFolders) {


            // The folder's own database id is kept in the folder item, so long-press actions can
            // rename or delete the right row.
            ProgramExtOwnFolder folder_item = new ProgramExtOwnFolder("Folder_"+folder.getFolderID(), folder.getFolderID());
            folder_item.setTitle(folder.getName());

            List<IFlexible> items = getDatabaseListItems(folder.getFolderID(), false);
            for (IFlexible item :
                    items) {
                folder_item.addSubItem((ProgramExtItem) item);
            }

            folder_items.add(folder_item);

        }


        // ################################### NO FOLDER ITEMS ###################################
        folder_items.addAll(getDatabaseListItems(-1, false));


       return folder_items;

    }


    @Override
    public boolean onItemClick(View view, int position) {
        MyLog.info("");
        // The position can point at a folder header or a program. Both are passed on with action
        // code 0, and the host decides what to do with each.
        IFlexible flexible = mAdapter.getItem(position);


        if(mListener != null) {
            mListener.onClick(flexible, 0);
        }


        // Returning false does not mark the item as activated in the adapter.
        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        MyLog.info("");
        IFlexible flexible = mAdapter.getItem(position);

        // Only programs and folders get a dialog. A long press on any other item type does
        // nothing.
        if(flexible instanceof ProgramExtItem) {

            showDialogItem(flexible);
        }

        if(flexible instanceof ProgramExtOwnFolder) {

            showDialogFolder(flexible);

        }

    }

    private void showDialogFolder(IFlexible flexible) {
        MyLog.info("");
        final ProgramExtOwnFolder item_folder = (ProgramExtOwnFolder) flexible;

        MyLog.info("Select: "+item_folder.getTitle()+" "+item_folder.getId());

        // setup the alert builder

        final CharSequence[] items = {
                getString(R.string.universaltext_edit),
                getString(R.string.universaltext_loeschen)};

        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            return;
        }


        // Captured before the dialog opens. Both the rename and the delete actions use this folder
        // id, not the adapter position.
        final long uid = item_folder.getFolderID() ;
        final String title = item_folder.getTitle();

        MyLog.info("UID: "+uid+" title:"+title);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context2);
        // add a list
        builder.setItems(items, (dialog, item) -> {
            MyLog.info("item: "+item);
            switch (item) {
                case 0:
                    // edit
                    showEditFolder(title, uid);

                    break;
                case 1:
                    // delete
                    showDeleteFolder(uid);

                    break;

            }



        });

        builder.show();
    }

    private void showDialogItem(IFlexible flexible) {
        MyLog.info("");
        final ProgramExtItem item_Program = (ProgramExtItem) flexible;

        MyLog.info("Select: "+item_Program.getTitle()+" "+item_Program.getProgramID());

        // The switch below uses the index of each entry, so adding, removing or reordering entries
        // here must be matched there.
        final CharSequence[] items = {
                getString(R.string.universaltext_edit),
                getString(R.string.universaltext_kopieren),
                getString(R.string.universaltext_move_to),
                getString(R.string.universaltext_export),
                getString(R.string.universaltext_loeschen)};

        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            return;
        }


        final long uid = item_Program.getProgramID() ;

        MyLog.info("UID: "+uid);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context2);
        // add a list
        builder.setItems(items, (dialog, item) -> {
            MyLog.info("item: "+item);
            switch (item) {
                case 0:
                    // edit
                    if (mListener != null) {
                        // Action code 1 asks the host to open the editor for this program, unlike
                        // the plain click, which sends 0.
                        mListener.onClick(item_Program, 1);

                    }
                    break;
                case 1:
                    // copy
                    copyProgram(uid);
                    break;
                case 2:
                    //move
                    showMoveToFolder(uid);

                    break;

                case 3:
                    // Export
                    export(uid);
                    break;
                case 4:
                    // delete
                    showDeleteProgram(uid);

                    break;

            }

        });

        builder.show();
    }

    /**
     * Loads the program, adds the localized copy suffix to its name and inserts it as a new row. A
     * program with no ext items is not inserted, so new_p_uid stays -1 and the write error toast
     * is shown. The list is refreshed only when the insert returned a new id.
     */
    private void copyProgram(long uid) {
        MyLog.info("");
        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        Database_Allgemein_Program dba = new Database_Allgemein_Program(context2);
        Program p = dba.getUIDData_Ext_Program(uid);

        long new_p_uid = -1;



        if(p.getProgramExtItems().size() > 0) {
            p.setName(p.getName() +" "+getString(R.string.universaltext_kopie));
            new_p_uid = dba.insertData_Ext_Program(p);

        }


        if(new_p_uid == -1) {
            MyLog.error("Programm nicht gespeichert");
            showToast(context2, R.string.programexteditorlistactivity_error_write_into_db);

        }else{
            updateProgramList();
        }



    }

    /**
     * Offers every named folder except the program's current one as a move target. "<Root>" is
     * added first only when the program is currently in one of those folders. The chosen index is
     * mapped back to a folder id and saved, then the list is rebuilt.
     */
    private void showMoveToFolder(long uid) {
        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        Database_Allgemein_Program dba = new Database_Allgemein_Program(context2);
        Program p = dba.getUIDData_Ext_Program(uid);

        // Pairs each folder id with its name, so a dialog index can be mapped back to the id after
        // the names are copied into a plain string list.
        class FolderList {
            long folderID;
            String name;
        }

        List<FolderList> name_list = new ArrayList<>();


        // true if the program currently lives in a folder, so "<Root>" is offered as target
        boolean root = false;

        for (ProgramFolder pfolder : dba.getList_OnlyExtProgramFolders()) {

            // Folders without a name are neither offered nor counted. If the program sits in such
            // a folder, root stays false and "<Root>" is not offered.
            if(pfolder.getName() == null) {
                continue;
            }

            FolderList Item = new FolderList();
            Item.folderID = pfolder.getFolderID();
            Item.name = pfolder.getName();

           if(pfolder.getFolderID() == p.getFolderID()) {
               root = true;
           }else {
              name_list.add(Item);
           }

        }

        // Create Material Items from List

        List<String> folderNames = new ArrayList<>();
        for (FolderList item :
                name_list) {
            folderNames.add(item.name);
        }

        if(root) {
            // Inserting at index 0 shifts every folder in the dialog one place down from its
            // position in name_list. The index math in the click handler undoes that shift.
            folderNames.add(0, "<Root>");
        }

        CharSequence[] items_Typ = null;

        if (!folderNames.isEmpty()) {
            items_Typ = folderNames.toArray(
                    new CharSequence[folderNames.size()]);
        }

        // With no targets, for example an unfiled program and no named folders, no dialog is
        // shown.
        if (items_Typ == null) {
            MyLog.info("items_Typ == null");
            return;
        }


        if (context == null) {
            MyLog.error("context == null");
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setTitle(R.string.universaltext_move_to_title);

        boolean finalRoot = root;
        builder.setItems(items_Typ, (dialog, item) -> {

            // Example with root: the dialog shows "<Root>", A, B. Tapping 0 moves to root, and
            // tapping 2 gives index 1, which is B. Without root, A is 0, so the decrement is
            // undone and the index equals the tap.
            int index = item - 1;
            if(!finalRoot) {
                index++;
            }

            long folderID = -1;
            String name = null;

            if(finalRoot && item <= 0) {
                MyLog.info("Program UID: "+uid+" move to root");
            }else {

                name = name_list.get(index).name;
                folderID = name_list.get(index).folderID;
                MyLog.info("Program UID: " + uid + " move To FolderID: " + folderID + " name: " + name);
            }

            // For a root move, folderID stays -1, which is the id that getDatabaseListFolder uses
            // to list unfiled programs.
            dba.updateExtProgramFolderID(uid, folderID);
            updateProgramList();


        });


        builder.show();
    }

    /**
     * Deletion runs only from the Yes button. The No button has a null listener, so it just
     * dismisses the dialog.
     */
    private void showDeleteProgram(long uid) {

        MyLog.info("UID: "+uid);


        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context2);
        builder.setIcon(R.mipmap.ic_launcher);
        String title = getString(R.string.programlist_fragment_deletedialog_program_title);


        builder.setTitle(title);


        String message = getString(R.string.programlist_fragment_deletedialog_program_message);
        builder.setMessage(message);


        builder.setPositiveButton(getString(R.string.universaltext_ja), (MaterialInputDialog, which) -> {
            performDeleteProgram(uid);
        });

        builder.setNegativeButton(getString(R.string.universaltext_nein), null);

        builder.show();

    }

    /**
     * Exports this one program to XML through ExportProgramExt. The callbacks report the result
     * with toasts and pass progress messages to the host.
     */
    private void export(long uid) {
        ExportProgramExt export = new ExportProgramExt(context);
        export.executeXMLExport(false, uid, new ExportProgramExt.OnProgramExtExport() {
            @Override
            public void onFinish(String filename) {
                String directoryPath = getString(R.string.app_name);

                // On API 30 and later, the folder named in the message comes from
                // FilePermissionAndroid11. On older versions it is the app name string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    directoryPath = FilePermissionAndroid11.getDirectoryPath(getContext());
                }

                // The localized message is formatted with the directory, and the file name is
                // placed on the line above it.
                String message_2 = filename + "\n"+ String.format(Locale.getDefault(),getString(R.string.event_activity_export_dialog_message), directoryPath);
                showToast(getActivity(), message_2 );

            }

            @Override
            public void onError(String message) {
                showToast(getActivity(), message );

            }

            @Override
            public void onShowProgressBar(String message) {
                if(mListener != null) {
                    mListener.onShowProgressbar(message);
                }
            }


        });

    }



    /**
     * Used both to create and to rename a folder: uid -1 inserts a new folder with the entered
     * name, and any other uid renames that folder. An empty title is replaced with the localized
     * word for folder, followed by the current time in yyyy-MM-dd HH:mm form.
     */
    private void showEditFolder(String title, long uid) {
        MyLog.info("");

        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }


        Database_Allgemein_Program dba = new Database_Allgemein_Program(context2);

        // Create custom view
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_message_folder, null);

        // Set values
        EditText etTitle = dialogView.findViewById(R.id.etTitle);

        if(title.equals("")) {
            title = String.format(getString(R.string.universaltext_folder) + " %s",
                    DateTime.now().toString("yyyy-MM-dd HH:mm"));
        }
        etTitle.setText(title);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);


        builder.setView(dialogView);


        // Buttons are attached to the created dialog, so the OK handler can read the edited text
        // back through dialog.findViewById.
        final AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.universaltext_ok), (dialog1, which) -> {

            EditText etTitle2 = dialog.findViewById(R.id.etTitle);
            if(etTitle2 == null) {
                return;
            }

            String title2 = etTitle2.getText().toString();
            // If the field was cleared, the timestamp default is used again, so this dialog never
            // saves an empty folder name.
            if(title2.equals("")) {
                title2 = String.format(getString(R.string.universaltext_folder) + " %s",
                        DateTime.now().toString("yyyy-MM-dd HH:mm"));

            }

            if(uid != -1) {
                MyLog.info("uid: "+uid+" Title: "+title2);
                dba.updateExtProgramFolderName(uid, title2);

            }else {
                MyLog.info("Title: "+title2);
                dba.insertExtProgramFolder(title2);


            }

            // Runs after both the insert and the rename, so the new or renamed folder shows up at
            // once.
            updateProgramList();

        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), (dialog1, which) -> dialog1.cancel());

        dialog.show();

    }

    /**
     * The folder is deleted only after Yes. What happens to the programs inside it is decided by
     * delete_ExtProgramFolder.
     */
    private void showDeleteFolder(long uid) {

        MyLog.info("UID: "+uid);


        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == nulll");
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context2);
        builder.setIcon(R.mipmap.ic_launcher);


        builder.setTitle(R.string.programlist_fragment_deletedialog_folder_title);


        builder.setMessage(R.string.programlist_fragment_deletedialog_foldeer_message);


        builder.setPositiveButton(getString(R.string.universaltext_ja), (MaterialInputDialog, which) -> {
            performDeleteFolder(uid);
        });

        builder.setNegativeButton(getString(R.string.universaltext_nein), null);

        builder.show();

    }

    private void performDeleteProgram(long uid) {

        MyLog.info("delete UID: "+uid);
        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        Database_Allgemein_Program dba = new Database_Allgemein_Program(context2);
        // Database speichern
        long row = dba.deleteRow_Ext_Program(uid);

        // A count of 0 means no row was removed, and a toast is shown. The list is rebuilt in
        // every case.
        if(row == 0) {
            MyLog.error("deleteRow_Ext_Program error" );
            showToast(context2,  R.string.universaltext_error_ups );

        }
        updateProgramList();

    }

    /**
     * Same flow as performDeleteProgram, for a folder row: a 0 count shows a toast, and the list
     * is rebuilt afterwards anyway.
     */
    private void performDeleteFolder(long uid) {

        MyLog.info("delete UID: "+uid);
        FragmentActivity context2 = getActivity();
        if (context2 == null) {
            MyLog.error("fragmentActivity == null");
            return;
        }

        Database_Allgemein_Program dba = new Database_Allgemein_Program(context2);
        // Database speichern
        long row = dba.delete_ExtProgramFolder(uid);

        if(row == 0) {
            MyLog.error("delete_ExtProgramFolder error" );
            showToast(context2,  R.string.universaltext_error_ups );

        }
        updateProgramList();

    }

    /**
     * Rebuilds the whole list from the database and replaces the adapter's data set. Every action
     * that changes the database ends here, so the screen matches the stored state.
     */
    private void updateProgramList() {

        List<IFlexible> items = getDatabaseListFolder();
        mAdapter.updateDataSet(items);
    }


    /**
     * Toggles the favorite flag of the program at the given position, saves it, and rebuilds the
     * list so the program moves into or out of the Favorites folder.
     */
    @Override
    public void onFavoriteClickChange(int position) {
        MyLog.info("pos: "+position);


        // The position is used as an index into the adapter's current items. The cast below
        // assumes it points at a program row, not a folder header.
        List<IFlexible> myDataset = new ArrayList<>(mAdapter.getCurrentItems());
        if(myDataset.isEmpty()) {
            return;
        }

        ProgramExtItem item = (ProgramExtItem) myDataset.get(position);
        item.setFavorite(!item.isFavorite());

        MyLog.info(item.toString());


        Database_Allgemein_Program dba = new Database_Allgemein_Program(context);
        dba.setProgramFavorite(ProgramFavourite.ProgramEXTOWN, item.getProgramID(), item.isFavorite());



        updateProgramList();
    }


    /**
     * Sorts in place with two passes. Collections.sort is stable, so the second pass keeps the
     * first pass's order among equal keys.
     */
    private void sortList(final List<IFlexible> list) {

        if(list == null || list.isEmpty()) {
            MyLog.info("List is empty");
            return;
        }

        MyLog.info("Original: "+list);

        // Example: ids 5 (favorite), 2, 9 (favorite), 3 become 2, 3, 5, 9 by program id. The
        // second pass then gives 5, 9, 2, 3.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                Integer uid_1 = ((ProgramExtItem) o1).getProgramID();
                Integer uid_2 = ((ProgramExtItem) o2).getProgramID();

                return uid_1.compareTo(uid_2);
            }
        });

        MyLog.info("Sort ProgramNR: "+list);

        // Favorites first; stable sort keeps the program number order within each group
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                Boolean f1 = ((ProgramExtItem) o1).isFavorite();
                Boolean f2 = ((ProgramExtItem) o2).isFavorite();


                // Comparing f2 with f1 reverses the natural Boolean order, so true comes before
                // false.
                return f2.compareTo(f1);

            }
        });

        MyLog.info("Sort Favorie: "+list);


    }

}
