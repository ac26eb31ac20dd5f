/*
 * Shows the built-in map tracks as a list of four fixed entries, each filled from Utils lookups by
 * index. Tapping a row posts an EventBus message carrying the entry's GPX file name with ".gpx"
 * appended, and the floating button posts an import request. Large tablets in landscape get a
 * two-column grid, other devices a vertical list. onCreateView relies on the context stored in
 * onAttach, which the fragment lifecycle runs first.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.content.Context;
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
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProgramMapsListFragment extends Fragment {

    private static final String KEY_PROGRAM_SELECTION = "KEY_PROGRAM_SELECTION";
    /**
     * Set in onAttach and used in onCreateView for the Utils lookups, layout managers and the
     * touch listener.
     */
    private Context context;

    private RecyclerView programList;

    /**
     * Always attaches an empty argument bundle, so getArguments is non-null and onCreate logs.
     */
    public static ProgramMapsListFragment newInstance() {
        ProgramMapsListFragment fragment = new ProgramMapsListFragment();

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

        if (getArguments() != null) {
            MyLog.info("getArguments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Fragment einbinden
        View v_ProgramList = inflater.inflate(R.layout.fragment_programlist, container, false);

        this.programList = v_ProgramList.findViewById(R.id.programlist);

        // The floating button is made visible here and starts the importer when clicked.
        FloatingActionButton btn_importer = v_ProgramList.findViewById(R.id.activity_programextlist_fab);
        btn_importer.setVisibility(View.VISIBLE);
        btn_importer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startImporter();
            }
        });

        ArrayList<ProgramMapsListItem> programMapsListItems = new ArrayList<>();

        // Builds exactly four entries for indexes 0 to 3. The list order equals the index, so a
        // clicked position maps back to the same item.
        for (int idx = 0; idx < 4; idx++) {
            ProgramMapsListItem item = new ProgramMapsListItem();
            item.setName(Utils.getProgramMapsNameForID(context, idx));
            item.setNotice(Utils.getProgramMapsNoticeForID(context, idx));
            item.setGpxDateiname(Utils.getProgramMapsDateinameForID(context, idx));
            programMapsListItems.add(item);
        }

        final ProgramMapsAdapter programMapsAdapter = new ProgramMapsAdapter(programMapsListItems);

        //Spaltenlayout umsetzen
        if (Utils.isLargeTabletAndLandscape(context)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            programList.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            programList.setLayoutManager(llm);
        }

        // Declares that item changes do not change the RecyclerView's own size, which lets it skip
        // relayout of itself.
        programList.setHasFixedSize(true);

        // adding custom animation to recyclerview
        programList.setItemAnimator(new DefaultItemAnimator());

        // settig up adapter for recyclerview
        programList.setAdapter(programMapsAdapter);

        // Only a tap acts; long press and both swipes are empty.
        programList.addOnItemTouchListener(new RecyclerTouchListener(context, programList, new RecyclerTouchListener.OnTouchActionListener() {

            @Override
            public void onClick(View view, final int position) {

                MyLog.info("UID: " + position);

                // Reads the clicked position directly from the list the adapter shows. The local
                // list is captured by this anonymous class.
                String gpxDateiName = programMapsListItems.get(position).getGpxDateiname();
                MyLog.info("gpxDateiName: " + gpxDateiName);

                startTarget(gpxDateiName);
            }

            @Override
            public void onLongPress(View view, int position) {

            }

            @Override
            public void onRightSwipe(View view, int position) {

            }

            @Override
            public void onLeftSwipe(View view, int position) {

            }

        }));

        if (programMapsAdapter.getItemCount() == 0) {
            MyLog.info("Kein Programm gefunden!");
        }

        return v_ProgramList;
    }

    /**
     * Appends the extension and posts MSG_FROM_FRAGMENT with code 2 and the file name. For
     * example, a base name "track" is sent as "track.gpx".
     */
    private void startTarget(String gpxDateiName) {
        gpxDateiName = gpxDateiName + ".gpx";
        MyLog.info("" + gpxDateiName);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 2, gpxDateiName));
    }

    /**
     * Posts MSG_FROM_FRAGMENT with code 3 and no payload, the same code ProgramOwnMapsListFragment
     * sends for its import button.
     */
    private void startImporter() {
        MyLog.info("");
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_FROM_FRAGMENT, 3));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
