/*
 * Shows a training program in a combined chart, with bars on the left axis and a line on the right
 * elevation axis, and marks the current distance with a highlight. Sport data arrives through
 * EventBus events on the main thread while the fragment is resumed. Each event runs updateChart,
 * which either moves the highlight or, when the chart is empty or the program's track CRC changed,
 * rebuilds the chart through newChart. A rebuild chains two background tasks that share one
 * BarLineData_Wrapper (bar entries first, then line entries), then showChart builds the data sets
 * and axes and posts the redraw. The sperreChartBerechnung flag is shared by these steps and
 * allows only one rebuild at a time.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.BackgroundTask.BarLineData_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.GenerateBarDataChartMaps_Background;
import com.nordabex.myhomefit.BackgroundTask.GenerateLineDataChartMaps_Background;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SingletonClass;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnChartValueSelectedListener, but its callbacks only log, since the chart has touch
 * disabled and highlights are set without calling the listener.
 */
public class FieldChartMaps_2 extends Fragment implements OnChartValueSelectedListener {

    /**
     * Key for the user in the saved instance state; newInstance stores the user in the arguments
     * under the separate key "user", so onCreateView reads each bundle with its own key.
     */
    private final static String KEY_USER = "KEY_USER";

    /**
     * Set in onAttach and used in showChart to resolve theme colour attributes for data sets and
     * axes.
     */
    private Context context;
    /**
     * Null until onCreateView, which is why every chart path checks it before use.
     */
    private CombinedChart chartSportActivity;

    /**
     * Latest data from a MSG_SPORTDATA event; stays null until one arrives, and an event with a
     * null payload keeps the previous value.
     */
    private SportData sportData;
    private User user;

    /**
     * Distance in meters, truncated by the int cast in updateChart; that method is the only place
     * that writes it.
     */
    private int index;
    /**
     * Read inside showChart's posted runnable to decide whether the right, elevation axis draws
     * labels; onEvent always passes false.
     */
    private boolean withLabel;
    /**
     * Track CRC compared in updateChart; a mismatch triggers a full rebuild, and only that branch
     * updates this value, which starts at 0.
     */
    private int programDataTrackCRC;

    // blocks a new chart calculation while one is still running
    private boolean sperreChartBerechnung = false;

    /**
     * Stores the user as a Serializable in the arguments; onCreateView reads it back only when
     * there is no saved state.
     */
    public static FieldChartMaps_2 newInstance(User user) {
        FieldChartMaps_2 fragment = new FieldChartMaps_2();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.info("");

        View view = inflater.inflate(R.layout.fragment_field_chart, container, false);
        chartSportActivity = view.findViewById(R.id.chartSport);
        chartSportActivity.setHardwareAccelerationEnabled(true);

        // Saved state is checked first so a recreated fragment keeps the user written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable(KEY_USER);
        } else if (getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_USER, user);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyLog.info("");
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.info("");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.info("");
        // Paired with the unregister in onPause, so events reach this fragment only while it is
        // resumed.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        MyLog.info("");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * MAIN thread mode delivers on the UI thread, so the chart calls made from here run on the
     * thread that owns the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        switch (event.index){

            case MSG_SPORTDATA:
                if (event.sportData == null) {
                    MyLog.info("event.sportData == null");
                }
                else{
                    sportData = event.sportData;
                }
                break;

        }

