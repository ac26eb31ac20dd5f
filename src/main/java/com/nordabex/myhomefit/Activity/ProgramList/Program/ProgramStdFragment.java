/*
 * Shows the fixed standard training programs for the active home trainer in a RecyclerView, with
 * favorites first. When the activity is created, it reads the programs from the fixed database and
 * decodes each row's packed float array into segment items. It then looks up each program's
 * favorite flag in the general program database, sorts the list and gives it to a
 * ProgramFavoriteAdapter. Item clicks go to mListener. A favorite toggle is written back to the
 * database, and the list is re-sorted and pushed into the adapter again. The context and trainer
 * come from onAttach and onCreate, which the fragment lifecycle runs before onActivityCreated
 * needs them.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramItemCallback;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProgramStdFragment extends AbstractFragment implements
        FlexibleAdapter.OnItemClickListener, ProgramItemCallback {

    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Set in onAttach; used to open both databases when the list is built and when a favorite is
     * toggled.
     */
    private Context context;
    /**
     * The active trainer, taken from the AktivSettings singleton in onCreate; it filters which
     * standard programs the query returns.
     */
    private Hometrainer hometrainer;

    /**
     * Created in initializeRecyclerView; onItemClick and onFavoriteClickChange both read its
     * current items.
     */
    private ProgramFavoriteAdapter mAdapter;

    public static ProgramStdFragment newInstance(int columnCount) {
        ProgramStdFragment fragment = new ProgramStdFragment();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AktivSettings aktivSettings = AktivSettings.getInstance();
        hometrainer = aktivSettings.getAktivHometrainer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_programstd, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because initializeRecyclerView needs getView() and
        // getActivity() to find the RecyclerView.
        initializeRecyclerView(savedInstanceState);
    }

    private void initializeRecyclerView(Bundle savedInstanceState) {

        // Initialize items and Adapter
        List<IFlexible> mItemList = getDatabaseList();
        // Sorting before the adapter sees the list means the first display already shows favorites
        // first.
        this.sortList(mItemList);

        FlexibleAdapter.useTag("ProgramFragment");

        mAdapter = new ProgramFavoriteAdapter(mItemList ,this.getActivity(),true);

        FragmentActivity act = getActivity();
        View v = getView();

        // Without an activity and an inflated view, the adapter is still built but is not attached
        // and gets no click listener.
        if ((act != null) && (v != null)) {
            // Set the RecyclerView view and its Layout Manager
            mRecyclerView = v.findViewById(R.id.recyclerView);

            // Large tablets in landscape get the staggered grid; every other case gets a linear
            // list.
            if (Utils.isLargeTabletAndLandscape(act)) {
                mRecyclerView.setLayoutManager(createNewStaggeredGridLayoutManager());
            } else {
                mRecyclerView.setLayoutManager(createNewLinearLayoutManager());
            }

            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            mAdapter.addListener(this);
        }

        mListener.onFragmentChange(null, mRecyclerView, 0);
    }

    /**
     * Builds one ProgramStdItem per row of the filtered standard-program cursor. It returns null
     * when the query gives no cursor, and an empty list when the cursor has no rows.
     */
    public List<IFlexible> getDatabaseList() {

        List<IFlexible> mList = null;

        Database_Fixed db = new Database_Fixed(context);
        Database_Allgemein_Program db_prog = new Database_Allgemein_Program(context);

        Cursor prgCursor = db.getFilteredData_ProgramSTD(hometrainer);
        if (prgCursor == null) {
            db.closeDatabase();
            return null;
        }

        mList = new ArrayList<>();
        Cursor c = prgCursor;    //  alias
        if (c.moveToFirst()) {
            do {

                int idx_PrgID = c.getColumnIndex("program_std_id");
                int idx_Prgtyp = c.getColumnIndex("program_std_typ");
                int idx_PrgName = c.getColumnIndex("program_std_name");
                int idx_inclineen = c.getColumnIndex("program_std_has_incline");
                int idx_levelen = c.getColumnIndex("program_std_has_level");
                int idx_program = c.getColumnIndex("program_std_dataarray");

                int id; ProgramTyp prgtyp; String title; boolean inclineen; boolean levelen; String datastr; float[] data;

                id      = c.getInt(idx_PrgID);
                prgtyp  = ProgramTyp.fromId(c.getInt(idx_Prgtyp));
                title   = c.getString(idx_PrgName);

                // The flag columns are read as text, parsed as float and truncated, so "1" or
                // "1.0" give true, while "0" or "2" give false.
                inclineen = (Float.valueOf(c.getString(idx_inclineen)).intValue() == 1);
                levelen   = (Float.valueOf(c.getString(idx_levelen)).intValue() == 1);

                datastr = c.getString(idx_program);
                data    = Utils.stringToFloatArray(datastr);
                ArrayList<ProgramExtProgramItem> pulist = null;

                // Each program segment is stored as 6 consecutive values
                if ((data.length != 0) && ((data.length % 6) == 0)) {

                    // Segment i reads data[i*6] to data[i*6+5]; for example, 18 values give three
                    // segments, and the second uses data[6..11]. Values 0 and 2 become enum ids,
                    // and the last constructor argument is always 0.
                    pulist = new ArrayList<>();

                    int i = 0;
                    for (; i < (data.length / 6); i++) {
                        ProgramExtProgramItem pui = new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL,
                                    ProgramBereichTyp.fromId((int) data[i * 6 + 0]),
                                                             data[i * 6 + 1],
                                        ProgramZielTyp.fromId((int) data[i * 6 + 2]),
                                                             data[i * 6 + 3],
                                                             data[i * 6 + 4],
                                                             data[i * 6 + 5],
                                                    0);

                        pulist.add(pui);
                    }
                } else {
                    // An empty or misaligned array is only logged; the item is still added, with a
                    // null segment list.
                    MyLog.error("Fehler in der Datenbank Fixed: Keine Programm Daten ID: " + id);
                }

                // The adapter id gets the "STD_" prefix, while the numeric id stays available for
                // sorting and the favorite lookup.
                ProgramStdItem psi = new ProgramStdItem("STD_" + id, title, (long)id);
                psi.setTyp(prgtyp);
                psi.setHasIncline(inclineen);
                psi.setHasLevel(levelen);
                psi.setProgramExtItems(pulist);
                // The favorite state is keyed by the ProgramSTD category and the numeric id.
                psi.setFavorite(db_prog.getProgramFavorite(ProgramFavourite.ProgramSTD, (long)id));

                mList.add(psi);

            } while (c.moveToNext());

        }

        if (!prgCursor.isClosed())
            prgCursor.close();

        db.closeDatabase();
        return mList;
    }


    @Override public boolean onItemClick(View view, int position) {
        MyLog.info("");

        // The item comes from the adapter's current order, and the listener receives it with a
        // fixed 0 argument.
        IFlexible item = mAdapter.getItem(position);

        if (mListener != null) {
            mListener.onClick(item, 0);
        }

        return false;
    }

    @Override public void onFavoriteClickChange(int pos) {
        MyLog.info("pos: " + pos);

        // Works on a copy of the adapter's current items; pos is the holder's adapter position
        // taken at click time, so it indexes that same order.
        List<IFlexible> mItemList = new ArrayList<>(mAdapter.getCurrentItems());

        if (mItemList.isEmpty())
            return;

        ProgramStdItem selItem = ((ProgramStdItem)mItemList.get(pos));
        // The toggle happens in memory first and is then persisted, so the stored value matches
        // the one the re-sort uses.
        selItem.setFavorite(!selItem.isFavorite());

        MyLog.info(selItem.toString());

        Database_Allgemein_Program db_prog = new Database_Allgemein_Program(context);
        db_prog.setProgramFavorite(ProgramFavourite.ProgramSTD, selItem.getProgramID(), selItem.isFavorite());

        this.sortList(mItemList);

        // Hands the re-sorted list to the adapter, which moves the toggled program into or out of
        // the favorites block.
        this.mAdapter.updateDataSet(mItemList);
    }

    /**
     * Sorts in two passes: first by program id ascending, then by favorite with true first.
     * Collections.sort is stable, so the id order holds inside each group: ids 3, 1, 2 with 2 as a
     * favorite end up as 2, 1, 3. Every element must be a ProgramStdItem, or the casts throw.
     */
    private void sortList(List<IFlexible> list) {

        if ((list == null) || (list.isEmpty())) {
            MyLog.info("List is empty");
            return;
        }

        MyLog.info("Original: " + list);
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {

                Long lv = ((ProgramStdItem) lhs).getProgramID();
                Long rv = ((ProgramStdItem) rhs).getProgramID();

                return lv.compareTo(rv);
            }

        });
        MyLog.info("Sort ProgramNR: " + list);

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {

                Boolean lv = ((ProgramStdItem) lhs).isFavorite();
                Boolean rv = ((ProgramStdItem) rhs).isFavorite();

                // The swapped arguments put true before false, because Boolean orders false before
                // true.
                return rv.compareTo(lv);
            }

        });
        MyLog.info("Sort Favorie: " + list);
    }


}
