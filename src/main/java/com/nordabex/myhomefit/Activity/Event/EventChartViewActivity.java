/*
 * Shows one recorded event as a line chart with up to two series, one on the left y axis and one
 * on the right, plus a tap-to-read toolbar title. The intent supplies the event UID, a flag and
 * the first left series. onCreate configures the chart and then asks AnalyseViewModel to load the
 * event. The observed AnalyseData result drives updateUI, which rebuilds the chart from
 * chartLeftMessage and chartRightMessage. The menu's dialogs change those two labels and redraw
 * without reloading, and the labels survive recreation through the saved instance state. A Handler
 * and decor-view listener keep the system bars hidden while the screen has focus.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.FTP.ProgramFTPChartHelper;
import com.nordabex.myhomefit.Activity.Tools.DialogListPicker;
import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Integer;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart screen; also the chart's selection listener, so onValueSelected and onNothingSelected
 * rewrite the toolbar title as the user highlights points.
 */
public class EventChartViewActivity extends BaseActivity implements OnChartValueSelectedListener {

    // ViewModel
    private AnalyseViewModel analyseViewModel;

    /**
     * Latest non-null result from the observer; null until the first one arrives, which is why
     * showDialog returns early while it is null.
     */
    private AnalyseData analyseData;

    private LineChart eventchartview_chart;
    private AppCompatTextView eventchartview_text;
    private View decorView;
    /**
     * Bundle keys for the two series labels, written in onSaveInstanceState and read back at the
     * top of onCreate.
     */
    private static final String KEY_CHARTMESSAGE_LEFT = "KEY_CHARTMESSAGE_LEFT";
    private static final String KEY_CHARTMESSAGE_RIGHT = "KEY_CHARTMESSAGE_RIGHT";

    /**
     * Series data picked for each side by updateUI; only that method writes these fields, and it
     * uses just the first data set of each.
     */
    private LineData rightLineData = null;
    private LineData leftLineData = null;

    /**
     * Defaults to 0 when the intent lacks the extra; it is passed as-is to the view model's update
     * call.
     */
    private long event_UID;
    /**
     * Defaults to true when the extra is absent; updateAnalyseWorkout hands its negation to the
     * view model.
     */
    private boolean withoutWC;
    /**
     * Each label is one of the localized universaltext strings, or null for an empty side;
     * updateUI, formatFloatValue and showDialog all match on these exact strings.
     */
    private String chartLeftMessage;
    private String chartRightMessage;