        // Runs for every event index, not only MSG_SPORTDATA, so any event refreshes the highlight
        // with the last stored sport data.
        updateChart(false);
    }

    /**
     * Routes to a full rebuild when the chart has no data or the program track CRC changed;
     * otherwise it only moves the highlight. Returns early while a rebuild holds the lock.
     */
    private void updateChart(boolean withLabel){

        if (sportData == null
                || user == null
                || sportData.getSportTarget() == null
                || sportData.getSportTarget().getProgram() == null
                || user.getHomeTrainer() == null
                || chartSportActivity == null
                || sperreChartBerechnung) return;

        this.withLabel = withLabel;
        this.index = (int)sportData.getDistanceInMeter();

        // A hidden chart still gets withLabel and index recorded but is left untouched; the next
        // event while visible catches up.
        if (chartSportActivity.getVisibility() != View.VISIBLE) return;

        if (chartSportActivity.getData() == null){
            MyLog.info("InitChart");
            newChart(withLabel);
        }
        else if (sportData.getSportTarget().getProgram().getProgramDataTrackCRC() != programDataTrackCRC){
            MyLog.info("New ProgramDataUpdate");
            programDataTrackCRC = sportData.getSportTarget().getProgram().getProgramDataTrackCRC();
            newChart(withLabel);
        }
        else{

            // Maps distance to 100 m slots shifted by half a slot, e.g. 1200 m gives 12 + 0.5 =
            // 12.5; a negative result is clamped to 0.5, the first slot.
            float x = (sportData.getDistanceInMeter() / 100) + 0.5f;
            if (x < 0) x = 0.5f;

            // Finds the bar set labelled "Level" with case ignored and uses its position in the
            // combined data as the highlight's data index; the line index is only logged and
            // equals it.
            int datasetIndexBar = ((CombinedData)chartSportActivity.getData()).getIndexOfDataSet(   ((CombinedData)chartSportActivity.getData()).getBarData().getDataSetByLabel("Level",true));
            int datasetIndexLine = datasetIndexBar;

            MyLog.info("x:" + x + " datasetIndexBar:" + datasetIndexBar + " datasetIndexLine:" + datasetIndexLine );

            // y and data set index are 0; passing false to highlightValue moves the marker without
            // calling onValueSelected.
            Highlight highlight = new Highlight(x, 0, 0);
            highlight.setDataIndex(datasetIndexBar);
            chartSportActivity.highlightValue(highlight,false);
        }
    }


    /**
     * Takes the lock before starting, then fills a fresh wrapper with empty entry lists, zero
     * maxima, the program track and the base elevation. The lock is released only at the end of
     * showChart's second posted runnable.
     */
    private void initChart_BarData() {
        if (sperreChartBerechnung) return;
        sperreChartBerechnung = true;

        BarLineData_Wrapper barLineData_wrapper = new BarLineData_Wrapper();
        barLineData_wrapper.entriesBar = new ArrayList<>();
        barLineData_wrapper.entriesLine = new ArrayList<>();
        barLineData_wrapper.programTracks = sportData.getSportTarget().getProgram().getProgramDataTrack();
        barLineData_wrapper.basisElevation = SingletonClass.getInstance().getTrackParameter().getBaseElevation();
        barLineData_wrapper.maxBar = 0;
        barLineData_wrapper.maxLine = 0;

        // Chains the tasks: the bar task's result is handed to the line task, whose result goes to
        // showChart.
        new GenerateBarDataChartMaps_Background(new GenerateBarDataChartMaps_Background.OnGenerateBarDataChartMapsCompleted() {
            @Override
            public void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper reData) {
                initChart_LineData(reData);
            }
        }).execute(barLineData_wrapper);
    }

    private void initChart_LineData(BarLineData_Wrapper reData) {
        new GenerateLineDataChartMaps_Background(new GenerateLineDataChartMaps_Background.OnGenerateBarDataChartMapsCompleted() {
            @Override
            public void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper barLineData_wrapper) {
                showChart(barLineData_wrapper);
            }
        }).execute(reData);
    }

    /**
     * Builds the "Incline" line set and the "Level" bar set from the wrapper's entry lists,
     * configures all three axes, and sets the combined data on the chart. Returns without drawing
     * if the user, trainer, chart or either entry list is missing.
     */
    private void showChart(BarLineData_Wrapper barLineData_wrapper) {
        if (user == null || user.getHomeTrainer() == null || chartSportActivity == null || barLineData_wrapper.entriesBar == null || barLineData_wrapper.entriesLine == null) return;

       // Data sets and axes are prepared on the view's thread; the view refresh is posted back to
       // the view at the end.
       chartSportActivity.post(new Runnable() {
            @Override
            public void run() {

                // Line
                LineDataSet dataSetLine = new LineDataSet(barLineData_wrapper.entriesLine, "Incline");
                dataSetLine.setColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                dataSetLine.setLineWidth(1f);
                dataSetLine.setDrawCircles(false);
                dataSetLine.setCircleColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                dataSetLine.setCircleRadius(1.0f);
                dataSetLine.setDrawCircleHole(false);
                dataSetLine.setFillColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
                dataSetLine.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                dataSetLine.setDrawValues(false);
                dataSetLine.setHighlightEnabled(true);
                dataSetLine.setHighLightColor(Utils.getAttributeColor(context, R.attr.chart_BarHighLightColor_Level));
                dataSetLine.setDrawHighlightIndicators(true);
                dataSetLine.setDrawHorizontalHighlightIndicator(false);
                // The line uses the right axis, whose range comes from the track elevation below;
                // the bars use the left axis.
                dataSetLine.setAxisDependency(YAxis.AxisDependency.RIGHT);

                LineData lineData = new LineData();
                lineData.addDataSet(dataSetLine);
                lineData.setHighlightEnabled(true);

                // Bar
                BarDataSet dataSetBar = new BarDataSet(barLineData_wrapper.entriesBar, "Level");
                dataSetBar.setColor(Utils.getAttributeColor(context, R.attr.chart_BarColor_Level));
                dataSetBar.setDrawValues(false);
                dataSetBar.setHighlightEnabled(true);
                dataSetBar.setHighLightColor(Utils.getAttributeColor(context, R.attr.chart_BarHighLightColor_Level));
                dataSetBar.setHighLightAlpha(255);
                dataSetBar.setAxisDependency(YAxis.AxisDependency.LEFT);

                BarData barData = new BarData();
                barData.addDataSet(dataSetBar);
                barData.setHighlightEnabled(true);

                // Axis
                CombinedData combinedData = new CombinedData();

                YAxis yAxisRight = chartSportActivity.getAxisRight();
                yAxisRight.resetAxisMinimum();
                yAxisRight.resetAxisMaximum();
                yAxisRight.setLabelCount(4, false);
                yAxisRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                yAxisRight.setTextColor(Utils.getAttributeColor(context, R.attr.chart_TextColor_Heartrate));
                yAxisRight.setDrawLabels(withLabel);
                yAxisRight.setDrawGridLines(false);
                yAxisRight.setGranularityEnabled(false);
                yAxisRight.setDrawZeroLine(false);
                yAxisRight.setEnabled(true);

                YAxis yAxisLeft = chartSportActivity.getAxisLeft();
                // These left-axis bounds are provisional: every branch of the trainer check below
                // replaces the maximum.
                yAxisLeft.setAxisMinimum(0f);
                yAxisLeft.setAxisMaximum(16f);
                yAxisLeft.setLabelCount(3, false);
                yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                yAxisLeft.setTextColor(Utils.getAttributeColor(context, R.attr.chart_TextColor_Level));
                yAxisLeft.setDrawLabels(true);
                yAxisLeft.setDrawGridLines(false);
                yAxisLeft.setGranularityEnabled(false);
                yAxisLeft.setDrawZeroLine(false);
                yAxisLeft.setEnabled(true);

                XAxis xAxis = chartSportActivity.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
                xAxis.setDrawAxisLine(false);
                xAxis.setDrawGridLines(false);
                xAxis.setDrawLabels(false);
                xAxis.setEnabled(true);
                xAxis.setAxisMinimum(0f);
                // Extends the axis half a slot past the last bar's x value, matching the 0.5
                // offset used for the highlight position.
                xAxis.setAxisMaximum(barData.getXMax() + 0.5f);

                combinedData.setData(lineData);
                combinedData.setData(barData);


                // Pads the elevation range by 10% on each side and truncates to int, e.g. a
                // minimum of 200 and a maximum of 500 give 180 and 550.
                int minElevation = (int)(SingletonClass.getInstance().getTrackParameter().getMinElevation() * 0.9);
                int maxElevation = (int)(SingletonClass.getInstance().getTrackParameter().getMaxElevation() * 1.1);

                // A maximum incline above 1 becomes the left-axis maximum; otherwise the trainer's
                // maximum level decides it.
                if (user.getHomeTrainer().getMaxIncline() > 1){
                    chartSportActivity.getAxisLeft().setAxisMaximum(user.getHomeTrainer().getMaxIncline());
                }
                else if (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth ||
                        user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow ||
                        user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill){
                    if (user.getHomeTrainer().getMaxIncline() > 1){
                        chartSportActivity.getAxisLeft().setAxisMaximum(user.getHomeTrainer().getMaxLevel());
                    }
                    else{
                        // Integer division for the listed treadmill types, e.g. a maximum level of
                        // 125 gives an axis maximum of 12.
                        int maxLevel = user.getHomeTrainer().getMaxLevel() / 10;
                        chartSportActivity.getAxisLeft().setAxisMaximum(maxLevel);
                    }
                }
                else{
                    chartSportActivity.getAxisLeft().setAxisMaximum(user.getHomeTrainer().getMaxLevel());
                }
                chartSportActivity.getAxisRight().setAxisMinimum(minElevation);
                chartSportActivity.getAxisRight().setAxisMaximum(maxElevation);
                // Passing true forces exactly five evenly spaced labels between the padded
                // elevation bounds.
                chartSportActivity.getAxisRight().setLabelCount(5, true);

                chartSportActivity.setData(combinedData);
                // A second post runs after the data has been set, so notifyDataSetChanged and the
                // styling apply to the new data before invalidate redraws it.
                chartSportActivity.post(new Runnable() {
                    @Override
                    public void run() {
                        if(chartSportActivity == null)return;
                        try {
                            chartSportActivity.notifyDataSetChanged();
                            chartSportActivity.getDescription().setEnabled(false);
                            chartSportActivity.setBackgroundColor(Color.TRANSPARENT);
                            chartSportActivity.setDrawGridBackground(false);
                            chartSportActivity.setDrawBarShadow(false);
                            chartSportActivity.setTouchEnabled(false);
                            chartSportActivity.getLegend().setEnabled(false);
                            chartSportActivity.setHighlightFullBarEnabled(false);
                            chartSportActivity.setOnChartValueSelectedListener(FieldChartMaps_2.this);
                            // Bars are drawn first so the incline line stays visible on top of
                            // them.
                            chartSportActivity.setDrawOrder(new CombinedChart.DrawOrder[]{
                                    CombinedChart.DrawOrder.BAR,
                                    CombinedChart.DrawOrder.LINE
                            });
                            chartSportActivity.invalidate();

                        }
                        catch(Exception ex){
                            MyLog.error(ex.getMessage());
                        }
                        // Released after the try block, even when an exception was logged, so
                        // later events can start another rebuild.
                        sperreChartBerechnung = false;
                    }
                });
            }
        });

    }

    /**
     * Uses the same guards as updateChart. An existing chart is cleared before the rebuild, so the
     * old program's sets are not left on screen while the tasks run.
     */
    private void newChart(boolean withLabel){

        if (sportData == null
                || user == null
                || sportData.getSportTarget() == null
                || sportData.getSportTarget().getProgram() == null
                || user.getHomeTrainer() == null
                || chartSportActivity == null
                || sperreChartBerechnung) return;


        this.withLabel = withLabel;

        if (chartSportActivity.getVisibility() != View.VISIBLE) return;

        if (chartSportActivity.getData() == null){
            MyLog.info("InitChart");
            initChart_BarData();
        }

        else{
            MyLog.info("New ProgramDataUpdate");
            clearChart();
            initChart_BarData();
        }
    }

    /**
     * Clears only a chart that already holds data; an empty or missing chart is left as is.
     */
    private void clearChart() {
        if (chartSportActivity == null || chartSportActivity.getData() == null) return;

        chartSportActivity.clear();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        MyLog.info("");
    }

    @Override
    public void onNothingSelected() {
        MyLog.info("");
    }
}
