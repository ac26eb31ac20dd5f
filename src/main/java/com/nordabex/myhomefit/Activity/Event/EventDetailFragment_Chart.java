/*
 * Turns the workout published by the shared AnalyseViewModel into a vertical list of value rows
 * and charts. Each time new AnalyseData arrives, chartSummary builds the whole EventItem list in a
 * fixed order: section durations first, then one title row plus one chart row for each measurement
 * that is present. The EventAdapter receives that list as a whole. Tapping a title row stores the
 * current scroll position, then posts a string resource id to getShowZoom; the next data update
 * scrolls back to the stored row. The view model is fetched with the activity as owner, so every
 * fragment of that activity that asks for it the same way gets the same instance.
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
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.data.CombinedData;

import java.util.ArrayList;

public class EventDetailFragment_Chart extends Fragment {
    /**
     * Set in onAttach and used in onCreateView to build the layout manager, so it must already be
     * attached when the view is created.
     */
    private Context context;
    private AnalyseViewModel analyseViewModel;
    private LinearLayoutManager linearLayoutManager;    // für die Recycling View
    /**
     * Adapter position of the first visible row, saved when a zoom title is tapped;
     * findFirstVisibleItemPosition returns -1 when no row is laid out, and restoreRecylingViewPos
     * then does nothing.
     */
    private int positionIndex;                          // für die Recycling View
    /**
     * Pixel offset of that row's top edge from the list's top padding; negative when the row is
     * partly scrolled out of view.
     */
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
        // Scoping the view model to the activity lets it outlive this fragment's view, which keeps
        // the AnalyseData and the zoom request across view recreation.
        analyseViewModel = new ViewModelProvider(requireActivity(), factory).get(AnalyseViewModel.class);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_event_detail_chart, container, false);

        // Liste
        eventList = fragmentView.findViewById(R.id.eventlist);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(linearLayoutManager);
        eventList.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is made for each created view, and the observer below captures this
        // instance.
        EventAdapter eventAdapter = new EventAdapter();
        eventList.setAdapter(eventAdapter);

        // Observing with the view lifecycle owner ties the callback to this view, so an old view's
        // adapter is not updated after the view is recreated.
        analyseViewModel.getAnalyseWorkoutData().observe(getViewLifecycleOwner(), analyseData -> {
            // A null value leaves the current rows unchanged.
            if (analyseData == null) return;

            // The list is rebuilt from scratch on every update. The scroll restore runs after
            // setData, so the saved position refers to the new rows.
            eventAdapter.setData(chartSummary(analyseData));
            restoreRecylingViewPos();
        });

        return fragmentView;
    }


    /**
     * Merken der Recycling View Postion (für spätere Wiederherstellug)
     */
    private void saveRecylingViewPos(){
        // Only the first visible row and its offset are stored, which is all
        // scrollToPositionWithOffset needs.
        positionIndex = linearLayoutManager.findFirstVisibleItemPosition();
        View startView = eventList.getChildAt(0);
        // getChildAt(0) is the first attached row view. Example: top 10 px with 16 px padding
        // gives -6, which means the row starts 6 px above the padded content edge.
        topOffset = (startView == null) ? 0 : (startView.getTop() - eventList.getPaddingTop());
    }

    /**
     * Wiederherstellen der Recycling View Position
     */
    private void restoreRecylingViewPos(){
        // Until a zoom header is tapped, positionIndex and topOffset stay 0, so every update scrolls
        // to the first row.
        if (positionIndex != -1) {
            // The offset is applied relative to the list's padding start, matching how
            // saveRecylingViewPos measured it.
            linearLayoutManager.scrollToPositionWithOffset(positionIndex, topOffset);
        }
    }

    /**
     * Each measurement section adds a title row whose callback requests the zoom view, followed by
     * one chart row wrapped in CombinedData. Some sections also change fill flags on the datasets
     * held by analyseData.
     */
    private ArrayList<EventItem> chartSummary(AnalyseData analyseData){
        ArrayList<EventItem> eventItems = new ArrayList<>();

        // Bereiche
        if (analyseData.getAnalyseDataBlockList().size() > 1){
            eventItems.add(new EventItem(getString(R.string.eventlist_fragment_Abschnitte)));

            // The try covers the whole loop: an exception, such as the get(size - 1) on an empty
            // sport data list, is logged and the remaining sessions are skipped, while rows
            // already added stay.
            try {
                for (AnalyseSession session : analyseData.getAnalyseDataBlockList()){
                    // The count is inclusive. Example: first sample at 120 s and last at 419 s
                    // give 419 - 120 + 1 = 300, which goes to the minute/second formatter.
                    int duration = session.getSportData().get(session.getSportData().size() - 1).getAllTimeInSecond() - session.getSportData().get(0).getAllTimeInSecond() + 1;
                    // The switch has no default, so an analyse type outside these four cases adds
                    // no row.
                    switch (session.getAnalyseTyp()) {

                        case Sport:
                            eventItems.add(new EventItem(getString(R.string.universaltext_workout), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(duration), getString(R.string.universaltext_min)));
                            break;
                        case Pause:
                            eventItems.add(new EventItem(getString(R.string.universaltext_erholung), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(duration), getString(R.string.universaltext_min)));
                            break;
                        case WarmUp:
                            eventItems.add(new EventItem(getString(R.string.universaltext_warmup), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(duration), getString(R.string.universaltext_min)));
                            break;
                        case CoolDown:
                            eventItems.add(new EventItem(getString(R.string.universaltext_cooldown), new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(duration), getString(R.string.universaltext_min)));
                            break;
                    }
                }
            } catch (Exception e){
                MyLog.error(e.getMessage());
            }
        }

        // Incline
        if (analyseData.getEvent_hometrainer().getMaxIncline() > 1){
            eventItems.add(new EventItem(getString(R.string.event_activity_eventtext_steigung), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("incline Zoom");
                    saveRecylingViewPos();
                    // Saving the position before posting the zoom id lets the list return to this
                    // row when the data is published again.
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_incline);

                }
            }));
            // Chart rows take CombinedData, so the incline LineData is wrapped rather than passed
            // directly.
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_incline());

            // Ab negative Steigung keine Füllung
            float startY;
            // With a negative minimum, the chart starts at that minimum and the fill is turned
            // off; otherwise it starts at 0 with fill on. Example: minimum -3 and maximum 10 pass
            // -3 and 11. The flag is set on the dataset that analyseData holds, so it persists for
            // later drawing.
            if (analyseData.getEvent_hometrainer().getMinIncline() < 0 ){
                startY = analyseData.getEvent_hometrainer().getMinIncline();
                analyseData.getLineData_sportData_incline().getDataSetByIndex(0).setDrawFilled(false);
            } else {
                startY = 0;
                analyseData.getLineData_sportData_incline().getDataSetByIndex(0).setDrawFilled(true);
            }
            eventItems.add(new EventItem(combinedData, startY, analyseData.getEvent_hometrainer().getMaxIncline() + 1, 1.0f, false, false));
        }

        // Level
        if ((analyseData.getEvent_hometrainer().hasLevelElektrisch() || analyseData.getEvent_hometrainer().hasLevelManuell()) && analyseData.getEvent_hometrainer().getMaxLevel() > 1 && !analyseData.getEvent_hometrainer().isLaufband()){
            eventItems.add(new EventItem(getString(R.string.event_activity_eventtext_widerstand), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("level Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_level);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_level());
            // The upper value is maxLevel + 1; the device step level and its decimal flag are
            // passed through.
            eventItems.add(new EventItem(combinedData, 0.0f, analyseData.getEvent_hometrainer().getMaxLevel() + 1, analyseData.getEvent_hometrainer().getStepLevel(), analyseData.getEvent_hometrainer().hasLevelKommaStelle(), false));// StepLevel als Stepsize verwenden
        }

        // Ruderer
        if (analyseData.isSpm()){
            eventItems.add(new EventItem(getString(R.string.universaltext_schlaege_pro_minute), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("spm Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_spm);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_spm());

            // Uses a fixed upper value of 40 instead of one taken from the data.
            eventItems.add(new EventItem(combinedData, 0.0f, 40.0f, 1.0f, false, false));
        }

        // RPM
        if (analyseData.isRpm()){
            eventItems.add(new EventItem(getString(R.string.event_activity_eventtext_umdrehungen_min), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("rpm Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_rpm);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_rpm());

            // RPM, speed, watt, SpO2, temperature and battery all pass 0.0f here; EventItem
            // decides what that means.
            eventItems.add(new EventItem(combinedData, 0.0f, 0.0f, 1.0f, false, false));
        }


        // Speed
        if (analyseData.isSpeed()){
            // Only the title differs between these two branches: both use the same speed data and
            // post the same zoom id. The last constructor flag is true only for the time-per-500
            // case.
            if (analyseData.getEvent_hometrainer().hasAvgTime500()){
                eventItems.add(new EventItem(getString(R.string.universaltext_avgtime500), false, true, new EventItemEditZoomCallback() {
                    @Override
                    public void onClick() {
                        MyLog.info("time/500m Zoom");
                        saveRecylingViewPos();
                        analyseViewModel.getShowZoom().setValue(R.string.universaltext_speed);
                    }
                }));
                CombinedData combinedData = new CombinedData();
                combinedData.setData(analyseData.getLineData_sportData_speed());

                eventItems.add(new EventItem(combinedData, 0.0f,0.0f, 1.0f, false, true));

            }else {
                eventItems.add(new EventItem(getString(R.string.universaltext_geschwindigkeit), false, true, new EventItemEditZoomCallback() {
                    @Override
                    public void onClick() {
                        MyLog.info("speed Zoom");
                        saveRecylingViewPos();
                        analyseViewModel.getShowZoom().setValue(R.string.universaltext_speed);
                    }
                }));
                CombinedData combinedData = new CombinedData();
                combinedData.setData(analyseData.getLineData_sportData_speed());

                eventItems.add(new EventItem(combinedData, 0.0f,0.0f, 1.0f, false, false));
            }


        }

        // Herzfrequenz
        if (analyseData.isHrc()){
            eventItems.add(new EventItem(getString(R.string.universaltext_herzfrequenz), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("HRC Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_hrc);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_hrc());

            // Heart rate uses a fixed upper value of 200.
            eventItems.add(new EventItem(combinedData, 0.0f,200.0f, 1.0f, false, false));
        }

        // Watt
        if (analyseData.isWatt()){
            eventItems.add(new EventItem(getString(R.string.universaltext_watt), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("Watt Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_watt);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sportData_watt());

            eventItems.add(new EventItem(combinedData, 0.0f, 0.0f, 1.0f, false, false));
        }

        // HRV
        if (analyseData.getLineData_sensor_rr_interval().getEntryCount() != 0){
            eventItems.add(new EventItem(getString(R.string.universaltext_heartratevariabilit), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("HRV Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_hrv);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sensor_rr_interval());

            eventItems.add(new EventItem(combinedData, 0.0f, 1.0f, 1.0f, false, false));
        }

        // EKG
        if (analyseData.getCount_sensor_ecg() != 0){
            // ECG adds two count rows between the title and the chart: the recorded heartbeats and
            // the heartbeats in the preview.
            eventItems.add(new EventItem(getString(R.string.universaltext_elektrokardiogramm), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("ECG Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_ecg);
                }
            }));

            eventItems.add(new EventItem(getString(R.string.universaltext_recorded) + ":", String.valueOf(analyseData.getCount_sensor_ecg()), getString(R.string.universaltext_heartbeats)));
            eventItems.add(new EventItem(getString(R.string.universaltext_preview_diagram) + ":", String.valueOf(analyseData.getCount_sensor_ecg_preview()), getString(R.string.universaltext_heartbeats)));


            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sensor_ecg_preview());

            // The chart shows only the preview data, fixed between -1.5 and 1.5, with the fifth
            // flag set.
            eventItems.add(new EventItem(combinedData, -1.5f, 1.5f, 1.0f, true, false));

        }


        // SPO2
        if (analyseData.getLineData_sensor_blood_oxygen().getEntryCount() != 0){
            eventItems.add(new EventItem(getString(R.string.universaltext_blood_oxygen), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("Temp Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_spo2);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sensor_blood_oxygen());

            eventItems.add(new EventItem(combinedData, 0.0f, 0.0f, 1.0f, false, false));
        }

        // Temperatur
        if (analyseData.getLineData_sensor_temp_environment_wrist_body().getEntryCount() != 0){
            eventItems.add(new EventItem(getString(R.string.universaltext_temperatur), false, true, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("Temp Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_temp);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sensor_temp_environment_wrist_body());

            eventItems.add(new EventItem(combinedData, 0.0f, 0.0f, 1.0f, false, false));
        }

        // Batterie
        if (analyseData.getLineData_sensor_battery().getEntryCount() != 0){

            // The battery title passes false as the third flag, where every other title here
            // passes true.
            eventItems.add(new EventItem(getString(R.string.universaltext_battery), false, false, new EventItemEditZoomCallback() {
                @Override
                public void onClick() {
                    MyLog.info("Battery Zoom");
                    saveRecylingViewPos();
                    analyseViewModel.getShowZoom().setValue(R.string.universaltext_battery);
                }
            }));
            CombinedData combinedData = new CombinedData();
            combinedData.setData(analyseData.getLineData_sensor_battery());

            // Battery is the only chart row that uses the eight-argument constructor, with both
            // extra flags true.
            eventItems.add(new EventItem(combinedData, 0.0f, 0.0f, 1.0f, false, false, true, true));
        }


        // Comes back empty when no section's condition holds, and the adapter then gets no rows.
        return eventItems;
    }


}
