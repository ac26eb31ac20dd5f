/*
 * Shows the results of one recorded workout as a vertical list, in one of three views. newInstance
 * packs a page number and a workout id into the fragment arguments, and onCreate unpacks them.
 * onCreateView then builds the list through getAdapterFromEvent, which runs
 * AnalyseSportData.analyseWorkOut on the id and picks mainSummary, chartSummary or lapSummary.
 * Each of those returns a flat list of EventItem rows: headings, label/value/unit rows,
 * multi-column lap rows or chart rows, with contents chosen by the target mode and trainer type
 * the analysis reports. The context saved in onAttach is used for the analysis, the toasts and the
 * theme colours of the charts.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Analyse.AnalyseSportData;
import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Fields.AnalyseDataBlock;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

/**
 * The page and workout id reach the fragment only through the argument bundle, so instances should
 * be made with newInstance; a fragment created without arguments shows the main summary for id 0.
 */
public class EventFragment extends Fragment {

    /**
     * Selects the view built by getAdapterFromEvent: 1 gives charts, 2 gives laps, and 0 or any
     * other value gives the main summary.
     */
    private int page;
    /**
     * Workout id handed to AnalyseSportData.analyseWorkOut; it is 0 when no argument was supplied.
     */
    private long event_UID;
    private Database_Event databaseEvent;
    private RecyclerView eventList;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate and onCreateView; used
     * for the layout manager, toasts, the analysis object and theme colour lookups.
     */
    private Context context;

