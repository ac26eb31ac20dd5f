/*
 * Shows the extended programs stored for the active hometrainer as a sortable list, with favorites
 * first, and hands clicks to the hosting listener. onAttach and onCreate must run first, since
 * they keep the context and the hometrainer that the database query needs. onActivityCreated then
 * loads the rows through getDatabaseListItems, orders them with sortList and attaches a
 * ProgramFavoriteAdapter. A tap opens the program (mode 0), a long press offers edit (mode 1) or
 * XML export, and toggling a favorite writes the flag to the database and re-sorts the list in
 * place.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramItemCallback;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Export.ExportProgramExt;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.ProgramTyp;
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
import java.util.List;
import java.util.Locale;

public class ProgramExtFragment extends AbstractFragment implements FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener, ProgramItemCallback {

    /**
     * Bundle key for the type passed through newInstance and read back in onCreate.
     */
    private static final String ARG_TYPE = "ARG_TYPE";

    private int mType;
    private Hometrainer hometrainer;
    private Context context;
    private ProgramFavoriteAdapter mAdapter; //Must be the FlexibleAdapter

    /**
     * Column count is stored under "column_count", but only the ARG_TYPE value is read back in
     * this class.
     */
    public static ProgramExtFragment newInstance(int columnCount, int type) {
        ProgramExtFragment fragment = new ProgramExtFragment();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the database helpers and the exporter, which getDatabaseListItems, export and
        // onFavoriteClickChange build from it.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
        }
        // Taken once per creation, so the list stays filtered by the hometrainer that was active
        // at that moment.
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_programext, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeRecyclerView(savedInstanceState);  //Initialize RecyclerView
    }

    private void initializeRecyclerView(Bundle savedInstanceState) {
        // Items are sorted before the adapter sees them, so the first frame already shows
        // favorites on top.
        List<IFlexible> items = getDatabaseListItems(); //Populate items
        sortList(items);
        FlexibleAdapter.useTag("ProgramExtFragment");
        mAdapter = new ProgramFavoriteAdapter(items, getActivity(), true);    // Create the Adapter
        FragmentActivity ctx = getActivity();
        View view = getView();
        // Without an activity or view the adapter is still built but never attached to a
        // RecyclerView.
        if (ctx != null && view != null) {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            // Large tablets in landscape get the staggered grid and every other layout gets a
            // single linear column.
            if (Utils.isLargeTabletAndLandscape(ctx))
                mRecyclerView.setLayoutManager(createNewStaggeredGridLayoutManager());
            else
                mRecyclerView.setLayoutManager(createNewLinearLayoutManager());
            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mAdapter.addListener(this);  // Listen to FlexibleItem change events via callback
        }

        // The listener is told about the current RecyclerView after setup, whether or not it was
        // attached above.
        mListener.onFragmentChange(null, mRecyclerView, 0);
    }

    /**
     * Builds one ProgramExtItem per row of the filtered cursor and closes the cursor and the fixed
     * database before returning. A null or empty cursor gives an empty list.
     */
    public List<IFlexible> getDatabaseListItems() {
        Database_Fixed db_fixed = new Database_Fixed(context);
        Database_Allgemein_Program db_program = new Database_Allgemein_Program(context);
        Cursor cursor = db_fixed.getList_FilteredDataExt(hometrainer);
        List<IFlexible> items = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int ext_id = cursor.getInt(cursor.getColumnIndex("program_ext_id"));
                    int ext_typ = cursor.getInt(cursor.getColumnIndex("program_ext_typ"));
                    String name = cursor.getString(cursor.getColumnIndex("program_ext_name"));
                    String info = cursor.getString(cursor.getColumnIndex("program_ext_info"));
                    // The flag columns are parsed as float and truncated, so "1" or "1.0" gives 1
                    // while "0.9" gives 0. Only an exact 1 becomes true below, and a non-numeric
                    // string throws NumberFormatException.
                    int hasIncline = (Float.valueOf(cursor.getString(cursor.getColumnIndex("program_ext_has_incline")))).intValue();
                    int hasLevel = (Float.valueOf(cursor.getString(cursor.getColumnIndex("program_ext_has_level")))).intValue();
                    String data_array = cursor.getString(cursor.getColumnIndex("program_ext_dataarray"));
                    float[] data_floats = Utils.stringToFloatArray(data_array);
                    // The stored data array string is split into floats, which ProgramExtHelper
                    // turns into the program's step items.
                    ArrayList<ProgramExtProgramItem> programItems = ProgramExtHelper.getProgramExtItemsFloat(data_floats);

                    // The "EXT_" prefix keeps the item id apart from other program kinds, e.g.
                    // ext_id 7 gives "EXT_7".
                    ProgramExtItem mItem = new ProgramExtItem("EXT_" + ext_id, true, name, ext_id, hometrainer);
                    mItem.setNotice(info);
                    mItem.setTyp(ProgramTyp.fromId(ext_typ));
                    mItem.setHasIncline(hasIncline == 1);
                    mItem.setHasLevel(hasLevel == 1);
                    mItem.setProgramExtItems(programItems);
                    // Folder id -1 marks a regular entry and is replaced by -2 just below when the
                    // program is a favorite.
                    mItem.setFolderId(-1);

                    boolean favorite = db_program.getProgramFavorite(ProgramFavourite.ProgramEXT, ext_id);
                    mItem.setFavorite(favorite);
                    if (favorite) mItem.setFolderId(-2);
                    items.add(mItem);

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        db_fixed.closeDatabase();
        return items;
    }


    /**
     * Forwards the tapped item in mode 0. Returning false leaves the adapter's activation state
     * unchanged.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        MyLog.info("");
        IFlexible item = mAdapter.getItem(position);
        if (mListener != null) {
            mListener.onClick(item, 0);
        }
        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        // Show the options dialog for the item
        MyLog.info("");
        IFlexible mItem = mAdapter.getItem(position);
        showDialogItem(mItem);
    }

    /**
     * Only ProgramExtItem entries get the dialog. Choice 0 forwards the item in mode 1 for editing
     * and choice 1 exports it by its program id.
     */
    private void showDialogItem(final IFlexible item) {
        MyLog.info("");
        if (!(item instanceof ProgramExtItem)) return;
        ProgramExtItem mItem = (ProgramExtItem) item;
        MyLog.info("Select: " + mItem.getTitle() + " " + mItem.getProgramID());

        CharSequence[] function_array;
        function_array = new CharSequence[]{getString(R.string.universaltext_edit), getString(R.string.universaltext_export)};

        Context ctx = getActivity();
        // No dialog can be built without an activity, so a toast is attempted instead. Because
        // getActivity() is null here, that attempt is wrapped in a try.
        if (ctx == null) {
            MyLog.error("context == null");
            try {
                showToast(getActivity(), R.string.universaltext_error_ups);
            } catch (Exception ex) {
                String error = ex.getMessage();
                MyLog.error(error);
            }
            return;
        }
        // Captured as a final local so the dialog lambda can pass it to export.
        final long uid = ((ProgramExtItem) item).getProgramID();
        MyLog.info("UID: " + uid);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setItems(function_array, (dialog, which) -> {
            MyLog.info("item: " + which);
            switch (which) {
                case 0:
                    if (mListener != null) {
                        mListener.onClick(item, 1);
                    }
                    break;
                case 1:
                    export(uid);
                    break;
            }
        });
        builder.show(); // show MessageBox
    }

    /**
     * Starts an XML export of one extended program. Progress messages are forwarded to the
     * listener, and errors are shown as a toast.
     */
    private void export(long ext_id) {
        ExportProgramExt.OnProgramExtExport exportCallback = new ExportProgramExt.OnProgramExtExport() {
            @Override
            public void onFinish(String message) {
                // The success message names the export location: the app name by default, or on
                // Android 11 (API R) and later the directory path from FilePermissionAndroid11.
                String app_export_dir = getString(R.string.app_name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    app_export_dir = FilePermissionAndroid11.getDirectoryPath(getContext());
                }
                message += "\n\n" + String.format(Locale.getDefault(), getString(R.string.event_activity_export_dialog_message), app_export_dir);
                showToast(getActivity(), message);
            }

            @Override
            public void onError(String message) {
                showToast(getActivity(), message);
            }

            @Override
            public void onShowProgressBar(String message) {
                if (mListener != null) {
                    mListener.onShowProgressbar(message);
                }
            }
        };


        ExportProgramExt ext_xml = new ExportProgramExt(context);
        ext_xml.executeXMLExport(true, ext_id, exportCallback);


    }

    /**
     * Flips the favorite at pos, persists it, re-sorts a copy of the adapter's current items and
     * pushes that copy back with updateDataSet. pos must be a valid index into the current items,
     * and an empty list returns without any change.
     */
    @Override
    public void onFavoriteClickChange(int pos) {
        MyLog.info("pos: " + pos);
        // Works on a copy, so the adapter's own list is not reordered before updateDataSet
        // compares old and new.
        List<IFlexible> items = new ArrayList<>(mAdapter.getCurrentItems());
        if (items.isEmpty()) return;
        ProgramExtItem mItem = (ProgramExtItem) items.get(pos);
        mItem.setFavorite(!mItem.isFavorite());

        MyLog.info(mItem.toString());
        Database_Allgemein_Program allgemein_program = new Database_Allgemein_Program(context);
        allgemein_program.setProgramFavorite(ProgramFavourite.ProgramEXT, mItem.getProgramID(), mItem.isFavorite());
        sortList(items);
        mAdapter.updateDataSet(items);
    }

    /**
     * Sorts in two passes, first by program id and then by favorite flag. Collections.sort is
     * stable, so the second pass keeps id order inside each group. Example: ids 3 (favorite), 1
     * and 2 (favorite) become 1, 2, 3 after the first pass and 2, 3, 1 after the second.
     */
    private void sortList(List<IFlexible> items) {
        if (items == null || items.isEmpty()) {
            MyLog.info("List is empty");
            return;
        }
        MyLog.info("Original: " + items);
        // Both comparators cast to ProgramExtItem and would throw ClassCastException for any other
        // item type. getDatabaseListItems only produces ProgramExtItem.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                int intLeft = Integer.valueOf(((ProgramExtItem) first).getProgramID());
                int intRight = Integer.valueOf(((ProgramExtItem) second).getProgramID());
                return Integer.valueOf(intLeft).compareTo(Integer.valueOf(intRight));
            }
        });
        MyLog.info("Sort ProgramNR: " + items);
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                Boolean a = ((ProgramExtItem) first).isFavorite();
                Boolean b = ((ProgramExtItem) second).isFavorite();
                // Comparing b to a puts true before false. When first is a favorite and second is
                // not, false.compareTo(true) is negative, so first stays ahead.
                return Boolean.valueOf(b).compareTo(a);
            }
        });
        MyLog.info("Sort Favorie: " + items);
    }
}
