/*
 * Turns the workout analysis held by an activity-scoped AnalyseViewModel into rows of one vertical
 * RecyclerView list showing route info, map, elevation profile and times. onCreate gets the
 * ViewModel and onCreateView registers an observer on it. Each non-null emission is mapped to a
 * fresh list of EventItem rows by mapsSummary and handed to the EventAdapter. The scroll position
 * is saved just before the adapter gets new rows and restored right after, so a data refresh keeps
 * the user's place. The Context stored in onAttach is used later for the layout manager and the
 * chart colour, so it must be set before onCreateView runs.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Fields.DisEle;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Integer;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public class EventDetailFragment_Route extends Fragment {
    private AnalyseViewModel analyseViewModel;
    private RecyclerView eventList;
    private Context context;
    /**
     * Adapter position of the first visible row, written by saveRecylingViewPos and read by
     * restoreRecylingViewPos; it is -1 when the list had no visible row.
     */
    private int positionIndex;
    /**
     * Pixel distance of the first visible row's top edge from the list's inner top edge, saved
     * together with positionIndex.
     */
    private int topOffset;
    private LinearLayoutManager linearLayoutManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be MyHomeFIT; the factory wraps its
        // appContainer's analyseWorker so the ViewModel can be built with it.
        AnalyseWorkerFactory workerFactory = new AnalyseWorkerFactory(((MyHomeFIT)requireActivity().getApplication()).appContainer.analyseWorker);
        // Using the activity as the owner means any component asking this activity's
        // ViewModelProvider for AnalyseViewModel gets this same instance and the same data.
        analyseViewModel = new ViewModelProvider(requireActivity(),workerFactory).get(AnalyseViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_detail_route, container, false);

        eventList = view.findViewById(R.id.eventlist);
        // Relies on context having been set in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        eventList.setLayoutManager(linearLayoutManager);
        eventList.setItemAnimator(new DefaultItemAnimator());
        EventAdapter adapter= new EventAdapter();
        eventList.setAdapter(adapter);
        // Observing with the view lifecycle owner ties the observer to this view, so it stops when
        // the view is destroyed and a recreated view registers a new one; null emissions are
        // ignored.
        analyseViewModel.getAnalyseWorkoutData().observe(getViewLifecycleOwner(), data ->{
            if(data == null) return;
            // Save first, because replacing the adapter data can reset the list's scroll position.
            saveRecylingViewPos();
            adapter.setData(mapsSummary(data));
            restoreRecylingViewPos();
        });

        return view;
    }

    /**
     * Merkt sich die aktuelle Scrollposition der Liste,
     * damit sie nach dem Neuzeichnen wiederhergestellt werden kann.
     */
    private void saveRecylingViewPos(){
        // Returns -1 when the list shows no row, for example on the first emission into an empty
        // adapter; restoreRecylingViewPos then does nothing.
        positionIndex = linearLayoutManager.findFirstVisibleItemPosition();
        View startView = eventList.getChildAt(0);
        // Example: a first visible row scrolled up so its top is at -22 px in a list with 8 px top
        // padding gives topOffset -30; with no child view the offset is 0.
        topOffset = (startView == null) ? 0 : (startView.getTop() - eventList.getPaddingTop());
    }

    private void restoreRecylingViewPos(){
        if (positionIndex != -1) linearLayoutManager.scrollToPositionWithOffset(positionIndex, topOffset);
    }

    // Karte / Höhenprofil / Zeiten
    private ArrayList<EventItem> mapsSummary(AnalyseData analyseData){
        ArrayList<EventItem> items = new ArrayList<>();
        ArrayList<String> xAchse = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        LineData elevationLineData = new LineData();
        CombinedData elevationData;
        // One colour for the elevation line, its point circles and its fill.
        int chartColor = context.getResources().getColor(R.color.chart_linecolor_heartrate_normal);

        // The info block appears only for a workout with a route ID and at least two coordinates;
        // otherwise only the times section below is produced.
        if (analyseData.getEvent_Maps_ID() != 0 && analyseData.getAnalyseLatLngs().size() > 1) {
            items.add(new EventItem(getString(R.string.universaltext_info)));
            items.add(new EventItem(analyseData.getEvent_Maps_Name(), true, false, false, null));
            // The notice row is skipped when the notice text is empty.
            if (!analyseData.getEvent_Maps_Notice().isEmpty()) items.add(new EventItem(analyseData.getEvent_Maps_Notice(), false, false, false, null));
            items.add(new EventItem(getString(R.string.event_activity_eventtext_start_bei),String.valueOf(analyseData.getEvent_Maps_StartDistance()),getString(R.string.universaltext_m)));
            items.add(new EventItem(getString(R.string.event_activity_eventtext_ende_bei),String.valueOf(analyseData.getEvent_Maps_StopDistance()),getString(R.string.universaltext_m)));

            // Target_Distance and Target_Maps share one branch showing the target, distance
            // covered and elevation statistics; every other mode only shows the distance covered.
            switch (analyseData.getEvent_Mode()){
                case Target_Distance:
                case Target_Maps:
                    items.add(new EventItem(getString(R.string.event_activity_eventtext_ziel),
                            String.valueOf(analyseData.getEvent_TargetDistanceInMeter()),
                            getString(R.string.universaltext_m)));

                    items.add(new EventItem(getString(R.string.event_activity_eventtext_zurueckgelegte_entfernung),
                            String.valueOf(analyseData.getEvent_DistanceInMeter()), getString(R.string.universaltext_m)));

                    items.add(new EventItem(getString(R.string.event_activity_eventtext_minimalste_hoehe),
                            String.valueOf(analyseData.getAnalyseMinEles()),
                            getString(R.string.universaltext_m)));

                    items.add(new EventItem(getString(R.string.event_activity_eventtext_maximale_hoehe),
                            String.valueOf(analyseData.getAnalyseMaxEles()),
                            getString(R.string.universaltext_m)));

                    items.add(new EventItem(getString(R.string.event_activity_eventtext_gesamter_anstieg),
                            String.valueOf(analyseData.getAnalyseTotalAscentEles()),
                            getString(R.string.universaltext_m)));

                    items.add(new EventItem(getString(R.string.event_activity_eventtext_gesamter_abstieg),
                            String.valueOf(analyseData.getAnalyseTotalDescentEles()),
                            getString(R.string.universaltext_m)));
                    break;
                default:
                    items.add(new EventItem(getString(R.string.event_activity_eventtext_zurueckgelegte_entfernung),
                            String.valueOf(analyseData.getEvent_DistanceInMeter()), getString(R.string.universaltext_m)));
                    break;
            }
            // The no-argument EventItem is the bottom layout row that closes the info section.
            items.add(new EventItem());
        }
        // Same condition as the info block, so the map section appears exactly when the info block
        // does.
        if (analyseData.getEvent_Maps_ID() != 0 && analyseData.getAnalyseLatLngs().size() > 1) {
            items.add(new EventItem(getString(R.string.event_activity_eventtext_karte)));
            items.add(new EventItem(analyseData.getAnalyseLatLngs()));
        }
        // The elevation profile depends on the distance/elevation points, not on the coordinates,
        // so it can appear without the map and the other way round.
        if (analyseData.getEvent_Maps_ID() != 0 && analyseData.getAnalyseDisEles().size() > 1) {
            for(DisEle disEle:analyseData.getAnalyseDisEles()){
                xAchse.add(new MyValueFormatter_Integer().getFormattedValue(disEle.getDistance()));
                // Each entry's x value is the index of its label in xAchse, so points are spaced
                // by their position in the list and the distance is only shown as a label; the
                // third point, for example, gets x = 2 and label xAchse.get(2).
                entries.add(new Entry(xAchse.size()-1,disEle.getElevation()));
            }

            LineDataSet elevationDataSet = new LineDataSet(entries, "Line");
            elevationDataSet.setColor(chartColor);
            elevationDataSet.setCircleColor(chartColor);
            elevationDataSet.setFillColor(chartColor);
            // Filled area with no point circles, a smoothed horizontal Bezier line, no value
            // labels and no touch highlight.
            elevationDataSet.setDrawCircles(false);
            elevationDataSet.setDrawCircleHole(false);
            elevationDataSet.setDrawFilled(true);
            elevationDataSet.setCircleRadius(1);
            elevationDataSet.setLineWidth(1);
            elevationDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            elevationDataSet.setDrawValues(false);
            elevationDataSet.setHighlightEnabled(false);
            elevationDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            elevationLineData.addDataSet(elevationDataSet);

            items.add(new EventItem(getString(R.string.event_activity_eventtext_hoehenprofil)));
            elevationData = new CombinedData();
            elevationData.setData(elevationLineData);
            // The y range is padded by 10 below the minimum and above the maximum elevation, e.g.
            // 120 to 180 m becomes 110 to 190; passing the label list selects the chart layout
            // with an x axis.
            items.add(new EventItem(elevationData, analyseData.getAnalyseMinEles()-10, analyseData.getAnalyseMaxEles()+10, 1, false,xAchse));
        }

        // The times section is always added, even when the workout has no route.
        items.add(new EventItem(getString(R.string.event_activity_eventtext_zeiten)));
        // Joda's medium date-time style formats the start time for the default locale.
        items.add(new EventItem(getString(R.string.universaltext_start),analyseData.getEvent_startDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()),""));
        items.add(new EventItem(getString(R.string.event_activity_eventtext_ende),analyseData.getEvent_endDateWithTimeZone().toString(DateTimeFormat.mediumDateTime()),""));
        // The planned workout time is only shown for time- and heart-rate-target modes.
        if(analyseData.getEvent_Mode()==SportTargetMode.Target_Time || analyseData.getEvent_Mode()==SportTargetMode.Target_Heartrate){
            items.add(new EventItem(getString(R.string.event_activity_eventtext_workoutzeit),new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_TargetTime()),""));
        }
        // The run time uses the same formatter as the target time above.
        items.add(new EventItem(getString(R.string.event_activity_eventtext_laufzeit),new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_timeDuration()),""));
        return items;
    }
}