    /**
     * Stores the page under the int key and the workout id under the long key that onCreate reads
     * back. Fragment arguments are kept by the framework when the fragment is re-created, so a
     * restored fragment shows the same page and workout.
     */
    public static EventFragment newInstance(int someInt, long someLong) {
        EventFragment myFragment = new EventFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putLong("someLong", someLong);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are reset before reading, so a missing bundle and a missing key both end up
        // as page 0 and id 0.
        page = 0;
        event_UID = 0;

        if (getArguments() != null) {
            page = getArguments().getInt("someInt", 0);
            event_UID = getArguments().getLong("someLong", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_eventlist, container, false);

        RecyclerView eventList = rootView.findViewById(R.id.eventlist);
        eventList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        eventList.setItemAnimator(new DefaultItemAnimator());
        // Any exception while analysing or building rows ends up here, for example an index error
        // when a block has no samples. It is logged and a toast is shown, and the list stays
        // without an adapter. A failed analysis does not throw; it returns null, which is set as
        // the adapter after its own toast.
        try {
            eventList.setAdapter(getAdapterFromEvent());
        }
        catch (Exception e) {
            MyLog.error(e.getMessage());
            Toast.makeText(context, R.string.eventactivity_toast_error, Toast.LENGTH_LONG).show();
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateEventList() {
        eventList.swapAdapter(getAdapterFromEvent(), true);
    }

    private EventAdapter getAdapterFromEvent() {
        // A new analysis object is made on every call; the fragment keeps no analysis state
        // between adapters.
        AnalyseSportData analyseSportData = new AnalyseSportData(context);

        // The summary builders are reached only after analyseWorkOut returned true. On failure, a
        // toast is shown and null is returned instead of an adapter.
        if (!analyseSportData.analyseWorkOut(event_UID)) {
            Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
            return null;
        }

        ArrayList<EventItem> eventItems;

        // Page 0, unknown page numbers and negative ones all fall through to the main summary.
        switch (page) {
            case 1:
                eventItems = chartSummary(analyseSportData);
                break;
            case 2:
                eventItems = lapSummary(analyseSportData);
                break;
            default:
                eventItems = mainSummary(analyseSportData);
                break;
        }

        return new EventAdapter(eventItems);
    }

    /**
     * Builds the overview in a fixed section order: times, distance, a trainer-specific section,
     * calories, then power and heart rate when they apply. Rows built from one string are section
     * headings. Rows built from three strings are label, value and unit, with an empty unit for
     * date and duration values.
     */
    private ArrayList<EventItem> mainSummary(AnalyseSportData analyseSportData) {
        ArrayList<EventItem> arrayList = new ArrayList<>();

        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_zeiten)));

        // Start and end are formatted with Joda's medium date-time style for the default locale,
        // in the zone carried by the returned date-time.
        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_start), analyseSportData.getEvent_startDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()), ""));
        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_ende), analyseSportData.getEvent_endDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()), ""));
        // The planned workout time appears only for time and heart-rate targets, while the actual
        // duration on the next row appears for every mode. Both are seconds turned into
        // minute-second text.
        if (analyseSportData.getEvent_Mode() == SportTargetMode.Target_Time || analyseSportData.getEvent_Mode() == SportTargetMode.Target_Heartrate)
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_workoutzeit), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseSportData.getEvent_TargetTime()), ""));
        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_laufzeit), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseSportData.getEvent_timeDuration()), ""));

        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_entfernung)));

        // For a distance target, the goal row comes before the travelled distance; every other
        // mode gets only the travelled distance, in metres.
        switch (analyseSportData.getEvent_Mode()) {
            case Target_Distance:
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_ziel), String.valueOf(analyseSportData.getEvent_TargetDistanceInMeter()), getString(R.string.universaltext_m)));
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_zurueckgelegte_entfernung), String.valueOf(analyseSportData.getEvent_DistanceInMeter()), getString(R.string.universaltext_m)));
                break;
            default:
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_zurueckgelegte_entfernung), String.valueOf(analyseSportData.getEvent_DistanceInMeter()), getString(R.string.universaltext_m)));
        }

        // Exactly one of three sections follows. The two rowing types get total strokes, a
        // calculation note row and average strokes per minute. The three treadmill types get
        // average speed, and every other type gets average revolutions per minute.
        if (analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_FitnessDaten) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_zuege)));
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_gesamt), String.valueOf(analyseSportData.getEvent_Stroke()), getString(R.string.universaltext_zuege)));
            // The one-string-plus-true constructor produces a note row inside the strokes section
            // rather than a value row.
            arrayList.add(new EventItem(getString(R.string.eventListFragment_eventtext_calc), true));
            arrayList.add(new EventItem(getString(R.string.eventListFragment_durchschnitt_gesamtes_workout), String.valueOf(analyseSportData.getEvent_AvgSpm()), getString(R.string.universaltext_spm)));
        } else if (analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_FitShow || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_SmartTreadmill) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_geschwindigkeit)));
            // The average speed from the analysis is divided by 10 before it is formatted with one
            // decimal and labelled km/h.
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_durchschnitt), new MyValueFormatter_Decimal_1Komma().getFormattedValue(analyseSportData.getEvent_AvgSpeed() / 10), getString(R.string.universaltext_kmh)));
        } else {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_umdrehungen_min)));
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_durchschnitt), String.valueOf(analyseSportData.getEvent_AvgRpm()), getString(R.string.universaltext_rpm)));
        }

        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_kalorien)));
        // Calories are listed for every trainer type, with no condition.
        arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_verbraucht), String.valueOf(analyseSportData.getEvent_Calory()), getString(R.string.universaltext_cal)));

        // Power is left out for the FitnessDaten rower, all three treadmill types and
        // SpeedBike_iConsole_2; the eHealth rower and every other type show average watts.
        if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_FitnessDaten && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_eHealth && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_FitShow && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_SmartTreadmill && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.SpeedBike_iConsole_2) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_leistung)));
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_durchschnitt), String.valueOf(analyseSportData.getEvent_AvgWatt()), getString(R.string.universaltext_watt)));
        }

        // The heart-rate section appears when minimum, average or maximum carries data. A minimum
        // of 0 or of exactly 240 does not count on its own. If the average or maximum is positive,
        // the section is shown anyway and the minimum row displays whatever value the analysis
        // holds, 240 included.
        if ((analyseSportData.getEvent_MinHeartrate() > 0 && analyseSportData.getEvent_MinHeartrate() != 240) || analyseSportData.getEvent_AvgHeartrate() > 0 || analyseSportData.getEvent_MaxHeartrate() > 0) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_herzfrequenz)));

            // The heart-rate target row is added only in heart-rate mode, before the minimum,
            // average and maximum rows.
            if (analyseSportData.getEvent_Mode() == SportTargetMode.Target_Heartrate) {
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_ziel), String.valueOf(analyseSportData.getEvent_TargetHeartrate()), getString(R.string.universaltext_bpm)));
            }

            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_minimum), String.valueOf(analyseSportData.getEvent_MinHeartrate()), getString(R.string.universaltext_bpm)));
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_durchschnitt), String.valueOf(analyseSportData.getEvent_AvgHeartrate()), getString(R.string.universaltext_bpm)));
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_maximum), String.valueOf(analyseSportData.getEvent_MaxHeartrate()), getString(R.string.universaltext_bpm)));

            // Recovery rows need a positive start value; the end and reduction values come
            // straight from the analysis and are not recomputed here.
            if (analyseSportData.getEvent_hrcMessenStart() > 0) {
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_erholung)));
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_start_erholung), String.valueOf(analyseSportData.getEvent_hrcMessenStart()), getString(R.string.universaltext_bpm)));
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_ende_erholung), String.valueOf(analyseSportData.getEvent_hrcMessenEnde()), getString(R.string.universaltext_bpm)));
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_reduktion), String.valueOf(analyseSportData.getEvent_hrcMessenReduktion()), getString(R.string.universaltext_bpm)));
            }
        }

        return arrayList;
    }

    /**
     * Turns each analysis block into a table. Warm-up, recovery and cool-down blocks get one
     * summary row each. Sport blocks get one row per completed lap of lapDistance metres, plus one
     * row for the unfinished rest. Rows use the eight-string EventItem constructor, and data rows
     * fill the same positions as the column header row above them. Every block must hold at least
     * one sample, because first and last samples are read by index.
     */
    private ArrayList<EventItem> lapSummary(AnalyseSportData analyseSportData) {
        ArrayList<EventItem> arrayList = new ArrayList<>();

        MyValueFormatter_Minute_Sekunde_fromSek minuteSekunde_fromSek = new MyValueFormatter_Minute_Sekunde_fromSek();
        // Lap length in metres as reported by the analysis; it sets both the column title and the
        // spacing of the lap thresholds.
        int lapDistance = analyseSportData.getEvent_Hometrainer_Lap_Distance();
        // Unit shown next to the stroke rate: rpm by default, spm for the two rowing types. It is
        // only displayed in the rowing rows below.
        String umdrehung = getString(R.string.universaltext_rpm);
        if (analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_FitnessDaten) {
            umdrehung = getString(R.string.universaltext_spm);
        }

        // A first pass counts the sport blocks, so the second pass can number their headings only
        // when there is more than one; a single sport block gets the plain workout heading.
        int AnzahlSbDb = 0;
        for (AnalyseDataBlock analyseBlock : analyseSportData.getAnalyseDataBlockList()) {
            switch (analyseBlock.getAnalyseTyp()) {
                case Sport:
                    AnzahlSbDb++;
                    break;
                default:
                    break;
            }
        }

        int SbDb = 0;
        for (AnalyseDataBlock analyseBlock : analyseSportData.getAnalyseDataBlockList()) {
            // Per-block scratch values. In the lap loop, Dif_Zeit ends up holding a distance
            // difference in metres and Dif_Zehntel a time difference in seconds taken from
            // getAllTimeInSecond.
            int Zeit;
            int Start_Distanz;
            float DifZeit;
            int Start_Zeit;
            int Dif_Strokes;
            int Start_Umdrehung;
            int SPM;
            int Zw_Distanz = 0;
            float Dif_Zeit;
            float Dif_Zehntel;
            switch (analyseBlock.getAnalyseTyp()) {
                case WarmUp:
                    arrayList.add(new EventItem(getString(R.string.universaltext_warmup)));
                    arrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
                    // Duration and distance of a non-sport block are the last sample minus the
                    // first, so a block with a single sample shows 0 for both. For example,
                    // samples at 0 s/0 m and 300 s/850 m give 300 seconds, passed to the
                    // minute-second formatter, and 850.
                    Zeit = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond() - analyseBlock.getSportData().get(0).getAllTimeInSecond();
                    Start_Distanz = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter() - analyseBlock.getSportData().get(0).getDistanceInMeter();
                    arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(Zeit), "", String.valueOf(Start_Distanz), "", "", "", "", ""));
                    break;
                case Pause:
                    // Recovery blocks produce the same heading, column header and
                    // duration-and-distance row as warm-up, only with their own title.
                    arrayList.add(new EventItem(getString(R.string.universaltext_erholung)));
                    arrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
                    Zeit = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond() - analyseBlock.getSportData().get(0).getAllTimeInSecond();
                    Start_Distanz = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter() - analyseBlock.getSportData().get(0).getDistanceInMeter();
                    arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(Zeit), "", String.valueOf(Start_Distanz), "", "", "", "", ""));
                    break;
                case CoolDown:
                    // Cool-down blocks use the same three-row layout again.
                    arrayList.add(new EventItem(getString(R.string.universaltext_cooldown)));
                    arrayList.add(new EventItem(getString(R.string.universaltext_dauer), "", getString(R.string.universaltext_meter), "", "", "", "", ""));
                    Zeit = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond() - analyseBlock.getSportData().get(0).getAllTimeInSecond();
                    Start_Distanz = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter() - analyseBlock.getSportData().get(0).getDistanceInMeter();
                    arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(Zeit), "", String.valueOf(Start_Distanz), "", "", "", "", ""));
                    break;
                case Sport:
                    // The counter is incremented before it is used, so sport sections are numbered
                    // from 1.
                    SbDb++;
                    if (AnzahlSbDb > 1) {
                        arrayList.add(new EventItem(getString(R.string.eventListFragment_Abschnitte) + " " + String.valueOf(SbDb)));
                    } else {
                        arrayList.add(new EventItem(getString(R.string.universaltext_workout)));
                    }

                    // Non-rowing trainers leave the rate columns empty in the header; rowing
                    // trainers add a rate column titled with the unit.
                    if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_eHealth && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_FitnessDaten) {
                        arrayList.add(new EventItem(getString(R.string.universaltext_zeit), "", getString(R.string.universaltext_meter), "", getString(R.string.universaltext_zeit) + "/" + String.valueOf(lapDistance), "", "", ""));
                    } else {
                        arrayList.add(new EventItem(getString(R.string.universaltext_zeit), "", getString(R.string.universaltext_meter), "", getString(R.string.universaltext_zeit) + "/" + String.valueOf(lapDistance), "", umdrehung, ""));
                    }

                    boolean Zw_RunAll = true;
                    int ZW_Lap = 1;


                    // Lap state starts at the block's first sample. The first threshold is its
                    // distance plus one lap, and time and strokes are measured from it.
                    Start_Distanz = analyseBlock.getSportData().get(0).getDistanceInMeter();
                    Zw_Distanz = Start_Distanz + lapDistance;
                    Start_Zeit = analyseBlock.getSportData().get(0).getAllTimeInSecond();
                    Start_Umdrehung = analyseBlock.getSportData().get(0).getStrokes();

                    // one row each time the next lap distance is reached
                    for (int i = 0; i < analyseBlock.getSportData().size(); i++) {
                        // A sample closes a lap once its distance reaches the threshold. For
                        // example, with 200 m laps starting at 0 m, a sample at 205 m taken 60 s
                        // after the start with 30 more strokes gives a lap time of 60 s and 30 /
                        // 60 * 60 = 30 strokes per minute.
                        if (Zw_Distanz <= analyseBlock.getSportData().get(i).getDistanceInMeter()) {
                            // Distance covered since the previous lap boundary; it only goes into
                            // the log line.
                            Dif_Zeit = (float) (analyseBlock.getSportData().get(i).getDistanceInMeter() - Start_Distanz);
                            Dif_Zehntel = analyseBlock.getSportData().get(i).getAllTimeInSecond() - Start_Zeit;
                            Dif_Strokes = analyseBlock.getSportData().get(i).getStrokes() - Start_Umdrehung;
                            // A lap time under one second is raised to 1, so the rate division
                            // below never divides by zero.
                            if (Dif_Zehntel < 1) {
                                Dif_Zehntel = 1;
                            }
                            // The rate is strokes in the lap divided by the lap seconds, times 60,
                            // with the fraction dropped by the int cast.
                            SPM = (int) (((float) Dif_Strokes / Dif_Zehntel) * 60);
                            MyLog.info("Lap: " + ZW_Lap + " LapStart: " + Start_Distanz + " LapEnd: " + Zw_Distanz + " LapDiff: " + Dif_Zeit + " TimeStart: " + Start_Zeit + " TimeEnd: " + analyseBlock.getSportData().get(i).getAllTimeInSecond() + " TimeDiff: " + Dif_Zehntel + " StrokStart: " + Start_Umdrehung + " StrokeEnd: " + analyseBlock.getSportData().get(i).getStrokes() + " sm: " + SPM);
                            if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_eHealth && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_FitnessDaten) {
                                arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(analyseBlock.getSportData().get(i).getAllTimeInSecond()), "", String.valueOf(analyseBlock.getSportData().get(i).getDistanceInMeter()), "", minuteSekunde_fromSek.getFormattedValue(Dif_Zehntel), "", "", ""));
                            } else {
                                arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(analyseBlock.getSportData().get(i).getAllTimeInSecond()), "", String.valueOf(analyseBlock.getSportData().get(i).getDistanceInMeter()), "", minuteSekunde_fromSek.getFormattedValue(Dif_Zehntel), "", String.valueOf(SPM), umdrehung));
                            }

                            // The threshold advances by exactly one lap from its previous value,
                            // not from the sample's distance, so lap boundaries stay at multiples
                            // of lapDistance from the block start. After a sample that overshoots
                            // by more than a lap, the next sample still at or past the new
                            // threshold closes another lap at once. With lapDistance 0 the
                            // threshold never moves, and every sample at or beyond it makes a row.
                            Zw_Distanz = Zw_Distanz + lapDistance;
                            // Time, distance and strokes of the next lap are measured from the
                            // sample that closed this one.
                            Start_Distanz = analyseBlock.getSportData().get(i).getDistanceInMeter();
                            Start_Zeit = analyseBlock.getSportData().get(i).getAllTimeInSecond();
                            Start_Umdrehung = analyseBlock.getSportData().get(i).getStrokes();
                            ZW_Lap++;
                            // When the closing sample already sits at the block's final distance,
                            // nothing is left over and the partial-lap row below is skipped.
                            if (Start_Distanz >= (analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter()))
                                Zw_RunAll = false;
                        }
                    }
                    // remaining partial lap up to the end of the block
                    if (Zw_RunAll) {
                        Start_Distanz = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter();
                        // Time since the last lap boundary, or since the block start when no lap
                        // was completed; Start_Zeit is reused to hold its whole-second value.
                        DifZeit = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond() - Start_Zeit;
                        Start_Zeit = (int) DifZeit;
                        Dif_Strokes = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getStrokes() - Start_Umdrehung;

                        // The under-one-second check runs on the truncated integer copy and then
                        // raises the float to 1, keeping the stroke-rate division away from zero.
                        if (Start_Zeit < 1) {
                            DifZeit = 1;
                        }
                        // For example, 45 s left with 20 strokes gives 20 / 45 * 60 = 26.67, which
                        // the cast cuts to 26.
                        SPM = (int) (((float) Dif_Strokes / DifZeit) * 60);
                        if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_eHealth && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.RowingMachine_FitnessDaten) {
                            // The remainder row shows the block's final cumulative time and
                            // distance together with the partial lap's time.
                            arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond()), "", String.valueOf(analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter()), "", minuteSekunde_fromSek.getFormattedValue(DifZeit), "", "", ""));
                        } else {
                            arrayList.add(new EventItem(minuteSekunde_fromSek.getFormattedValue(analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond()), "", String.valueOf(analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getDistanceInMeter()), "", minuteSekunde_fromSek.getFormattedValue(DifZeit), "", String.valueOf(SPM), umdrehung));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return arrayList;
    }

    /**
     * Builds the chart page: one line series per metric and per block, all on one x axis that
     * counts samples across the whole workout. The trainer type then decides which metric charts
     * are shown. Each chart is a heading row followed by a row carrying a CombinedData with that
     * metric's LineData and two numbers passed on to EventItem.
     */
    private ArrayList<EventItem> chartSummary(AnalyseSportData analyseSportData) {
        ArrayList<EventItem> arrayList = new ArrayList<>();

        ArrayList<String> labels = new ArrayList<>();
        // Each metric's LineData collects one data set from every block, so a chart draws its
        // blocks as separate segments in their block colours.
        LineData mDataLevel = new LineData();
        LineData mDataIncline = new LineData();
        LineData mDataSpeed = new LineData();
        LineData mDataSpm = new LineData();
        LineData mDataRpm = new LineData();
        LineData mDataHeartrate = new LineData();
        LineData mDataWatt = new LineData();

        // With more than one block, a heading and one duration row per block are listed before the
        // charts.
        if (analyseSportData.getAnalyseDataBlockList().size() > 1) arrayList.add(new EventItem(getString(R.string.eventListFragment_Abschnitte)));

        boolean heartrateExist = false;

        // An exception while building series is only logged; the charts then hold the blocks
        // processed so far, and the list is still returned.
        try {
            // Last sample seen so far, carried across blocks to join the segments.
            SportData previousAnalyseDataBlock = null;
            // x position of the most recent sample; it equals that sample's index in labels.
            int xIndex = 0;

            for (AnalyseDataBlock analyseBlock : analyseSportData.getAnalyseDataBlockList()) {
                // Block duration in seconds: last sample minus first.
                int i = analyseBlock.getSportData().get(analyseBlock.getSportData().size() - 1).getAllTimeInSecond() - analyseBlock.getSportData().get(0).getAllTimeInSecond();

                // Text colour is the fallback for block types that get no colour of their own in
                // the switch below.
                int chartLineColor = Utils.getAttributeColor(context, R.attr.textColor);

                if (analyseSportData.getAnalyseDataBlockList().size() > 1) {
                    switch (analyseBlock.getAnalyseTyp()) {
                        case Pause:
                            arrayList.add(new EventItem(getString(R.string.universaltext_erholung), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(i), getString(R.string.universaltext_s)));
                            break;
                        case Sport:
                            arrayList.add(new EventItem(getString(R.string.universaltext_workout), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(i), getString(R.string.universaltext_s)));
                            break;
                        case WarmUp:
                            arrayList.add(new EventItem(getString(R.string.universaltext_warmup), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(i), getString(R.string.universaltext_s)));
                            break;
                        case CoolDown:
                            arrayList.add(new EventItem(getString(R.string.universaltext_cooldown), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(i), getString(R.string.universaltext_s)));
                            break;
                        default:
                            break;
                    }
                }
                // Block colours come from theme attributes, so they follow the active theme.
                switch (analyseBlock.getAnalyseTyp()) {
                    case Pause:
                        chartLineColor = Utils.getAttributeColor(context, R.attr.color_Pause);
                        break;
                    case Sport:
                        chartLineColor = Utils.getAttributeColor(context, R.attr.color_Sport);
                        break;
                    case WarmUp:
                        chartLineColor = Utils.getAttributeColor(context, R.attr.color_Warmup);
                        break;
                    case CoolDown:
                        chartLineColor = Utils.getAttributeColor(context, R.attr.color_Cooldown);
                        break;

                }

                ArrayList<Entry> yValsLevel = new ArrayList<>();
                ArrayList<Entry> yValsIncline = new ArrayList<>();
                ArrayList<Entry> yValsSpeed = new ArrayList<>();
                ArrayList<Entry> yValsSpm = new ArrayList<>();
                ArrayList<Entry> yValsRpm = new ArrayList<>();
                ArrayList<Entry> yValsHeartrate = new ArrayList<>();
                ArrayList<Entry> yValsWatt = new ArrayList<>();

                // start each block with the last point of the previous block
                if (previousAnalyseDataBlock != null && xIndex > 0) {
                    // Using the previous block's final x and values makes the new segment start
                    // where the old one ended, so the chart shows no gap. The first block has no
                    // such point.
                    yValsLevel.add(new Entry(xIndex, previousAnalyseDataBlock.getLevel()));
                    yValsIncline.add(new Entry(xIndex, previousAnalyseDataBlock.getIncline()));
                    yValsSpeed.add(new Entry(xIndex, (float) previousAnalyseDataBlock.getSpeed() / 10));
                    yValsSpm.add(new Entry(xIndex, previousAnalyseDataBlock.getSpm()));
                    yValsRpm.add(new Entry(xIndex, previousAnalyseDataBlock.getRpm()));
                    yValsHeartrate.add(new Entry(xIndex, previousAnalyseDataBlock.getHrc()));
                    yValsWatt.add(new Entry(xIndex, previousAnalyseDataBlock.getWatt()));
                }

                for (SportData analyseData : analyseBlock.getSportData()) {
                    // Updated for every sample, so after the loop it holds the block's last sample
                    // for the next block's join point.
                    previousAnalyseDataBlock = analyseData;

                    // Each sample's cumulative time, as minute-second text, becomes one x-axis
                    // label.
                    labels.add(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getAllTimeInSecond()));

                    xIndex = labels.size() - 1;

                    yValsLevel.add(new Entry(xIndex, analyseData.getLevel()));
                    yValsIncline.add(new Entry(xIndex, analyseData.getIncline()));
                    // Speed is cast to float before dividing by 10, so a raw value of 125 plots as
                    // 12.5.
                    yValsSpeed.add(new Entry(xIndex, (float) analyseData.getSpeed() / 10));
                    yValsSpm.add(new Entry(xIndex, analyseData.getSpm()));
                    yValsRpm.add(new Entry(xIndex, analyseData.getRpm()));
                    yValsHeartrate.add(new Entry(xIndex, analyseData.getHrc()));
                    yValsWatt.add(new Entry(xIndex, analyseData.getWatt()));

                    // The heart-rate chart is added only if at least one sample in any block has a
                    // positive value.
                    if (analyseData.getHrc() > 0) heartrateExist = true;
                }

                LineDataSet set;

                // All metric sets share the same styling: block colour for line, fill and circles,
                // a filled area, no circles, no value labels, no highlighting, the left axis and
                // horizontal Bezier smoothing.
                set = new LineDataSet(yValsLevel, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataLevel.addDataSet(set);

                set = new LineDataSet(yValsIncline, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataIncline.addDataSet(set);

                set = new LineDataSet(yValsSpeed, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataSpeed.addDataSet(set);

                set = new LineDataSet(yValsSpm, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataSpm.addDataSet(set);

                set = new LineDataSet(yValsRpm, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataRpm.addDataSet(set);

                // Heart rate uses its own theme colour for every block instead of the block
                // colour, and cubic instead of horizontal Bezier smoothing.
                set = new LineDataSet(yValsHeartrate, "Line");
                set.setColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                set.setCircleColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                set.setFillColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataHeartrate.addDataSet(set);

                set = new LineDataSet(yValsWatt, "Line");
                set.setColor(chartLineColor);
                set.setCircleColor(chartLineColor);
                set.setFillColor(chartLineColor);
                set.setDrawCircles(false);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setCircleRadius(1f);
                set.setLineWidth(1f);
                set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set.setDrawValues(false);
                set.setHighlightEnabled(false);
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                mDataWatt.addDataSet(set);
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        String[] values = new String[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            values[i] = labels.get(i);
        }

        // Reads the last label, so at least one sample must have been charted; with none, the
        // index is -1 and the resulting exception reaches the handler in onCreateView.
        MyLog.info("Letzter Eintrag Zeit: " + values[values.length - 1]);

        // Load chart: treadmills chart incline, other trainers chart resistance level, and
        // SpeedBike_iConsole_2 gets neither. The number passed after 0 is the analysed maximum
        // plus one, so a maximum level of 12 passes 13.
        if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.SpeedBike_iConsole_2) {
            if (analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_FitShow || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_SmartTreadmill) {
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_steigung)));
                CombinedData data = new CombinedData();
                data.setData(mDataIncline);
                arrayList.add(new EventItem(data, 0, analyseSportData.getEvent_MaxIncline() + 1));
            } else {
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_widerstand)));
                CombinedData data = new CombinedData();
                data.setData(mDataLevel);
                arrayList.add(new EventItem(data, 0, analyseSportData.getEvent_MaxLevel() + 1));
            }
        }

        // Rowing trainers get only a strokes-per-minute chart, passed 40. All other trainers get a
        // speed chart, preceded by an rpm chart unless they are treadmills, both passed 0.
        if (analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_FitnessDaten) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_zuege_min)));
            CombinedData data = new CombinedData();
            data.setData(mDataSpm);
            arrayList.add(new EventItem(data, 0, 40));
        } else {
            if (analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_eHealth && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_FitShow && analyseSportData.getEvent_Hometrainer_Typ() != HomeTrainerTyp.Laufband_SmartTreadmill) {
                arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_umdrehungen_min)));
                CombinedData data = new CombinedData();
                data.setData(mDataRpm);
                arrayList.add(new EventItem(data, 0, 0));
            }
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_speed)));
            CombinedData data = new CombinedData();
            data.setData(mDataSpeed);
            arrayList.add(new EventItem(data, 0, 0));
        }

        // Added only when heartrateExist was set, with 200 passed as the second number.
        if (heartrateExist) {
            arrayList.add(new EventItem(getString(R.string.eventactivity_eventtext_herzfrequenz)));
            CombinedData data = new CombinedData();
            data.setData(mDataHeartrate);
            arrayList.add(new EventItem(data, 0, 200));
        }

        // The watt chart uses the same exclusion list as the power section in mainSummary: the
        // FitnessDaten rower, the three treadmills and SpeedBike_iConsole_2.
        if (!(analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.RowingMachine_FitnessDaten || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_eHealth || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_FitShow || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.Laufband_SmartTreadmill || analyseSportData.getEvent_Hometrainer_Typ() == HomeTrainerTyp.SpeedBike_iConsole_2)) {
            arrayList.add(new EventItem(getString(R.string.universaltext_watt)));
            CombinedData data = new CombinedData();
            data.setData(mDataWatt);
            arrayList.add(new EventItem(data, 0, 0));
        }

        return arrayList;
    }
}
