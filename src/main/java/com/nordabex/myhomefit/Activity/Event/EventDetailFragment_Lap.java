/*
 * Shows a workout analysis as a lap table in a RecyclerView. The fragment gets an AnalyseViewModel
 * shared with its activity and observes its workout data. On each emission, lapSummary turns the
 * AnalyseData into a flat list of EventItem rows, and the adapter receives that list while the
 * scroll position is kept across the swap. Sport sessions are split into laps of a fixed distance,
 * each row showing cumulative time, cumulative distance, lap time and, for stroke data, a
 * per-minute rate. Warm-up, cool-down and pause sessions each get a single total duration and
 * distance row.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;

public class EventDetailFragment_Lap extends Fragment {
    private RecyclerView eventList;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Set in onAttach and used in onCreateView to build the layout manager, so it is only valid
     * while the fragment is attached.
     */
    private Context context;
    /**
     * positionIndex and topOffset are written by saveRecylingViewPos and read by
     * restoreRecylingViewPos around each data replacement; they carry no meaning between
     * emissions.
     */
    private int positionIndex;
    private int topOffset;
    private AnalyseViewModel analyseViewModel;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyHomeFIT myHomeFIT = (MyHomeFIT) requireActivity().getApplication();
        AnalyseWorkerFactory factory = new AnalyseWorkerFactory(myHomeFIT.appContainer.analyseWorker);
        // Scoped to the activity, so every fragment of the same activity that asks this way gets
        // the same instance; the factory supplies the analyseWorker from the application's
        // container.
        analyseViewModel = new ViewModelProvider(requireActivity(), factory).get(AnalyseViewModel.class);
    }

    // VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_detail_lap, container, false);
        eventList = (RecyclerView) view.findViewById(R.id.eventlist);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(linearLayoutManager);
        eventList.setItemAnimator(new DefaultItemAnimator());
        EventAdapter eventAdapter = new EventAdapter();
        eventList.setAdapter(eventAdapter);

        // The observer is bound to the fragment's view lifecycle. Each
        // emission replaces the whole list.
        analyseViewModel.getAnalyseWorkoutData().observe(getViewLifecycleOwner(), analyseData -> {

            // A null emission leaves the current rows and scroll position untouched.
            if (analyseData == null) return;
            saveRecylingViewPos();
            eventAdapter.setData(lapSummary(analyseData));
            // Reapplies the scroll position saved before setData, so the list keeps its
            // place when new data arrives.
            restoreRecylingViewPos();
        });
        return view;

    }


    private void saveRecylingViewPos() {
        // Returns RecyclerView.NO_POSITION when nothing is laid out yet, which makes the restore
        // step a no-op.
        positionIndex = linearLayoutManager.findFirstVisibleItemPosition();

        View startView = eventList.getChildAt(0);
        // The top is measured relative to the top padding so scrollToPositionWithOffset puts the
        // first visible item back at the same pixel; with no child view the offset falls back to
        // 0.
        topOffset = (startView == null) ? 0 : (startView.getTop() - eventList.getPaddingTop());
    }

    private void restoreRecylingViewPos() {
        if (positionIndex != RecyclerView.NO_POSITION)
            linearLayoutManager.scrollToPositionWithOffset(positionIndex, topOffset);

    }

    /**
     * Builds the rows per session in block-list order, and every session ends with an empty
     * EventItem. Each Sport session and each WarmUp, CoolDown or Pause session needs at least one
     * SportData sample, because get(0) or get(size - 1) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<EventItem> lapSummary(AnalyseData analyseData) {
        // Array for Recycling View
        ArrayList<EventItem> eventItemArrayList = new ArrayList<>();

        int lapDistance = analyseData.getEvent_Hometrainer_Lap_Distance();

// Wheel round/minute or Stroke/minute
        String text_wheel_round_TakTzal = getString(R.string.universaltext_rpm);
        if (analyseData.isStroke())
            text_wheel_round_TakTzal = getString(R.string.universaltext_spm);

        // Sportabschnitte zaehlen

        int sportAbschnittCount = 0;
        // Counted in a first pass so the header choice below (numbered section versus plain
        // workout label) is known before any Sport rows are built.
        for (AnalyseSession analyseSession : analyseData.getAnalyseDataBlockList()) {
            if (analyseSession.getAnalyseTyp() == SportDataTyp.Sport)
                sportAbschnittCount++;
        }
        int abschnitt = 0;
        for (AnalyseSession analyseSession : analyseData.getAnalyseDataBlockList()) {

            switch (analyseSession.getAnalyseTyp()) {
                case Sport -> {
                    abschnitt++;
                    // Wenn es mehr als einen Sportabschnitt gibt diesen anzeigen
                    if (sportAbschnittCount > 1)
                        eventItemArrayList.add(new EventItem(getString(R.string.eventlist_fragment_Abschnitte) + " " + abschnitt));
                    else
                        eventItemArrayList.add(new EventItem(getString(R.string.universaltext_workout)));

                    // Zeit  Meter  Zeit/Runde  Takt
                    if (analyseData.isStroke())
                        eventItemArrayList.add(new EventItem(getString(R.string.universaltext_zeit), "", getString(R.string.universaltext_meter), "", getString(R.string.universaltext_zeit) + "/" + lapDistance, "", text_wheel_round_TakTzal, ""));
                    else
                        eventItemArrayList.add(new EventItem(getString(R.string.universaltext_zeit), "", getString(R.string.universaltext_meter), "", getString(R.string.universaltext_zeit) + "/" + lapDistance, "", "", ""));
                    ArrayList<SportData> sportDataArrayList = analyseSession.getSportData();

                    // The first sample is the baseline for the first lap; distance, time and
                    // strokes are read as cumulative values and differenced against it.
                    int meterStarLap = sportDataArrayList.get(0).getDistanceInMeter();
                    int secondStarLap = sportDataArrayList.get(0).getAllTimeInSecond();
                    int strokeAndWheelStartLap = sportDataArrayList.get(0).getStrokes();
                    // Lap boundaries are absolute distances: with a start of 0 and lapDistance
                    // 500, the first boundary is 500.
                    int meterFinishLap = meterStarLap + lapDistance;
                    int laps = 1;
                    boolean summarize = true;
                    for (int i = 0; i < sportDataArrayList.size(); i++) {

                        // A lap closes on the first sample whose distance reaches the boundary.
                        // Example with lapDistance 500 and samples at 0, 480, 510, 990, 1020,
                        // 1100: rows are emitted at 510 and 1020, and the remainder up to 1100 is
                        // added after the loop.
                        if (meterFinishLap <= sportDataArrayList.get(i).getDistanceInMeter()) {

                            float meterRow = sportDataArrayList.get(i).getDistanceInMeter() - meterStarLap;

                            float secondRow = sportDataArrayList.get(i).getAllTimeInSecond() - secondStarLap;
                            float strokeAndWheelRow = sportDataArrayList.get(i).getStrokes() - strokeAndWheelStartLap;

                            // Clamping the time to at least one second keeps the division below
                            // finite when two samples share a timestamp.
                            if (secondRow < 1)
                                secondRow = 1;
                            // Rate per minute from the stroke delta over the lap time, truncated:
                            // 50 strokes in 120 s gives (50 / 120) * 60 = 25.
                            int sm = (int) ((strokeAndWheelRow / secondRow) * 60);

                            MyLog.info("Lap: " + laps + " LapStart: " + meterStarLap + " LapEnd: " + meterFinishLap + " LapDiff: " + meterRow + " TimeStart: " + secondStarLap + " TimeEnd: " + sportDataArrayList.get(i).getAllTimeInSecond() + " TimeDiff: " + secondRow + " StrokStart: " + strokeAndWheelStartLap + " StrokeEnd: " + sportDataArrayList.get(i).getStrokes() + " sm: " + sm);

                            // Only stroke data fills the rate columns; otherwise the rate is
                            // computed for the log line but left blank in the row.
                            if (analyseData.isStroke())
                                eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sportDataArrayList.get(i).getAllTimeInSecond()), "", String.valueOf(sportDataArrayList.get(i).getDistanceInMeter()), "", new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", String.valueOf(sm), text_wheel_round_TakTzal));
                            else
                                eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sportDataArrayList.get(i).getAllTimeInSecond()), "", String.valueOf(sportDataArrayList.get(i).getDistanceInMeter()), "", new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", "", ""));

                            // The boundary advances from the previous boundary, not from the
                            // sample, so laps do not drift. In the example the lap starting at 510
                            // still closes at 1000, not at 1010.
                            meterFinishLap = meterFinishLap + lapDistance;
                            meterStarLap = sportDataArrayList.get(i).getDistanceInMeter();
                            secondStarLap = sportDataArrayList.get(i).getAllTimeInSecond();
                            strokeAndWheelStartLap = sportDataArrayList.get(i).getStrokes();
                            laps++;
                            // Once a lap ends at or beyond the last sample's distance, nothing
                            // remains, so the trailing partial-lap row is suppressed.
                            if (meterStarLap >= sportDataArrayList.get(sportDataArrayList.size() - 1).getDistanceInMeter()) {
                                summarize = false;
                            }
                        }

                    }
// Die letzte Zeile summieren
                    if (summarize) {
                        // Adds the unfinished last lap from the last lap start to the final
                        // sample, using the same time clamp and rate formula as the lap rows.
                        int i = sportDataArrayList.size() - 1;
                        float meterRow = sportDataArrayList.get(i).getDistanceInMeter() - meterStarLap;
                        float secondRow = sportDataArrayList.get(i).getAllTimeInSecond() - secondStarLap;
                        float strokeRow = sportDataArrayList.get(i).getStrokes() - strokeAndWheelStartLap;

                        if (secondRow < 1)
                            secondRow = 1;
                        int sm = (int) ((strokeRow / secondRow) * 60);
                        if (analyseData.isStroke())
                            eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sportDataArrayList.get(i).getAllTimeInSecond()), "", String.valueOf(sportDataArrayList.get(i).getDistanceInMeter()), "", new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", String.valueOf(sm), text_wheel_round_TakTzal));
                        else
                            eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sportDataArrayList.get(i).getAllTimeInSecond()), "", String.valueOf(sportDataArrayList.get(i).getDistanceInMeter()), "", new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", "", ""));

                    }
                }
                // WarmUp, CoolDown and Pause share one layout: a title, a duration/meter header
                // and one row of last sample minus first sample for time and distance. A
                // single-sample session therefore shows 0 and 0.
                case WarmUp -> {
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_warmup)));
// ZEILE 1
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
// Zeile 2
                    int secondRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getAllTimeInSecond() - analyseSession.getSportData().get(0).getAllTimeInSecond();
                    int meterRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getDistanceInMeter() - analyseSession.getSportData().get(0).getDistanceInMeter();
                    eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", String.valueOf(meterRow), "", "", "", "", ""));
                }

                case CoolDown -> {
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_cooldown)));
// ZEILE 1
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
// Zeile 2
                    int secondRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getAllTimeInSecond() - analyseSession.getSportData().get(0).getAllTimeInSecond();
                    int meterRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getDistanceInMeter() - analyseSession.getSportData().get(0).getDistanceInMeter();
                    eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", String.valueOf(meterRow), "", "", "", "", ""));
                }

                case Pause -> {
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_erholung)));
// ZEILE 1
                    eventItemArrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
// Zeile 2
                    int secondRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getAllTimeInSecond() - analyseSession.getSportData().get(0).getAllTimeInSecond();
                    int meterRow = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getDistanceInMeter() - analyseSession.getSportData().get(0).getDistanceInMeter();
                    eventItemArrayList.add(new EventItem(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(secondRow), "", String.valueOf(meterRow), "", "", "", "", ""));
                }

            }
            // Appended after every session's rows whatever its type, so any type the switch does
            // not handle contributes only this item.
            eventItemArrayList.add(new EventItem());
        }

        // The list is rebuilt from scratch on each call; the adapter's setData replaces its whole
        // contents with it.
        return eventItemArrayList;
    }
}
