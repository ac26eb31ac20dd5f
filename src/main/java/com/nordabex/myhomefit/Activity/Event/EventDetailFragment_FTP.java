/*
 * Builds the FTP view of the workout held in the shared AnalyseViewModel as a vertical list. When
 * data arrives, ftpSummary produces EventItem rows for the planned target (user FTP, program,
 * planned TSS), the FTP test result if the program has a test, and the workout's NP, IF and TSS.
 * These are followed by measurement charts drawn against the program's power profile time range.
 * Events whose program type is neither FTP nor FTP_OWN produce an empty list. Tapping the zoom row
 * saves the scroll position before posting the zoom id, and the next update restores it.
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

import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramList.FTP.ProgramFTPChartHelper;
import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class EventDetailFragment_FTP extends Fragment {
    private Context context;
    private AnalyseViewModel analyseViewModel;
    /**
     * Kept for saving and restoring the scroll position around zoom taps.
     */
    private LinearLayoutManager linearLayoutManager;    // für die Recycling View
    /**
     * Starts at 0, so updates before any tap scroll to the first row; -1 when no row was visible
     * at save time.
     */
    private int positionIndex;                          // für die Recycling View
    private int topOffset;                              // für die Recycling View
    private RecyclerView eventList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get ViewModel
        AnalyseWorkerFactory factory = new AnalyseWorkerFactory(((MyHomeFIT) requireActivity().getApplication()).appContainer.analyseWorker);
        // Same activity-scoped instance as any other fragment of this activity that fetches it the
        // same way, so these rows follow the same AnalyseData.
        analyseViewModel = new ViewModelProvider(requireActivity(), factory).get(AnalyseViewModel.class);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_event_detail_ftp, container, false);

        // Liste
        eventList = fragmentView.findViewById(R.id.eventlist);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(linearLayoutManager);
        eventList.setItemAnimator(new DefaultItemAnimator());
        EventAdapter eventAdapter = new EventAdapter();
        eventList.setAdapter(eventAdapter);

        analyseViewModel.getAnalyseWorkoutData().observe(getViewLifecycleOwner(), analyseData -> {
            if (analyseData == null) return;

            // Rebuilds the full list, then restores the position, in that order, so the saved
            // index refers to the new rows.
            eventAdapter.setData(ftpSummary(analyseData));
            restoreRecylingViewPos();
        });

        return fragmentView;
    }


    /**
     * Merken der Recycling View Postion (für spätere Wiederherstellug)
     */
    private void saveRecylingViewPos(){
        positionIndex = linearLayoutManager.findFirstVisibleItemPosition();
        View startView = eventList.getChildAt(0);
        topOffset = (startView == null) ? 0 : (startView.getTop() - eventList.getPaddingTop());
    }

    /**
     * Wiederherstellen der Recycling View Position
     */
    private void restoreRecylingViewPos(){
        if (positionIndex != -1) {
            // The offset is relative to the padding start, as measured in saveRecylingViewPos.
            linearLayoutManager.scrollToPositionWithOffset(positionIndex, topOffset);
        }
    }

    private ArrayList<EventItem> ftpSummary(AnalyseData analyseData){
        ArrayList<EventItem> eventItems = new ArrayList<>();

        // Any other program type skips everything below and returns an empty list.
        if (analyseData.getEvent_Program_Typ() == ProgramTyp.FTP || analyseData.getEvent_Program_Typ() == ProgramTyp.FTP_OWN){

            // Vorgabe
            eventItems.add(new EventItem(getString(R.string.universaltext_vorgabe)));
            eventItems.add(new EventItem(getString(R.string.universaltext_dein_ftp_wert), String.valueOf(analyseData.getEvent_user_ftp()), ""));
            eventItems.add(new EventItem(getString(R.string.universaltext_program), true, false, false, null));
            // Planned TSS is computed from the program items and the user's FTP, not from recorded
            // data.
            eventItems.add(new EventItem(getString(R.string.universaltext_training_stress_score), String.valueOf(ProgramFTPHelper.getTSSProgram(analyseData.getEvent_ftp_program().getProgramExtItems(), analyseData.getEvent_user_ftp())), ""));


            // A no-argument EventItem row closes each group.
            eventItems.add(new EventItem());

            // FTP Test
            if (analyseData.getEvent_ftp_program().getTestTyp() != 0) {
                eventItems.add(new EventItem(getString(R.string.universaltext_ftp_test)));

                // A determined FTP above 0 selects the result rows; otherwise a single text row is
                // shown instead.
                if (analyseData.getEvent_ftp_test_analyse_user_ftp() > 0){

                    // The test duration is end minus start. Example: start 300 and end 1500 pass
                    // 1200 to the minute/second formatter.
                    eventItems.add(new EventItem(getString(R.string.universaltext_dauer), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_ftp_test_endtime() - analyseData.getEvent_ftp_test_starttime()), ""));
                    eventItems.add(new EventItem(getString(R.string.event_activity_durch_test_ermittelt), String.valueOf(analyseData.getEvent_ftp_test_analyse_user_ftp()), ""));
                    eventItems.add(new EventItem(getString(R.string.universaltext_normalized_power), String.valueOf(Math.round(analyseData.getEvent_ftp_test_np())), ""));
                    // The intensity factor is rounded with Utils.doubleRound(…, 2) and cast to
                    // float before the two-decimal formatter formats it.
                    eventItems.add(new EventItem(getString(R.string.universaltext_intensity_factor), new MyValueFormatter_Decimal_2Komma().getFormattedValue((float) Utils.doubleRound(analyseData.getEvent_ftp_test_if(), 2)), ""));

                }else {
                    eventItems.add(new EventItem(getString(R.string.universaltext_ftp_test_abbruch), false, false, false, null));
                }

                eventItems.add(new EventItem());
            }

            // Workout
            eventItems.add(new EventItem(getString(R.string.universaltext_workout)));

            float duration = analyseData.getEvent_timeDuration();
            eventItems.add(new EventItem(getString(R.string.event_activity_eventtext_laufzeit), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(duration), ""));

            // Math.round makes NP and TSS whole numbers.
            eventItems.add(new EventItem(getString(R.string.universaltext_normalized_power), String.valueOf(Math.round(analyseData.getEvent_ftp_np())), ""));
            eventItems.add(new EventItem(getString(R.string.universaltext_intensity_factor), new MyValueFormatter_Decimal_2Komma().getFormattedValue((float) Utils.doubleRound(analyseData.getEvent_ftp_if(), 2)), ""));
            eventItems.add(new EventItem(getString(R.string.universaltext_training_stress_score), String.valueOf(Math.round(analyseData.getEvent_ftp_tss())), ""));

            // A title row with an empty text that only carries the FTP zoom callback; its third
            // flag is true, unlike the other rows.
            eventItems.add(new EventItem("", false, false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("ftp Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_ftp);
                }
            }));


            // Duration
            ProgramFTPChartHelper ftpChartHelperEvent = new ProgramFTPChartHelper(context);
            // The program's power profile as line sets based on the user's FTP. The last set's
            // getXMax is used as the program's end, so this list must not be empty.
            List<ILineDataSet> dataListEvent = ftpChartHelperEvent.generateLineData(analyseData.getEvent_ftp_program().getProgramExtItems(), false, analyseData.getEvent_user_ftp());

            ArrayList<Entry> list = new ArrayList<>();
            list.add(new Entry(0.0f, 0.0f));
            list.add(new Entry(dataListEvent.get(dataListEvent.size() - 1).getXMax(), 0));

            // Two invisible points at y = 0, from x = 0 to the program end, on the right axis with
            // highlighting off. Each small chart therefore spans at least the program's full time
            // range, like the watt chart that contains the profile.
            LineDataSet dummySet = new LineDataSet(list, "Empty");
            dummySet.setColor(0);
            dummySet.setCircleColor(0);
            dummySet.setFillColor(0);
            dummySet.setDrawCircles(false);
            dummySet.setDrawCircleHole(false);
            dummySet.setDrawFilled(false);
            dummySet.setCircleRadius(1f);
            dummySet.setLineWidth(1f);
            dummySet.setDrawValues(false);
            dummySet.setHighlightEnabled(false);
            dummySet.setAxisDependency(YAxis.AxisDependency.RIGHT);


            // RPM
            if (analyseData.isRpm()){

                LineData rpmLineData = analyseData.getLineData_sportData_rpm();
                // The flag is set on the dataset held by AnalyseData, so the fill stays off
                // wherever that dataset is drawn later.
                rpmLineData.getDataSetByIndex(0).setDrawFilled(false); // Filled nicht anzeigen

                LineData lineData = new LineData();
                // The same dummySet object is added to every small chart's LineData.
                lineData.addDataSet(dummySet);
                lineData.addDataSet(rpmLineData.getDataSetByIndex(0));


                CombinedData combinedData = new CombinedData();
                combinedData.setData(lineData);

                // Small time-axis layout with the RPM title and line color.
                eventItems.add(new EventItem(EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME, combinedData, getString(R.string.universaltext_rpm), getResources().getColor(R.color.chart_linecolor_rpm_normal), false));

            }

            // Speed
            if (analyseData.isSpeed()){
                LineData speedLineData = analyseData.getLineData_sportData_speed();
                speedLineData.getDataSetByIndex(0).setDrawFilled(false); // Filled nicht anzeigen

                LineData lineData = new LineData();
                lineData.addDataSet(dummySet);
                lineData.addDataSet(speedLineData.getDataSetByIndex(0));

                CombinedData combinedData = new CombinedData();
                combinedData.setData(lineData);

                // Same structure as the RPM chart, using speed data and color.
                eventItems.add(new EventItem(EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME, combinedData, getString(R.string.universaltext_speed), getResources().getColor(R.color.chart_linecolor_speed_normal), false));
            }

            // Puls
            if (analyseData.isHrc()){
                LineData hrcLineData = analyseData.getLineData_sportData_hrc();
                hrcLineData.getDataSetByIndex(0).setDrawFilled(false); // Filled nicht anzeigen

                LineData lineData = new LineData();
                lineData.addDataSet(dummySet);
                lineData.addDataSet(hrcLineData.getDataSetByIndex(0));

                CombinedData combinedData = new CombinedData();
                combinedData.setData(lineData);

                // Same structure again, using heart rate data and color.
                eventItems.add(new EventItem(EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME, combinedData, getString(R.string.universaltext_hrc), getResources().getColor(R.color.chart_linecolor_heartrate_normal), false));
            }



            // Watt
            LineData wattLineData = analyseData.getLineData_sportData_watt();
            // The watt chart is always added, with no isWatt check, so a first watt dataset must
            // exist.
            wattLineData.getDataSetByIndex(0).setDrawFilled(false); // Filled nicht anzeigen

            // Program profile sets come first and the recorded watt line is added last, so both
            // share one x axis.
            LineData lineData = new LineData(dataListEvent);

            lineData.addDataSet(wattLineData.getDataSetByIndex(0));

            CombinedData combinedData = new CombinedData();
            combinedData.setData(lineData);
            // The only chart that uses the mid-size time-axis layout.
            eventItems.add(new EventItem(EventItem.LAYOUT_CHART_MID_WITH_YAXISASTIME, combinedData, getString(R.string.universaltext_watt), getResources().getColor(R.color.chart_linecolor_watt_normal), false));

            eventItems.add(new EventItem());

        }

        // Empty for non-FTP programs.
        return eventItems;
    }



}
