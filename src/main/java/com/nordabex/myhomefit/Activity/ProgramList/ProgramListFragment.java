/*
 * Lists the programs of one type, taken from the fragment arguments and read from the database.
 * Large landscape tablets get two columns and other devices a single vertical list. A tap posts an
 * EventBus event with code 1 and the row's uid. A long press on types above iConsole offers edit,
 * which posts code 0 with the uid, and delete, which asks for confirmation, removes the row and
 * reloads. The adapter is rebuilt with a new cursor on every resume and after each delete.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.nordabex.myhomefit.Fields.ProgrammTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionMenu;

import org.greenrobot.eventbus.EventBus;

// Liste aller verfügbaren Programme zum auswählen

public class ProgramListFragment extends Fragment {

    /**
     * Argument key that carries the program type filter from newInstance to onCreate.
     */
    private static final String KEY_PROGRAM_SELECTION = "KEY_PROGRAM_SELECTION";
    private Context               context;
    private String                programTypSelected;  // ausgewählter Programmtyp
    private RecyclerView          programList;
    private Database_Allgemein    database_allgemein;

    /**
     * The type goes into the arguments because the framework keeps them when it recreates the
     * fragment through the empty constructor.
     */
    public static ProgramListFragment newInstance(String programTyp) {
        ProgramListFragment fragment = new ProgramListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PROGRAM_SELECTION, programTyp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment.
     */
    public ProgramListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept from onAttach because it is set before onCreateView, which uses it
        // for the database, the adapter and the layout managers.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programlist, container, false);

        programList = rootView.findViewById(R.id.programlist);

        // Clicking this menu would post an editor event with id -1 instead of a row uid. The menu
        // is hidden straight away.
        FloatingActionMenu mMenu = rootView.findViewById(R.id.activity_programextlist_fab);

        mMenu.setVisibility(View.GONE);

        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditor(-1);
            }
        });

        // The helper is kept in a field because the touch handlers, the delete dialog and
        // updateProgramList query it later.
        database_allgemein = new Database_Allgemein(context);
        ProgramCursorAdapter programCursorAdapter = new ProgramCursorAdapter(context, database_allgemein.getFilteredData_Program(programTypSelected));
        database_allgemein.closeDatabase();

        if (Utils.isLargeTabletAndLandscape(context)) {
            GridLayoutManager lLayoutManager = new GridLayoutManager(context, 2);
            programList.setLayoutManager(lLayoutManager);
        } else {
            LinearLayoutManager lLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            programList.setLayoutManager(lLayoutManager);
        }

        // setHasFixedSize tells RecyclerView that changes to the adapter don't change the list's
        // own size, so it can skip a full relayout.
        programList.setHasFixedSize(true);

        programList.setItemAnimator(new DefaultItemAnimator());

        programList.setAdapter(programCursorAdapter);

        // RecyclerTouchListener reports taps and long presses with adapter positions. The two
        // swipe callbacks do nothing.
        programList.addOnItemTouchListener(new RecyclerTouchListener(context,
                programList,
                new RecyclerTouchListener.OnTouchActionListener() {
                    @Override
                    public void onClick(View view, int position) {
                        long uid;
                        if (programList != null) {
                            if (programList.getAdapter() != null) {
                                // The position is turned into the stored uid at once, so the event
                                // sent on carries the uid and not the list position.
                                uid = programList.getAdapter().getItemId(position);
                                MyLog.info("UID: " + uid);

                                database_allgemein.getUIDData_Program(uid);        // lese Datensatz

                                startTarget(uid);
                            }
                        }
                    }

                    @Override
                    public void onLongPress(View view, final int position) {
                        CharSequence[] items = {getString(R.string.universaltext_edit),
                                getString(R.string.universaltext_loeschen)};

                        if (programList != null) {
                            if (programList.getAdapter() != null) {
                                final long uid = programList.getAdapter().getItemId(position);
                                MyLog.info("UID: " + uid);

                                // zeige editor nur bei Programmen mit Typ oberhalb von iConsole
                                if (database_allgemein.getUIDData_Program(uid).getTyp().id() > ProgrammTyp.iConsole.id()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            // Index 0 is the edit entry and index 1 the delete
                                            // entry, in the same order as the items array.
                                            switch (item) {
                                                case 0: {            // EDIT
                                                    startEditor(uid);
                                                    break;
                                                }
                                                case 1: {            // Delete
                                                    // Delete receives the position, not the uid. It
                                                    // looks the uid up again only after the user
                                                    // confirms.
                                                    showDeleteProgram(position);
                                                    break;
                                                }
                                            }
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onRightSwipe(View view, int position) {

                    }

                    @Override
                    public void onLeftSwipe(View view, int position) {

                    }
                }));

        if (programCursorAdapter.getItemCount() == 0) {
            MyLog.info("Kein Programm gefunden!");
        }

        return rootView;
    }

    /**
     * Code 0 marks editor requests and separates them from the code 1 that startTarget posts on
     * the same MSG_FROM_FRAGMENT event.
     */
    private void startEditor(long uid) {
        /*
        Weiterleitung zu Editor mit UID
        */
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 0, uid));
    }

    private void startTarget(long uid) {
        /*
        Weiterreichen der UID
        */
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 1, uid));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up programs that were added or changed while another
        // screen was in front.
        updateProgramList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the positive button deletes anything. The negative button has no listener and just
     * closes the dialog.
     */
    private void showDeleteProgram(final int position) {
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.programListFragment_Loeschdialog_Title))
                .setMessage(getString(R.string.programListFragment_Loeschdialog_message))
                .setPositiveButton(getString(R.string.universaltext_ja),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MyLog.info("Löschen ausgewählt");
                                if (programList != null) {
                                    if (programList.getAdapter() != null) {
                                        long uid = programList.getAdapter().getItemId(position);
                                        MyLog.info("UID: " + uid);
                                        database_allgemein.deleteRow_Program(uid);
                                        // The adapter is swapped right after deleting so the
                                        // removed program disappears from the list.
                                        updateProgramList();
                                    }
                                }
                            }
                        })

                .setNegativeButton(getString(R.string.universaltext_nein), null)
                .show();
    }

    /*
    Liste der Programmtabelle aktualisieren
     */
    private void updateProgramList() {
        // Passing true to swapAdapter drops the existing views, so every row is bound again from a
        // new cursor with the current filtered rows.
        programList.swapAdapter(new ProgramCursorAdapter(getActivity(), database_allgemein.getFilteredData_Program(programTypSelected)), true);
        database_allgemein.closeDatabase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the filter stays an empty string. With arguments but no such key,
        // getString returns null.
        programTypSelected = "";                                                    // Standardauswahl aktivieren
        if (getArguments() != null) {                                                // Auswahl gefunden!
            programTypSelected = getArguments().getString(KEY_PROGRAM_SELECTION);   //   deshalb Auswahl aktualisieren!
        }
    }
}