    /**
     * Ad hooks overridden from BaseActivity: both id getters return 0 and the three callbacks are
     * empty.
     */
    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    /**
     * The extra keys here must match the ones read in onCreate. chartMessage becomes the initial
     * left series, so to select a series it must equal one of the universaltext labels that
     * updateUI matches; with any other string the chart starts with no left series.
     */
    public static void activityStart(Activity activity, long Event_UID, boolean WithoutWC, String chartMessage) {

        Intent intent = new Intent(activity, EventChartViewActivity.class);
        intent.putExtra("intent_event_uid", Event_UID);
        intent.putExtra("intent_event_uid_without_wc", WithoutWC);
        intent.putExtra("intent_chart_message", chartMessage);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_EVENTCHARTVIEWACTIVITY);
    }

    /**
     * Order matters: the saved labels and intent extras are read before the chart is built, and
     * the view model is wired last so every field its observers touch is already assigned.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved selections are read first; the intent's chart message is assigned to the left
        // side only on a fresh start.
        if(savedInstanceState != null){
            MyLog.info("savedInstanceState != null");
            chartLeftMessage = savedInstanceState.getString(KEY_CHARTMESSAGE_LEFT);
            chartRightMessage = savedInstanceState.getString(KEY_CHARTMESSAGE_RIGHT);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives UID 0.
            event_UID = intent.getLongExtra("intent_event_uid", 0);
            // A missing extra gives true.
            withoutWC = intent.getBooleanExtra("intent_event_uid_without_wc", true);
            MyLog.info("Event_UID: " + event_UID);
            if (savedInstanceState == null) {
                // Only on a fresh start, so after recreation the user's picks restored above are
                // not overwritten by the launch value.
                chartLeftMessage = intent.getStringExtra("intent_chart_message");
            }
        }


        // The text view starts hidden; the busy observer in initAnalyseViewModel swaps it with the
        // chart while analysis runs.
        eventchartview_text = findViewById(R.id.eventchartview_text);
        eventchartview_text.setVisibility(View.GONE);
        eventchartview_chart = findViewById(R.id.eventchartview_chart);

        // not a description to be displayed
        eventchartview_chart.getDescription().setEnabled(false);

        // enable touch gestures
        eventchartview_chart.setTouchEnabled(true);

        // enable scaling and dragging
        eventchartview_chart.setDragDecelerationFrictionCoef(0.9f);
        eventchartview_chart.setDragEnabled(true);
        eventchartview_chart.setScaleEnabled(true);
        eventchartview_chart.setDrawGridBackground(false);
        // Dragging moves the highlight, so onValueSelected keeps firing and the toolbar title
        // follows the finger.
        eventchartview_chart.setHighlightPerDragEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        eventchartview_chart.setPinchZoom(true);
        eventchartview_chart.setScaleYEnabled(true);

        // Styling only; updateUI replaces the legend items with custom entries that use each
        // series' first color.
        Legend legend_l = eventchartview_chart.getLegend();
        legend_l.setTextSize(20f);
        legend_l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend_l.setTextColor(getResources().getColor(R.color.textColorPrimary_Medium));


        // Both y axes get the same style; their minimum, maximum and label formatter are set per
        // series in updateUI.
        YAxis rightAxis = eventchartview_chart.getAxisRight();
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setDrawLabels(true);
        rightAxis.setTextColor(getResources().getColor(R.color.textColor));
        rightAxis.setDrawGridLines(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setTextSize(15f);
        rightAxis.setEnabled(true);

        YAxis leftAxis = eventchartview_chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextColor(getResources().getColor(R.color.textColor));
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextSize(15f);
        leftAxis.setEnabled(true);

        // BOTH_SIDED draws x labels above and below the plot, and granularity 1 keeps labels at
        // least one unit apart.
        XAxis xAxis = eventchartview_chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setTextColor(getResources().getColor(R.color.textColor));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);
        xAxis.setEnabled(true);
        xAxis.resetAxisMinimum();
        xAxis.resetAxisMaximum();
        xAxis.setGranularity(1f);
        xAxis.setTextSize(15f);
        // x values go through MyValueFormatter_Minute_Sekunde_fromSek, the same formatter
        // formatFloatValue uses for the universaltext_zeit type in the toolbar title.
        xAxis.setValueFormatter((value, axis) -> new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value));

        eventchartview_chart.setOnChartValueSelectedListener(this);

        setupImmersivMode();

        initAnalyseViewModel();
    }

    /**
     * The ViewModelProvider, given a factory built around the application container's
     * analyseWorker, scopes AnalyseViewModel to this activity, so it outlives configuration
     * changes. The load is started at the end, once all three observers are registered.
     */
    private void initAnalyseViewModel() {

        // Analyse Worker
        final AnalyseWorkerFactory factory = new AnalyseWorkerFactory(
                ((MyHomeFIT) getApplication()).appContainer.analyseWorker
        );

        // ViewModel
        analyseViewModel = new ViewModelProvider(this, factory).get(AnalyseViewModel.class);

        // Analyse Worker
        // zeigt an dass der analyseWorker läuft. [true/false]
        analyseViewModel.getAnalyseWorkoutAktiv().observe(this, workoutAktiv -> {
            // While the worker reports busy, the chart is hidden and the text view is shown; when
            // it finishes, the reverse.
            if(workoutAktiv){
                // Analyse aktiv
                MyLog.info("Analysiere aktiv");

                eventchartview_chart.setVisibility(View.GONE);

                eventchartview_text.setVisibility(View.VISIBLE);
            }
            else{
                // Analyse fertig
                MyLog.info("Analysiere fertig");

                eventchartview_chart.setVisibility(View.VISIBLE);

                eventchartview_text.setVisibility(View.GONE);
            }
        });

        // Analyse WorkerException
        // Zeigt error Message String an.
        analyseViewModel.getAnalyseWorkoutDataError().observe(this, error -> {
            // Worker errors arrive as message strings and are only shown as a toast; the chart is
            // left as it was.
            showToast(error);
        });

        // Both halves of the pair must be non-null or the update is skipped; only the first half
        // is used, and updateUI then redraws with the current labels.
        analyseViewModel.getAnalyseDataWorkOutWC().observe(this, analyseDataBooleanPair -> {
            if (analyseDataBooleanPair.first == null) {
                MyLog.warn("analyseDataBooleanPair.first == null");
                return;
            }
            if (analyseDataBooleanPair.second == null) {
                MyLog.warn("analyseDataBooleanPair.second == null");
                return;
            }

            analyseData = analyseDataBooleanPair.first;

            updateUI();
        });

        // Runs on every onCreate, so a recreated activity requests the event again.
        updateAnalyseWorkout();
    }

    /**
     * Sets the view model's flag to the negation of withoutWC, then asks it to load the event by
     * event_UID.
     */
    private void updateAnalyseWorkout() {
        // Workout einlesen
        analyseViewModel.getWorkoutWithoutWC().setValue(!withoutWC);
        analyseViewModel.update(EventChartViewActivity.this,
                event_UID,
                true,
                false);
    }

    /**
     * Builds a fresh LineData from the two labels on each call. The left side is handled first
     * because its FTP branch replaces lineData wholesale; the right series is appended afterwards,
     * so it never gets discarded. Axis limits are set after setData because the shared-scale step
     * reads the axis maxima the chart has just derived.
     */
    private void updateUI(){
        MyLog.info("");

        LineData lineData = new LineData();
        List<LegendEntry> legendEntries = new ArrayList<>();

        // FTP is a left-side branch only; the right-side lookup below has no FTP case, so FTP
        // draws only when picked on the left.
        if (chartLeftMessage != null) {
            if (chartLeftMessage.equals(getString(R.string.universaltext_ftp))) {
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.form = Legend.LegendForm.SQUARE;
                legendEntry.formColor = getResources().getColor(R.color.colorAccent);
                legendEntry.formSize = 20;
                legendEntry.label = chartLeftMessage;
                legendEntries.add(legendEntry);

                // The FTP lines come from the event's program items and the user's FTP value, not
                // from recorded samples.
                List<ILineDataSet> lineDataSets = new ProgramFTPChartHelper(EventChartViewActivity.this).generateLineData(
                        analyseData.getEvent_ftp_program().getProgramExtItems(),
                        false,
                        analyseData.getEvent_user_ftp());
                // Target lines are drawn straight and cannot be highlighted, so taps always land
                // on recorded series.
                for(ILineDataSet lineDataSet : lineDataSets) {
                    LineDataSet set1 = (LineDataSet) lineDataSet;
                    //get parent axis dependency and set
                    set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set1.setHighlightEnabled(false);
                    set1.setMode(LineDataSet.Mode.LINEAR);
                }

                // If the helper returns no sets, lineData stays the empty instance created at the
                // top.
                if(lineDataSets.size() > 0) {
                    lineData = new LineData(lineDataSets);
                }

                eventchartview_chart.getAxisLeft().setValueFormatter((value, axis) -> formatFloatValue(value, chartLeftMessage));
            } else {
                // Each label maps to one AnalyseData getter; an unmatched label leaves this side
                // without a series.
                if (chartLeftMessage.equals(getString(R.string.universaltext_level))) {
                    leftLineData = analyseData.getLineData_sportData_level();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_incline))) {
                    leftLineData = analyseData.getLineData_sportData_incline();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_speed))) {
                    leftLineData = analyseData.getLineData_sportData_speed();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_spm))) {
                    leftLineData = analyseData.getLineData_sportData_spm();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_rpm))) {
                    leftLineData = analyseData.getLineData_sportData_rpm();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_hrc))) {
                    leftLineData = analyseData.getLineData_sportData_hrc();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_watt))) {
                    leftLineData = analyseData.getLineData_sportData_watt();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_hrv))) {
                    leftLineData = analyseData.getLineData_sensor_rr_interval();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_ecg))) {
                    leftLineData = analyseData.getLineData_sensor_ecg();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_temp))) {
                    leftLineData = analyseData.getLineData_sensor_temp_environment_wrist_body();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_spo2))) {
                    leftLineData = analyseData.getLineData_sensor_blood_oxygen();
                } else if (chartLeftMessage.equals(getString(R.string.universaltext_battery))) {
                    leftLineData = analyseData.getLineData_sensor_battery();
                } else {
                    leftLineData = null;
                }

                if (leftLineData != null) {

                    LegendEntry legendEntry = new LegendEntry();
                    legendEntry.form = Legend.LegendForm.SQUARE;
                    // Color index 0 belongs to the data's first set, which is the set added to the
                    // chart below.
                    legendEntry.formColor = leftLineData.getColors()[0];
                    legendEntry.formSize = 20;
                    legendEntry.label = chartLeftMessage;
                    legendEntries.add(legendEntry);

                    // Axis, fill, highlight and curve mode are set each time the set is shown, so
                    // they always match the side it is on.
                    LineDataSet set1 = (LineDataSet) leftLineData.getDataSetByIndex(0);
                    //get parent axis dependency and set
                    set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set1.setDrawFilled(false);
                    set1.setHighlightEnabled(true);
                    set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                    lineData.addDataSet(leftLineData.getDataSetByIndex(0));
                    eventchartview_chart.getAxisLeft().setValueFormatter((value, axis) -> formatFloatValue(value, chartLeftMessage));
                }
            }
        }else{
            // With no left series the left axis labels are blanked by returning an empty string.
            eventchartview_chart.getAxisLeft().setValueFormatter((value, axis) -> "" );
        }

        // Same lookup as the left side, minus FTP; a null label clears the right series.
        if (chartRightMessage != null) {
            if (chartRightMessage.equals(getString(R.string.universaltext_level))) {
                rightLineData = analyseData.getLineData_sportData_level();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_incline))) {
                rightLineData = analyseData.getLineData_sportData_incline();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_speed))) {
                rightLineData = analyseData.getLineData_sportData_speed();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_spm))) {
                rightLineData = analyseData.getLineData_sportData_spm();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_rpm))) {
                rightLineData = analyseData.getLineData_sportData_rpm();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_hrc))) {
                rightLineData = analyseData.getLineData_sportData_hrc();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_watt))) {
                rightLineData = analyseData.getLineData_sportData_watt();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_hrv))) {
                rightLineData = analyseData.getLineData_sensor_rr_interval();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_ecg))) {
                rightLineData = analyseData.getLineData_sensor_ecg();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_temp))) {
                rightLineData = analyseData.getLineData_sensor_temp_environment_wrist_body();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_spo2))) {
                rightLineData = analyseData.getLineData_sensor_blood_oxygen();
            } else if (chartRightMessage.equals(getString(R.string.universaltext_battery))) {
                rightLineData = analyseData.getLineData_sensor_battery();
            } else {
                rightLineData = null;
            }
        }else{
            rightLineData = null;
        }

        if (rightLineData != null) {

            LegendEntry legendEntry = new LegendEntry();
            legendEntry.form = Legend.LegendForm.SQUARE;
            legendEntry.formColor = rightLineData.getColors()[0];
            legendEntry.formSize = 20;
            legendEntry.label = chartRightMessage;
            legendEntries.add(legendEntry);

            LineDataSet set1 = (LineDataSet) rightLineData.getDataSetByIndex(0);
            //get parent axis dependency and set
            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set1.setDrawFilled(false);
            set1.setHighlightEnabled(true);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            lineData.addDataSet(rightLineData.getDataSetByIndex(0));
            eventchartview_chart.getAxisRight().setValueFormatter((value, axis) -> formatFloatValue(value, chartRightMessage));
        } else {
            // No right series: right axis labels are blanked.
            eventchartview_chart.getAxisRight().setValueFormatter((value, axis) -> "");
        }

        eventchartview_chart.setData(lineData);
        // The custom legend is applied and the chart re-measured only when at least one series
        // produced an entry.
        if(!legendEntries.isEmpty()) {
            eventchartview_chart.getLegend().setCustom(legendEntries);
            eventchartview_chart.notifyDataSetChanged();
        }

        // Both y axes start at zero by default; the incline and ECG steps below may lower this
        // afterwards.
        eventchartview_chart.getAxisLeft().setAxisMinimum(0f);
        eventchartview_chart.getAxisRight().setAxisMinimum(0f);

        // beide linien gleiche Skalierung
        if(chartLeftMessage != null && chartRightMessage != null){
            if(chartLeftMessage.equals(getString(R.string.universaltext_ftp))){
                if(chartLeftMessage.equals(getString(R.string.universaltext_watt))
                || chartRightMessage.equals(getString(R.string.universaltext_watt))) {
                    float max = eventchartview_chart.getAxisLeft().getAxisMaximum();
                    if(max < eventchartview_chart.getAxisRight().getAxisMaximum()) max = eventchartview_chart.getAxisRight().getAxisMaximum();
                    eventchartview_chart.getAxisLeft().setAxisMaximum(max);
                    eventchartview_chart.getAxisRight().setAxisMaximum(max);
                }else{
                    eventchartview_chart.getAxisLeft().resetAxisMaximum();
                    eventchartview_chart.getAxisRight().resetAxisMaximum();
                }
            }else{
                eventchartview_chart.getAxisLeft().resetAxisMaximum();
                eventchartview_chart.getAxisRight().resetAxisMaximum();
            }
        }else{
            eventchartview_chart.getAxisLeft().resetAxisMaximum();
            eventchartview_chart.getAxisRight().resetAxisMaximum();
        }

        if(chartLeftMessage != null && chartLeftMessage.equals(getString(R.string.universaltext_incline))) {
            // A negative minimum incline lowers the axis floor to it, e.g. -3 gives an axis from
            // -3; otherwise the zero floor set above stays.
            if(analyseData.event_hometrainer.getMinIncline() < 0f){
                eventchartview_chart.getAxisLeft().setAxisMinimum(analyseData.event_hometrainer.getMinIncline());
            }
        }

        if(chartRightMessage != null && chartRightMessage.equals(getString(R.string.universaltext_incline))) {
            if(analyseData.event_hometrainer.getMinIncline() < 0f){
                eventchartview_chart.getAxisRight().setAxisMinimum(analyseData.event_hometrainer.getMinIncline());
            }
        }

        // ECG axes are fixed to -1.5..1.5; this runs after the reset block, so it wins over it.
        if(chartLeftMessage != null && chartLeftMessage.equals(getString(R.string.universaltext_ecg))) {
            eventchartview_chart.getAxisLeft().setAxisMinimum(-1.5f);
            eventchartview_chart.getAxisLeft().setAxisMaximum(1.5f);
        }

        if(chartRightMessage != null && chartRightMessage.equals(getString(R.string.universaltext_ecg))) {
            eventchartview_chart.getAxisRight().setAxisMinimum(-1.5f);
            eventchartview_chart.getAxisRight().setAxisMaximum(1.5f);
        }

        // ECG narrows the visible x window to 50 units; otherwise the window is the full x range,
        // letting the whole recording fit.
        if(chartLeftMessage != null && chartLeftMessage.equals(getString(R.string.universaltext_ecg))) {
            eventchartview_chart.setVisibleXRangeMaximum(50);
        }else if(chartRightMessage != null && chartRightMessage.equals(getString(R.string.universaltext_ecg))) {
            eventchartview_chart.setVisibleXRangeMaximum(50);
        } else {
            eventchartview_chart.setVisibleXRangeMaximum(eventchartview_chart.getXRange());
        }

        eventchartview_chart.invalidate();
    }

    /**
     * Returns "-" for a null type or a label with no branch. FTP is tested in its own if, outside
     * the else-if chain; since FTP matches none of the chain's labels, its integer result stands.
     * Level and incline use one decimal only when the event's hometrainer reports decimal steps;
     * other types append a unit string.
     */
    private String formatFloatValue(Float value, String type) {

        String result = "-";

        if (type != null) {
            if (type.equals(getString(R.string.universaltext_ftp))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value);
            }
            
            if (type.equals(getString(R.string.universaltext_zeit))) {
                result = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value);
            } else if (type.equals(getString(R.string.universaltext_level))) {
                if (analyseData.getEvent_hometrainer().hasLevelKommaStelle()) {
                    result = new MyValueFormatter_Decimal_1Komma().getFormattedValue(value);
                } else {
                    result = new MyValueFormatter_Integer().getFormattedValue(value);
                }
            } else if (type.equals(getString(R.string.universaltext_incline))) {
                if (analyseData.getEvent_hometrainer().hasInclineKommaStelle()) {
                    result = new MyValueFormatter_Decimal_1Komma().getFormattedValue(value);
                } else {
                    result = new MyValueFormatter_Integer().getFormattedValue(value);
                }
            } else if (type.equals(getString(R.string.universaltext_speed))) {
                result = new MyValueFormatter_Decimal_1Komma().getFormattedValue(value) + getString(R.string.universaltext_kmh);
            } else if (type.equals(getString(R.string.universaltext_spm))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value);
            } else if (type.equals(getString(R.string.universaltext_rpm))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value);
            } else if (type.equals(getString(R.string.universaltext_hrc))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value) + getString(R.string.universaltext_bpm);
            } else if (type.equals(getString(R.string.universaltext_watt))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value) + getString(R.string.universaltext_w);
            } else if (type.equals(getString(R.string.universaltext_hrv))) {
                result = new MyValueFormatter_Decimal_2Komma().getFormattedValue(value) + getString(R.string.universaltext_s);
            } else if (type.equals(getString(R.string.universaltext_ecg))) {
                result = new MyValueFormatter_Decimal_2Komma().getFormattedValue(value) + getString(R.string.universaltext_mV);
            } else if (type.equals(getString(R.string.universaltext_temp))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value) + getString(R.string.universaltext_grad_celcius);
            } else if (type.equals(getString(R.string.universaltext_spo2))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value) + getString(R.string.universaltext_percent);
            } else if (type.equals(getString(R.string.universaltext_battery))) {
                result = new MyValueFormatter_Integer().getFormattedValue(value) + getString(R.string.universaltext_percent);
            } 
            
        }

        return result;
    }

    /**
     * Builds the toolbar title for a highlighted point: the time of the entry, then the FTP target
     * for that moment when left is FTP, then every drawn series' value at the same entry index.
     */
    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {

        MyLog.info(entry.toString());

        StringBuilder title = new StringBuilder();

        title.append(getString(R.string.universaltext_zeit)).append(": ").append(formatFloatValue(entry.getX(), getString(R.string.universaltext_zeit))).append(" -> ");

        int dataSetIndex = highlight.getDataSetIndex();
        // data_index is the index of the nearest entry in the highlighted set; other sets are read
        // at this same index, not at the same x.
        ILineDataSet data_iset = eventchartview_chart.getLineData().getDataSetByIndex(dataSetIndex);
        int data_index = data_iset.getEntryIndex(highlight.getX(), highlight.getY(), DataSet.Rounding.CLOSEST);

        if (chartLeftMessage != null && chartLeftMessage.equals(getString(R.string.universaltext_ftp))) {

            // Finds the program item whose cumulative span contains x, each item adding
            // getBereichWert to the running end. Example: items 60, 120 and 60 with x = 100: the
            // first span 0..60 misses, the second 60..180 hits, giving position 1. When no item
            // contains x, the position stays 0.
            float x = Math.round(highlight.getX());

            int aktivProgramPos = 0;

            float lastSum = 0f;
            int sum = 0;
            for(ProgramExtProgramItem item : analyseData.getEvent_ftp_program().getProgramExtItems())
            {
                sum += item.getBereichWert();

                if(x >= lastSum && x <= sum){
                    aktivProgramPos = analyseData.getEvent_ftp_program().getProgramExtItems().indexOf(item);
                    break;
                }

                lastSum = sum;
            }

            // Keeps the position inside the list before it is used with get.
            if(aktivProgramPos >= analyseData.getEvent_ftp_program().getProgramExtItems().size()){
                aktivProgramPos = analyseData.getEvent_ftp_program().getProgramExtItems().size() - 1;
            }else if(aktivProgramPos < 0){
                MyLog.error("aktivProgramPos < 0");
                aktivProgramPos = 0;
            }

            float prozent_1 = analyseData.getEvent_ftp_program().getProgramExtItems().get(aktivProgramPos).getZielwert1();
            float prozent_2 = analyseData.getEvent_ftp_program().getProgramExtItems().get(aktivProgramPos).getZielwert2();

            title.append(getString(R.string.universaltext_ftp)).append(": ");

            // Differing targets print as a range such as "80 - 95", equal ones as a single number.
            if(prozent_1 != prozent_2) {
                title.append(new MyValueFormatter_Integer().getFormattedValue(prozent_1)).append(" - ").append(new MyValueFormatter_Integer().getFormattedValue(prozent_2));
            }else {
                title.append(new MyValueFormatter_Integer().getFormattedValue(prozent_1));
            }

            title.append(" ");
        }

        if (eventchartview_chart.getData() != null) {
            for (ILineDataSet set : eventchartview_chart.getData().getDataSets()) {

                LineDataSet lineDataSet = (LineDataSet) set;
                String name = lineDataSet.getLabel();

                // FTP target sets and sets labelled "Empty" are skipped; only recorded series add
                // values.
                if (lineDataSet.getLabel().equals(getString(R.string.universaltext_ftp))
                || lineDataSet.getLabel().equals("Empty")) {

                } else {
                    Float value = null;

                    // A set with too few entries for data_index gets a null value, which
                    // formatFloatValue then formats under that set's label.
                    if (lineDataSet.getEntryCount() > data_index) {
                        value = lineDataSet.getEntryForIndex(data_index).getY();
                    }
                    title.append(name).append(": ").append(formatFloatValue(value, name)).append(" ");
                }
            }
        }

        if(toolbar != null){
            toolbar.setTitle(title.toString());
        }
    }

    /**
     * Clearing the highlight restores the screen's default title from getToolbarTitleId.
     */
    @Override
    public void onNothingSelected() {
        if(toolbar != null){
            toolbar.setTitle(getToolbarTitleId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back and the toolbar home button both just finish; no result is set, so the caller of
     * startActivityForResult gets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Permission hooks from BaseActivity; all three are empty here.
     */
    @Override
    protected void onPermissionBLEFinished(boolean allPermissionGranted) {

    }

    @Override
    protected void onPermissionFileFinished(boolean allPermissionGranted) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.info("");
        // Clears the hide flags while paused; when focus returns, onWindowFocusChanged hides the
        // bars again after 300 ms.
        showSystemUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MyLog.info("");

        // Gaining focus schedules a hide after 300 ms; losing it cancels any pending hide so the
        // bars are not hidden behind another window.
        if (hasFocus) {
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    /**
     * Wires the two ways the bars get hidden again: a 5 s timer after they reappear, and a single
     * tap on the full-screen view. It needs the layout in place for findViewById and assigns
     * decorView, which hideSystemUI and showSystemUI use.
     */
    private void setupImmersivMode(){
        MyLog.info("");

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibilty -> {
            if ((visibilty & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // The system bars are visible; hide them again after a delay.
                delayedHide(5000);
            }
        });

        View fullResView = findViewById(R.id.activity_eventchartview_fullScreen);
        // Made clickable so the view receives touch streams for the gesture detector.
        fullResView.setClickable(true);
        // Nur clicken darf Umschalten
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                View decorView = getWindow().getDecorView();
                // navigationVisible is true when the navigation bar is showing, so a tap only hides
                // bars that are visible.
                boolean navigationVisible = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                if (navigationVisible) {
                    hideSystemUI();
                }

                return true;
            }
        });
        fullResView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // Hides the bars once at setup, before any focus event.
        hideSystemUI();

    }

    /**
     * Removing message 0 first leaves at most one pending hide, so a new call restarts the delay,
     * e.g. a 300 ms focus hide replaces a pending 5000 ms one.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Plain IMMERSIVE, not sticky: a swipe shows the bars and clears these flags, which triggers
     * the visibility listener and its 5 s re-hide.
     */
    public void hideSystemUI() {
        MyLog.info("");
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    /**
     * Drops only the hide flags and keeps the layout flags, so content does not jump when the bars
     * return.
     */
    private void showSystemUI() {
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Created during construction on the main thread, so its messages run there; any message hides
     * the bars, and what 0 is the only code sent or removed.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    /**
     * Also used by onNothingSelected to restore the title.
     */
    @Override
    protected int getToolbarTitleId() {
        return R.string.eventchartview_activity;
    }

    private void exitActivity() {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eventchartview;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_eventchartview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            //Zurück Knopf wurde geklickt
            exitActivity();
            return true;
        }

        // Reset with an ECG series shows a 50-unit window centered at x 25 with scale 1, animated
        // over 1000 ms, on the ECG side's axis; otherwise the full zoom is restored.
        if(item.getItemId() == R.id.menu_reset){
            if (chartLeftMessage != null && chartLeftMessage.equals(getString(R.string.universaltext_ecg))) {
                eventchartview_chart.setVisibleXRangeMaximum(50);
                eventchartview_chart.zoomAndCenterAnimated(1f, 1f, 25f, 0f, eventchartview_chart.getAxisLeft().getAxisDependency(), 1000);
            }else if (chartRightMessage != null && chartRightMessage.equals(getString(R.string.universaltext_ecg))) {
                eventchartview_chart.setVisibleXRangeMaximum(50);
                eventchartview_chart.zoomAndCenterAnimated(1f, 1f, 25f, 0f, eventchartview_chart.getAxisRight().getAxisDependency(), 1000);
            } else {
                eventchartview_chart.fitScreen();
            }
            return true;
        }

        // The left and right menu items open the same picker with the side flag.
        if(item.getItemId() == R.id.menu_chart_left){
            showDialog(true);
            return true;
        }

        if(item.getItemId() == R.id.menu_chart_right){
            showDialog(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * linkeSeite true edits the left series, as called from menu_chart_left. selectedPoint holds
     * the current value of the edited side and otherPoint that of the other side; both map null
     * to "".
     */
    private void showDialog(boolean linkeSeite) {
        MyLog.info("Left: " + linkeSeite);
        // Nothing is offered until the first analysis result has arrived.
        if (analyseData == null) return;
        String selectedPoint;
        String otherPoint;

        if(linkeSeite){
            selectedPoint = chartLeftMessage;
            if(selectedPoint == null) selectedPoint = "";
            otherPoint = chartRightMessage;
            if(otherPoint == null) otherPoint = "";
        } else {
            selectedPoint = chartRightMessage;
            if(selectedPoint == null) selectedPoint = "";
            otherPoint = chartLeftMessage;
            if(otherPoint == null) otherPoint = "";
        }

        List<CharSequence> myList = new ArrayList<>();

        // "Empty" is offered only when the edited side already shows a series.
        if (!selectedPoint.equals("")) {
            myList.add(getString(R.string.universaltext_empty));
        }

        // Each later block offers a series only if neither side already shows it and the event
        // data has it. Level also needs electric or manual level control, a maximum level above 1
        // and a hometrainer that is not a treadmill.
        if (!selectedPoint.equals(getString(R.string.universaltext_level))
        && !otherPoint.equals(getString(R.string.universaltext_level))) {
            if ((analyseData.getEvent_hometrainer().hasLevelElektrisch()
            || analyseData.getEvent_hometrainer().hasLevelManuell())
            && analyseData.getEvent_hometrainer().getMaxLevel() > 1
            && !analyseData.getEvent_hometrainer().isLaufband()) {
                myList.add(getString(R.string.universaltext_level));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_incline))
        && !otherPoint.equals(getString(R.string.universaltext_incline))){
            // Incline is offered only when the maximum incline is above 1.
            if(analyseData.getEvent_hometrainer().getMaxIncline() > 1){
                myList.add(getString(R.string.universaltext_incline));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_ftp))
        && !otherPoint.equals(getString(R.string.universaltext_ftp))) {
            // FTP is offered only for events whose program type is FTP or FTP_OWN.
            if(analyseData.getEvent_Program_Typ() == ProgramTyp.FTP
            || analyseData.getEvent_Program_Typ() == ProgramTyp.FTP_OWN) {
                myList.add(getString(R.string.universaltext_ftp));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_spm))
        && !otherPoint.equals(getString(R.string.universaltext_spm))){
            if(analyseData.isSpm()){
                myList.add(getString(R.string.universaltext_spm));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_rpm))
        && !otherPoint.equals(getString(R.string.universaltext_rpm))){
            if(analyseData.isRpm()){
                myList.add(getString(R.string.universaltext_rpm));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_speed))
        && !otherPoint.equals(getString(R.string.universaltext_speed))) {
            if (analyseData.isSpeed()) {
                // Hometrainers with a 500 m average time get the universaltext_avgtime500 label in
                // place of speed.
                if(analyseData.getEvent_hometrainer().hasAvgTime500()) {
                    myList.add(getString(R.string.universaltext_avgtime500));
                }else{
                    myList.add(getString(R.string.universaltext_speed));
                }
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_hrc))
        && !otherPoint.equals(getString(R.string.universaltext_hrc))){
            if(analyseData.isHrc()){
                myList.add(getString(R.string.universaltext_hrc));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_watt))
        && !otherPoint.equals(getString(R.string.universaltext_watt))){
            if(analyseData.isWatt()){
                myList.add(getString(R.string.universaltext_watt));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_hrv))
        && !otherPoint.equals(getString(R.string.universaltext_hrv))){
            if(analyseData.isSensor_rr_interval()){
                myList.add(getString(R.string.universaltext_hrv));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_ecg))
        && !otherPoint.equals(getString(R.string.universaltext_ecg))){
            if(analyseData.isSensor_ecg()){
                myList.add(getString(R.string.universaltext_ecg));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_temp))
        && !otherPoint.equals(getString(R.string.universaltext_temp))){
            if(analyseData.isSensor_temp()){
                myList.add(getString(R.string.universaltext_temp));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_spo2))
        && !otherPoint.equals(getString(R.string.universaltext_spo2))){
            if(analyseData.isSensor_blood_oxygen()){
                myList.add(getString(R.string.universaltext_spo2));
            }
        }

        if(!selectedPoint.equals(getString(R.string.universaltext_battery))
        && !otherPoint.equals(getString(R.string.universaltext_battery))){
            if(analyseData.isSensor_battery()){
                myList.add(getString(R.string.universaltext_battery));
            }
        }

        // The array fixes the order the picker shows, and the callback's which indexes into the
        // same array.
        CharSequence pointNames[] = new CharSequence[myList.size()];
        pointNames = myList.toArray(pointNames);
        final CharSequence[] points = pointNames;

        DialogListPicker dialogListPicker = new DialogListPicker(
            EventChartViewActivity.this,
            which -> {
                // Picking "Empty" clears the side to null; any other pick stores its label.
                // updateUI then redraws from the existing analyseData without a reload.
                if(linkeSeite){
                    MyLog.info("Selection Left: " + points[which]);
                    if(points[which].toString().equals(getString(R.string.universaltext_empty))){
                        chartLeftMessage = null;
                    }
                    else{
                        chartLeftMessage = points[which].toString();
                    }
                }else{
                    MyLog.info("Selection Right: " + points[which]);
                    if(points[which].toString().equals(getString(R.string.universaltext_empty))){
                        chartRightMessage = null;
                    }
                    else{
                        chartRightMessage = points[which].toString();
                    }
                }

                updateUI();
            });
        dialogListPicker.show(points);
    }

    /**
     * Stores both labels before super so they are in the bundle onCreate reads; a null label is
     * stored and restored as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CHARTMESSAGE_LEFT, chartLeftMessage);
        outState.putString(KEY_CHARTMESSAGE_RIGHT, chartRightMessage);
        super.onSaveInstanceState(outState);
    }
}
