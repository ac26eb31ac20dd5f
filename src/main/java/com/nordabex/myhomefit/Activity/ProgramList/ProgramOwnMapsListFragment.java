/*
 * Lists the user's imported tracks from Database_Allgemein through ProgramOwnMapsCursorAdapter.
 * onCreateView loads a first cursor. Each onResume registers with EventBus and reloads through
 * updateProgramList, which also runs after a delete and on an MSG_UPDATE_VIEW event. A tap posts
 * the track's row id with code 4. A long press offers deletion behind a confirmation dialog. The
 * floating menu posts code 3 for import and code 5 for the editor.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgramOwnMapsListFragment extends Fragment {

    private static final String KEY_PROGRAM_SELECTION = "KEY_PROGRAM_SELECTION";
    /**
     * Set in onAttach and used for the database, the layout managers, the touch listener and the
     * delete dialog.
     */
    private Context context;

    private RecyclerView programList;
    /**
     * Created in onCreateView and reused by updateProgramList and the delete handler. Both need
     * onCreateView to have run, which the lifecycle ensures before onResume.
     */
    private Database_Allgemein database_allgemein;
    /**
     * The cursor the current adapter reads from. The fragment closes it only after a new adapter
     * has replaced it.
     */
    private Cursor currentCursor;

    public static ProgramOwnMapsListFragment newInstance() {
        ProgramOwnMapsListFragment fragment = new ProgramOwnMapsListFragment();

        Bundle args = new Bundle();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Fragment einbinden
        View v_ProgramList = inflater.inflate(R.layout.fragment_programlist, container, false);

        this.programList = v_ProgramList.findViewById(R.id.programlist);

        FloatingActionMenu flMenu = v_ProgramList.findViewById(R.id.activity_programextlist_fab);
        flMenu.setVisibility(View.VISIBLE);

        FloatingActionButton menu_import = v_ProgramList.findViewById(R.id.menu_importgpx);
        menu_import.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startImporter();
            }
        });

        FloatingActionButton menu_editor = v_ProgramList.findViewById(R.id.menu_editor);
        menu_editor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startEditor();
            }
        });

        database_allgemein = new Database_Allgemein(context);

        // The first cursor comes from getAllData_Track. closeDatabase is called right after the
        // adapter is built, while the adapter keeps the cursor.
        currentCursor = database_allgemein.getAllData_Track();
        final ProgramOwnMapsCursorAdapter programOwnMapsCursorAdapter = new ProgramOwnMapsCursorAdapter(context, currentCursor);
        database_allgemein.closeDatabase();

        //Spaltenlayout umsetzen
        if (Utils.isLargeTabletAndLandscape(context)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            programList.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            programList.setLayoutManager(llm);
        }

        programList.setHasFixedSize(true);

        // adding custom animation to recyclerview
        programList.setItemAnimator(new DefaultItemAnimator());

        // settig up adapter for recyclerview
        programList.setAdapter(programOwnMapsCursorAdapter);

        programList.addOnItemTouchListener(new RecyclerTouchListener(context, programList, new RecyclerTouchListener.OnTouchActionListener() {

            @Override
            public void onClick(View view, final int position) {
                // Checks that the list and its adapter are set. The value sent is the adapter's
                // item id for the row, not the position.
                if (programList != null && programList.getAdapter() != null) {
                    final long id = programList.getAdapter().getItemId(position);

                    MyLog.info("UID: " + id);

                    startTarget(id);
                }
            }

            @Override
            public void onLongPress(View view, int position) {
                // A one-entry menu, so which == 0 is the only case that deletes.
                final CharSequence[] item = {getString(R.string.universaltext_loeschen)};

                if (programList != null && programList.getAdapter() != null) {
                    final long uid = programList.getAdapter().getItemId(position);
                    MyLog.info("UID: " + uid);

                    // The chooser uses the activity as its context. The confirmation dialog in
                    // showDeleteTrack uses the context stored in onAttach.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(item, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    showDeleteTrack(uid);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }

            }

            @Override
            public void onRightSwipe(View view, int position) {

            }

            @Override
            public void onLeftSwipe(View view, int position) {

            }

        }));

        // Logs when the track table returned no rows.
        if (programOwnMapsCursorAdapter.getItemCount() == 0) {
            MyLog.info("Kein Programm gefunden!");
        }

        return v_ProgramList;
    }

    private void startImporter() {
        MyLog.info("");
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 3));
    }

    private void startEditor() {
        MyLog.info("");
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 5));
    }

    /**
     * Posts MSG_FROM_FRAGMENT with code 4 and the track's row id.
     */
    private void startTarget(long id) {
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 4, id));
    }


    /**
     * Registers before reloading, and pairs with the unregister in onPause, so onEvent only
     * receives events while the fragment is resumed. Reloading on every resume picks up tracks
     * changed while the fragment was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        updateProgramList();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the positive button deletes. The negative button has no listener and just closes the
     * dialog.
     */
    private void showDeleteTrack(final long uid) {
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.programListFragment_Loeschdialog_Title))
                .setMessage(getString(R.string.programListFragment_Loeschdialog_message))
                .setPositiveButton(getString(R.string.universaltext_ja), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.info("Löschen ausgewählt");
                        MyLog.info("UID: " + uid);
                        // Deletes by row id, then reloads so the removed row disappears from the
                        // list.
                        database_allgemein.delete_Track(uid);
                        updateProgramList();
                    }
                })
                .setNegativeButton(getString(R.string.universaltext_nein), null)
                .show();
    }

    /**
     * Keeps the old cursor, queries a fresh one and wraps it in a new adapter. swapAdapter with
     * true removes and recycles the existing row views. The old cursor is closed only after the
     * swap, so the list is never bound to a closed cursor. On the first resume the old cursor is
     * the one opened in onCreateView.
     */
    private void updateProgramList() {

        Cursor oldCursor = currentCursor;
        currentCursor = database_allgemein.getAllData_Track();
        final ProgramOwnMapsCursorAdapter programOwnMapsCursorAdapter = new ProgramOwnMapsCursorAdapter(getActivity(), currentCursor);
        programList.swapAdapter(programOwnMapsCursorAdapter, true);
        if (oldCursor != null) {
            oldCursor.close();
        }
        database_allgemein.closeDatabase();

    }

    /**
     * Runs on the main thread, as the list update requires. Only MSG_UPDATE_VIEW triggers a
     * reload; every other event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        switch (event.index) {

            case MSG_UPDATE_VIEW:
                MyLog.info("event: " + event.index.toString());
                updateProgramList();
                break;

            default:
                break;
        }
    }


}
