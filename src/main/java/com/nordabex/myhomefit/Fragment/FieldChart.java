/*
 * Draws a workout program as a line chart in a fragment and keeps it in step with live training
 * data. onViewCreated starts a first build, and EventBus delivers SportData on the main thread,
 * which is throttled and passed to updateChart. updateChart starts a full rebuild through
 * initChart_Data when the chart has no data or the program checksum changes; otherwise it only
 * moves the current-position marking. initChart_Data computes the entries on a single-thread
 * executor, then hands them back to the main looper, where displayNormal or mapsNormal install
 * them. The flag sperreChartBerechnung is held across that whole chain. A single tap opens a
 * picker that changes the map zoom or posts level and incline reset events.
 */
package com.nordabex.myhomefit.Fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the fragment lifecycle order: onAttach stores the context before onCreateView reads
 * colors through it, and onResume and onPause bound the time in which EventBus events reach
 * onEvent.
 */
public class FieldChart extends Fragment
{
    /**
     * Bundle keys under which newInstance stores its parameters; onCreateView reads the first two
     * back with defaults of false and 0.
     */
    private static final String ARG_FROM_TARGET_ACTIVITY = "ARG_FROM_TARGET_ACTIVITY";
    private static final String ARG_MAPS = "ARG_MAPS";
    private static final String ARG_LAYOUT = "ARG_LAYOUT";

    /**
     * Set in onAttach and used for every resource lookup, including those made on the executor
     * thread while the datasets are built.
     */
    private Context context;
    private SportData sportData;
    private User user;
    private Hometrainer hometrainer;
    /**
     * Build lock. It is set just before a build is handed to the executor and cleared only at the
     * end of the main-thread chain that installs the result. While it is set, initChart_Data
     * returns at once, so overlapping requests are dropped rather than queued. onViewCreated,
     * onResume and onPause also clear it, which frees the lock if a chain never reached its end.
     */
    private boolean sperreChartBerechnung = false;
    /**
     * getSystemTime() of the last SportData event that passed the throttle in onEvent; it starts
     * at 0.
     */
    private long lastSystemTime;
    /**
     * When true, the chart shows the target program statically. onViewCreated does not build,
     * onEvent never calls updateChart, touch is disabled after a build, and the picker returns
     * without showing.
     */
    private boolean fromTargetActivity = false;
    /**
     * Target taken from AktivSettings. Its mode chooses the maps or the non-maps layout, its min
     * and max values clamp plotted levels and inclines, and it stores the current map zoom width
     * so the width survives rebuilds.
     */
    private SportTarget zielSportTarget;
    /**
     * Distance that the previous scroll animation ran to; the next animation in updateChart starts
     * from here.
     */
    private float oldPos;
    private ValueAnimator animator;
    private Legend legend;
    /**
     * Both are recomputed after each build from the chart's largest X value. zoomMax is that full
     * width and zoomMin is the same value capped at 1000.
     */
    private float zoomMax;
    private float zoomMin;
    private FrameLayout chartSportView;
    private LineChart chartSportActivity;
    /**
     * In mapsNormal, values from 1 to 6 reduce both Y axes to 3 labels.
     */
    private int visuMaps = 0;
    /**
     * Index of the program item currently shown. updateChart copies it from sportData and clamps
     * it to the last item index. The worker uses it to colour the active segment, and the picker's
     * reset option uses it. It starts at -1.
     */
    private int aktiveProgramPos = -1;

    /**
     * Program checksum seen at the last rebuild triggered by updateChart. Its Java default of 0
     * means the first event whose checksum is nonzero forces a rebuild.
     */
    private float programCRCforChart_old;

    /**
     * Runs the data preparation of a build off the main thread; it is replaced on every build.
     */
    private ExecutorService executor;

    public FieldChart() {
        // Required empty public constructor
    }

    /**
     * Stores the parameters in the fragment arguments so that they are available again when the
     * system recreates the fragment. onCreateView reads them back.
     */
    public static FieldChart newInstance(boolean fromTargetActivity, int visuMaps, int layoutID) {
        FieldChart fieldChart = new FieldChart();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_TARGET_ACTIVITY, fromTargetActivity);
        args.putInt(ARG_MAPS, visuMaps);
        args.putInt(ARG_LAYOUT, layoutID);
        fieldChart.setArguments(args);
        return fieldChart;
    }

    /**
     * Takes a snapshot of the active user, trainer and target from AktivSettings. These fields are
     * assigned only here, so later changes in the settings are seen only after the view is created
     * again.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MyLog.info( "");

        user = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

        // Arguments override values that setFromTargetActivity or setVisuMaps set before the view
        // was created.
        if (getArguments() != null) {
            fromTargetActivity = getArguments().getBoolean(ARG_FROM_TARGET_ACTIVITY, false);
            visuMaps = getArguments().getInt(ARG_MAPS, 0);
        }

        View view = inflater.inflate(R.layout.fragment_field_chart, container, false);

        chartSportView = view.findViewById(R.id.chartSportView);
        chartSportView.setVisibility(View.VISIBLE);

        ConstraintLayout chartSport_background = view.findViewById(R.id.chartSport_background);
        // In target mode the background is transparent, so the host screen shows through behind
        // the chart.
        if (fromTargetActivity)
        {
            chartSport_background.setBackgroundColor(Color.TRANSPARENT);
        }

        chartSportActivity = (LineChart) view.findViewById(R.id.chartSport);
        // Until setData runs, the chart has no data and shows the no-data text. The description
        // object gets the same text but is disabled just below.
        Description description = new Description();
        description.setText(getString(R.string.universaltext_please_wait));
        chartSportActivity.setDescription(description);
        chartSportActivity.setNoDataText(getString(R.string.universaltext_please_wait));

        chartSportActivity.getDescription().setEnabled(false);
        chartSportActivity.setBackgroundColor(Color.TRANSPARENT);
        chartSportActivity.setGridBackgroundColor(context.getResources().getColor(R.color.chart_GridColor));
        chartSportActivity.setBorderColor(context.getResources().getColor(R.color.chart_GridColor));
        chartSportActivity.setDrawGridBackground(false);
        chartSportActivity.setTouchEnabled(true);

        // Each callback only logs except the single tap, which opens picker_chart. Touch must stay
        // enabled for that tap to arrive, even though dragging and zooming are off.
        chartSportActivity.setOnChartGestureListener(new OnChartGestureListener()
        {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                MyLog.info("");
            }
            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                MyLog.info("");
            }
            @Override
            public void onChartLongPressed(MotionEvent me) {
                MyLog.info("");
            }
            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                MyLog.info("");
            }
            @Override
            public void onChartSingleTapped(MotionEvent me) {
                MyLog.info("");
                picker_chart();
            }
            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                MyLog.info("");
            }
            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                MyLog.info("");
            }
            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                MyLog.info("");
            }
        });
        chartSportActivity.setOnChartValueSelectedListener(null);

        // no scaling or dragging
        chartSportActivity.setDragEnabled(false);
        // Zoom and panning are driven by code only: updateChart sets the visible X range and
        // moveViewToX scrolls it.
        chartSportActivity.setPinchZoom(false);
        chartSportActivity.setDoubleTapToZoomEnabled(false);
        chartSportActivity.setHighlightPerTapEnabled(false);
        chartSportActivity.setHighlightPerDragEnabled(false);
        chartSportActivity.getLegend().setEnabled(false);

        // Kept in a field so that updateChart can show a custom zoom label in maps mode. It starts
        // disabled.
        legend = chartSportActivity.getLegend();
        legend.setTextSize(10);
        legend.setDrawInside(true);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setTextColor(getResources().getColor(R.color.textColorPrimary_Medium));


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyLog.info( "");

        sperreChartBerechnung = false;

        if (fromTargetActivity)
        {
            MyLog.info( "fromTargetActivity -> noInitChart");
            return;
        }

        initChart_Data();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        MyLog.info( "");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MyLog.info( "");
    }

    @Override
    public void onResume() {
        super.onResume();

        MyLog.info( "");
        // Releases the build lock in case a chain started before the pause did not get to clear
        // it.
        sperreChartBerechnung = false;

        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyLog.info( "");
        sperreChartBerechnung = false;

        // Unregisters so that the matching register in the next onResume does not register the
        // same subscriber twice.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MyLog.info( "");

        if (executor!=null)
        {
            MyLog.info( "executor.shutdown");
            executor.shutdown();
        }

        // Drops the chart data and the gesture listener together with the view.
        chartSportActivity.clear();
        chartSportActivity.setOnChartGestureListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyLog.info( "");

        if (executor!=null)
        {
            MyLog.info( "executor==null");
            executor = null;
        }

        chartSportActivity = null;
        user = null;
        hometrainer = null;
        zielSportTarget = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        MyLog.info( "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        if (event.index == EventBus_Constants.Event.MSG_SPORTDATA)
        {
            if (event.sportData == null)
            {
                MyLog.info( "event.sportData == null");
                return;
            }

            sportData = event.sportData;

            if (sportData.getSystemTime() - 350 < lastSystemTime)
            {
                // zu schnell - Ignorieren
                return;
            }
            lastSystemTime = sportData.getSystemTime();

            // In target mode live data is stored and throttled but never drawn.
            if (fromTargetActivity)
                return;

            updateChart(false);
            return;
        }
    }


    /**
     * Read by mapsNormal, so a new value takes effect at the next build.
     */
    public void setVisuMaps(int visuMaps) {
        this.visuMaps = visuMaps;
    }

    /**
     * onCreateView overwrites this from the arguments when arguments exist.
     */
    public void setFromTargetActivity(boolean fromTargetActivity) {
        this.fromTargetActivity = fromTargetActivity;
    }

    /**
     * Checks every dependency and quietly returns if one is missing. It then prepares entries on a
     * fresh executor and installs them on the main thread. The result goes into the chart's data,
     * not into a return value, and the build lock is held until the final posted step.
     */
    private void initChart_Data()
    {
        MyLog.info("");

        if (user == null)
        {
            MyLog.warn( "User==null");
            return;
        }

        if (hometrainer == null)
        {
            MyLog.warn( "hometrainer==null");
            return;
        }

        if (chartSportActivity == null)
        {
            MyLog.warn( "chartSportActivity==null");
            return;
        }

        if (sperreChartBerechnung)
        {
            MyLog.warn( "sperreChartBerechnung");
            return;
        }

        if (chartSportActivity.getVisibility() != View.VISIBLE)
            return;

        if (zielSportTarget==null)
        {
            MyLog.warn( "zielSportTarget == null");
            return;
        }

        // Without chart support on the trainer, the chart is hidden except in maps mode, where it
        // is always shown.
        if (!hometrainer.hasChartShow() && zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps)
        {
            chartSportView.setVisibility(View.INVISIBLE);
            return;
        }

        if (zielSportTarget.getProgram() == null)
        {
            MyLog.warn("zielSportTarget.getProgram() == null");
            return;
        }

        chartSportView.setVisibility(View.VISIBLE);

        if (chartSportActivity.getData() == null)
            MyLog.info( "InitChart");
        else
            MyLog.info( "New ProgramDataUpdate");

        // In live mode a build is only done when the live target carries the same uniqueID as
        // zielSportTarget, so a chart is never drawn for a different target.
        if (!fromTargetActivity)
        {
            //get uniqueID
            if (sportData == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || sportData.getSportTarget().getUniqueID() != zielSportTarget.getUniqueID())
            {
                MyLog.info( "Different UniqueID");
                return;
            }
        }

        if (sperreChartBerechnung)
            return;

        // Set after the last early return, so every path that sets the lock reaches the code that
        // clears it.
        sperreChartBerechnung = true;

        // A new single-thread executor is created for each build, the previous one is shut down
        // here, and onDestroyView shuts down the latest one.
        if (executor != null)
            executor.shutdown();
        // The previous executor is shut down and a new one created, so each build runs on its own
        // worker thread.
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper; chart views and datasets are only handed to the chart from
        // there.
        Handler handler = new Handler(Looper.getMainLooper());

        // The anonymous class fields carry the worker's results to the main-thread lambda posted
        // at its end.
        executor.execute(new Runnable()
        {

            private List<ILineDataSet> barLevelDataSets;
            private List<ILineDataSet> barInclineDataSets;
            private ArrayList<Entry> entriesLevelBar;
            private ArrayList<Entry> entriesInclineBar;
            private ArrayList<Entry> entriesEleLine;
            private ArrayList<Entry> entriesInclineLine;

            // Padded elevation range for the right axis. Only the maps branch with tracks sets
            // them; otherwise they stay 0.0 and mapsNormal pins the right axis to 0.
            private double minEleLineTarget;
            private double maxEleLineTarget;

            @Override
            public void run()
            {
                barLevelDataSets = new ArrayList<>();
                barInclineDataSets = new ArrayList<>();

                entriesLevelBar = new ArrayList<>();
                entriesInclineBar = new ArrayList<>();
                entriesInclineLine = new ArrayList<>();
                entriesEleLine = new ArrayList<>();

                // Non-maps mode builds one level dataset and one incline dataset per program item,
                // so that updateChart can recolour a single segment.
                if (zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps)
                {
                    // ####################################################################
                    // NO MAPS
                    // ####################################################################
                    MyLog.info( "Berechne fuer noMaps");
                    ArrayList<ProgramExtProgramItem> programExtItems;

                    // The live program from sportData is preferred; the target's program is the
                    // fallback in target mode or when live data is missing.
                    if (!fromTargetActivity &&
                            sportData != null && sportData.getSportTarget() != null && sportData.getSportTarget().getProgram() != null)
                    {
                        MyLog.info( "sportData getProgramExtItems");
                        programExtItems = sportData.getSportTarget().getProgram().getProgramExtItems();
                    }
                    else
                    {
                        MyLog.info( "zielSportTarget getProgramExtItems");
                        programExtItems = zielSportTarget.getProgram().getProgramExtItems();
                    }


                    // An empty program still gets one segment, so the chart never ends up with no
                    // datasets; the default item is added to the list obtained above.
                    if (programExtItems.size() == 0)
                    {
                        //create one default
                        ProgramExtProgramItem programExtProgramItem = new ProgramExtProgramItem(3, ProgramBereichTyp.Undefiniert, 0, ProgramZielTyp.Undefiniert, 1f,1f,1f,0);
                        programExtItems.add(programExtProgramItem);
                    }

                    // Segment positions are indexes held as floats; item n spans X from n to n+1.
                    float pos = 0.0f;

                    float level = 1f;
                    float incline = 0f;

                    for (ProgramExtProgramItem programExtProgramItem : programExtItems)
                    {
                        // The loop stops early if the worker thread is interrupted; the partial
                        // lists built so far are still posted.
                        if (Thread.currentThread().isInterrupted())
                        {
                            MyLog.error("currentThread().isInterrupted()");
                            break;
                        }

                        // Below 1 the level is replaced by the target minimum, and above the
                        // target maximum it is capped. Example with min 2 and max 10: 0 becomes 2
                        // and 12 becomes 10. A value of 1 stays 1, because only values under 1 are
                        // raised.
                        level = programExtProgramItem.getBasisLevel();
                        if (level < 1)
                            level = zielSportTarget.getMinLevel();
                        if (level > zielSportTarget.getMaxLevel())
                            level = zielSportTarget.getMaxLevel();

                        // Two points at the same height form one flat step from pos to pos+1.
                        List<Entry> values_Level = new ArrayList<>();
                        values_Level.add(new Entry(pos, level));
                        values_Level.add(new Entry(pos + 1, level));

                        // The label is part of the lookup: "Level_" + pos yields for example
                        // "Level_2.0", which updateChart matches against "Level_" +
                        // programPosition.
                        LineDataSet barDataSetLevel = new LineDataSet(values_Level, "Level_" + pos);
                        barDataSetLevel.setColor(context.getResources().getColor(R.color.color_Level_dark));
                        barDataSetLevel.setCircleColor(context.getResources().getColor(R.color.color_Level_dark));
                        barDataSetLevel.setFillColor(context.getResources().getColor(R.color.color_Level_dark));
                        barDataSetLevel.setLineWidth(1f);
                        barDataSetLevel.setDrawCircles(false);
                        barDataSetLevel.setCircleRadius(1f);
                        barDataSetLevel.setDrawCircleHole(false);
                        barDataSetLevel.setMode(LineDataSet.Mode.STEPPED);
                        barDataSetLevel.setDrawValues(false);

                        barDataSetLevel.setHighlightEnabled(false);
                        barDataSetLevel.setDrawHighlightIndicators(false);
                        barDataSetLevel.setDrawHorizontalHighlightIndicator(false);
                        barDataSetLevel.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

                        barDataSetLevel.setAxisDependency(YAxis.AxisDependency.LEFT);

                        // Gradient runs from the level colour down to that colour blended halfway
                        // with black.
                        int fillColorGradiendDark = context.getResources().getColor(R.color.color_Level_dark);
                        int fillColorGradiendBlack = ColorUtils.blendARGB(fillColorGradiendDark, Color.BLACK, 0.5F);

                        // The active segment is drawn in the highlight colour only in live mode
                        // and only when aktiveProgramPos is above 0; the value comes from the last
                        // updateChart. updateChart's own recolouring has no such lower bound.
                        if (!fromTargetActivity && (aktiveProgramPos > 0) && (pos == aktiveProgramPos))
                        {
                            fillColorGradiendDark = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                            fillColorGradiendBlack = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                        }

                        GradientDrawable fillGradiendDrawableLevel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fillColorGradiendDark, fillColorGradiendBlack});
                        barDataSetLevel.setFillDrawable(fillGradiendDrawableLevel);

                        barDataSetLevel.setDrawFilled(true);
                        barLevelDataSets.add(barDataSetLevel);

                        // ####################################################################
                        // INCLINE
                        // ####################################################################

                        incline = programExtProgramItem.getBasisIncline();
                        // Incline is clamped to the target range on both sides, unlike the level
                        // check above.
                        if (incline < zielSportTarget.getMinIncline())
                            incline = zielSportTarget.getMinIncline();
                        if (incline > zielSportTarget.getMaxIncline())
                            incline = zielSportTarget.getMaxIncline();

                        List<Entry> values_Incline = new ArrayList<>();
                        values_Incline.add(new Entry(pos, incline));
                        values_Incline.add(new Entry(pos + 1, incline));

                        // The label follows the same pattern as the level label, for example
                        // "Incline_2.0", for updateChart's matching.
                        LineDataSet barDataSetLIncline = new LineDataSet(values_Incline, "Incline_" + pos);
                        barDataSetLIncline.setColor(context.getResources().getColor(R.color.color_Incline));
                        barDataSetLIncline.setCircleColor(context.getResources().getColor(R.color.color_Incline));
                        barDataSetLIncline.setFillColor(context.getResources().getColor(R.color.color_Incline));
                        barDataSetLIncline.setLineWidth(1f);
                        barDataSetLIncline.setDrawCircles(false);
                        barDataSetLIncline.setCircleRadius(1f);
                        barDataSetLIncline.setDrawCircleHole(false);
                        barDataSetLIncline.setMode(LineDataSet.Mode.STEPPED);
                        barDataSetLIncline.setDrawValues(false);

                        barDataSetLIncline.setHighlightEnabled(false);
                        barDataSetLIncline.setDrawHighlightIndicators(false);
                        barDataSetLIncline.setDrawHorizontalHighlightIndicator(false);
                        barDataSetLIncline.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

                        barDataSetLIncline.setAxisDependency(YAxis.AxisDependency.LEFT);

                        fillColorGradiendDark = context.getResources().getColor(R.color.color_Incline_dark);
                        fillColorGradiendBlack = ColorUtils.blendARGB(fillColorGradiendDark, Color.BLACK, 0.5F);

                        if (!fromTargetActivity && (aktiveProgramPos > 0) && (pos == aktiveProgramPos))
                        {
                            fillColorGradiendDark = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                            fillColorGradiendBlack = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                        }


                        GradientDrawable fillGradiendDrawableIncline = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fillColorGradiendDark, fillColorGradiendBlack});
                        barDataSetLIncline.setFillDrawable(fillGradiendDrawableIncline);

                        barDataSetLIncline.setDrawFilled(true);
                        barInclineDataSets.add(barDataSetLIncline);

                        // One point per segment start. Together with the closing point added after
                        // the loop, inclines 2, 4, 1 give (0,2), (1,4), (2,1), (3,1), so the
                        // stepped line also covers the last segment.
                        entriesInclineLine.add(new Entry(pos, incline));

                        pos += 1f;
                    }

                    entriesInclineLine.add(new Entry(pos, incline));

                }
                else
                {
                    // ####################################################################
                    // MAPS
                    // ####################################################################
                    MyLog.info( "Berechne fuer - Maps");
                    // Maps mode plots against track distance instead of segment index and adds an
                    // elevation line.
                    ArrayList<ProgramTrack> programTracks;
                    ArrayList<ProgramExtProgramItem> programItems;

                    if (!fromTargetActivity &&
                            sportData != null && sportData.getSportTarget() != null && sportData.getSportTarget().getProgram() != null)
                    {
                        if (sportData.getSportTarget().getProgram().getProgramDataTrack() != null)
                        {
                            MyLog.info("sportData getProgramDataTrack:" + sportData.getSportTarget().getProgram().getProgramDataTrack().size());
                        }
                        else
                        {
                            MyLog.error( "sportData getProgramDataTrack == null");
                        }

                        // Tracks and items come from the live program when it is available,
                        // otherwise from the target program.
                        programTracks = sportData.getSportTarget().getProgram().getProgramDataTrack();
                        programItems = sportData.getSportTarget().getProgram().getProgramExtItems();
                    }
                    else
                    {
                        MyLog.info( "zielSportTarget getProgramDataTrack");
                        programTracks = zielSportTarget.getProgram().getProgramDataTrack();
                        programItems = zielSportTarget.getProgram().getProgramExtItems();
                    }

                    // Target mode plots each track's level_incline directly. The same values go
                    // into both lists because only one of them is displayed later.
                    if (fromTargetActivity)
                    {
                        // Bei Anzeige des Ziel-Programm -> Balken fuer Level und Incline verwenden
                        MyLog.info("Maps fromTargetActivity" + " -> Daten aus programTracks -> Level/Incline als Bar");

                        // Without tracks, single points at the origin keep the datasets non-empty.
                        if (programTracks == null || programTracks.size() == 0)
                        {
                            // default
                            entriesLevelBar.add(new Entry(0, 0));
                            entriesInclineBar.add(new Entry(0, 0));
                        }
                        else
                        {
                            // Starts at 1: each value is placed at the previous track's distance,
                            // so with stepped drawing a track's value covers the stretch leading
                            // up to it. Example: distances 0, 100, 250 with values a, b, c give
                            // (0,b), (100,c), and then the closing point (250,c).
                            for (int pos = 1; pos < programTracks.size(); pos++)
                            {
                                float level_incline = programTracks.get(pos).getLevel_incline();
                                if (level_incline > zielSportTarget.getMapsMaxSteigung())
                                    level_incline = zielSportTarget.getMapsMaxSteigung();

                                float distance = (float) (programTracks.get(pos-1).getDistance());
                                // Negative distances are clamped to 0 so that no step starts left
                                // of the X axis minimum.
                                if (distance < 0)
                                    distance = 0;

                                entriesLevelBar.add(new Entry(distance, level_incline));
                                entriesInclineBar.add(new Entry(distance, level_incline));
                            }

                            // The closing point repeats the last value at the last track's
                            // distance, which gives the final step its width.
                            float level_incline = programTracks.get(programTracks.size()-1).getLevel_incline();
                            float distance = (float) (programTracks.get(programTracks.size()-1).getDistance());

                            entriesLevelBar.add(new Entry(distance, level_incline));
                            entriesInclineBar.add(new Entry(distance, level_incline));
                        }
                    }
                    else
                    {
                        // Live maps mode pairs program item n with track n, which places each
                        // item's clamped level and incline at that track's distance.
                        MyLog.info("Maps fromTargetActivity" + " -> Daten aus programTracks -> Level/Incline als Bar");

                        if (programTracks == null || programTracks.size() == 0)
                        {
                            entriesLevelBar.add(new Entry(0, 0));
                            entriesInclineBar.add(new Entry(0, 0));
                        }
                        else
                        {
                            if (programTracks.size() > 0  && programItems != null && programItems.size() > 0)
                            {
                                for (int pos = 0; pos < programTracks.size(); pos++)
                                {
                                    // Tracks beyond the number of program items get no bar
                                    // entries.
                                    if (programItems.size() > pos)
                                    {
                                        ProgramExtProgramItem programExtProgramItem = programItems.get(pos);
                                        float levelITEM = programExtProgramItem.getBasisLevel();
                                        // Clamped to the target's level range on both sides,
                                        // unlike the non-maps rule, which only replaces values
                                        // under 1.
                                        if (levelITEM < zielSportTarget.getMinLevel())
                                            levelITEM = zielSportTarget.getMinLevel();
                                        if (levelITEM > zielSportTarget.getMaxLevel())
                                            levelITEM = zielSportTarget.getMaxLevel();

                                        float inclineITEM = programExtProgramItem.getBasisIncline();
                                        if (inclineITEM < zielSportTarget.getMinIncline())
                                            inclineITEM = zielSportTarget.getMinIncline();
                                        if (inclineITEM > zielSportTarget.getMaxIncline())
                                            inclineITEM = zielSportTarget.getMaxIncline();

                                        entriesLevelBar.add(new Entry((float) programTracks.get(pos).getDistance(), levelITEM));
                                        entriesInclineBar.add(new Entry((float) programTracks.get(pos).getDistance(), inclineITEM));
                                    }
                                }

                                // A closing entry repeats the last item's basis level and incline
                                // so the final step has width on the distance axis.
                                float levelITEM = programItems.get(programItems.size()-1).getBasisLevel();
                                float distance = (float) (programTracks.get(programItems.size()-1).getDistance());
                                entriesLevelBar.add(new Entry(distance, levelITEM));
                                entriesInclineBar.add(new Entry(distance, programItems.get(programItems.size()-1).getBasisIncline()));
                            }
                            else
                            {
                                entriesLevelBar.add(new Entry(0, 0));
                                entriesInclineBar.add(new Entry(0, 0));
                            }
                        }
                    }

                    // The elevation line has one point per track at (distance, elevation); without
                    // tracks there is a single point at the origin.
                    if (programTracks == null || programTracks.size() == 0)
                    {
                        entriesEleLine.add(new Entry(0, 0));
                    }
                    else
                    {
                        MyLog.info("programTracks Size:" + programTracks.size());

                        // The minimum starts at the first elevation and the maximum at -1000, so
                        // any higher elevation replaces it in the first pass.
                        minEleLineTarget = programTracks.get(0).getElevation();
                        maxEleLineTarget = -1000;
                        // Berechnung fuer Maps

                        for (int pos = 0; pos < programTracks.size(); pos++)
                        {
                            if (Thread.currentThread().isInterrupted())
                            {
                                MyLog.error("currentThread().isInterrupted()");
                                break;
                            }

                            float ele = (float) (programTracks.get(pos).getElevation());
                            if (ele < minEleLineTarget)
                                minEleLineTarget = ele;
                            if (ele > maxEleLineTarget)
                                maxEleLineTarget = ele;

                            double distance = programTracks.get(pos).getDistance();

                            entriesEleLine.add(new Entry((float) distance, ele));
                        }

                        // Adds 10% margin by scaling. Example: 200 to 500 becomes 180 to 550.
                        // Negative values shrink toward zero instead, for example -50 becomes -45.
                        minEleLineTarget = minEleLineTarget * 0.90;
                        maxEleLineTarget = maxEleLineTarget * 1.10;

                    }

                }

                // The results go to the main thread, which builds the datasets, then through
                // chart.post for notifyDataSetChanged and the redraw.
                // The lock flag is cleared only at the end of that chain.
                handler.post(() ->
                {
                    // The fragment may have been destroyed while the worker ran. In that case the
                    // chain stops here without clearing the lock; the next onViewCreated or
                    // onResume clears it.
                    if (chartSportActivity == null)
                    {
                        MyLog.warn( "chartSportActivity == null");
                        return;
                    }

                    MyLog.info("");

                    // Calling run() below executes this block directly on the main thread; no
                    // other thread is involved.
                    Runnable thread = () ->
                    {
                        // The target mode is read again here, on the main thread, to pick the
                        // layout routine matching the lists prepared by the worker.
                        if (zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps)
                        {
                                displayNormal(barLevelDataSets, barInclineDataSets, entriesInclineLine);
                        }
                        else
                        {
                                mapsNormal(entriesLevelBar, entriesInclineBar, entriesEleLine, minEleLineTarget, maxEleLineTarget);
                        }


                        if (chartSportActivity != null)
                        {
                            // Posted to the chart's queue so that notifyDataSetChanged and the
                            // zoom bounds run after setData has installed the new data.
                            chartSportActivity.post(() ->
                            {
                                if (chartSportActivity == null)
                                {
                                    MyLog.warn("chartSportActivity == null");
                                    sperreChartBerechnung = false;
                                    return;
                                }
                                try {
                                    chartSportActivity.notifyDataSetChanged();

                                    chartSportActivity.getDescription().setEnabled(false);

                                    chartSportActivity.setBackgroundColor(Color.TRANSPARENT);
                                    chartSportActivity.setDrawGridBackground(false);

                                    chartSportActivity.setTouchEnabled(!fromTargetActivity);
                                    // no scaling or dragging
                                    chartSportActivity.setDragEnabled(false);
                                    chartSportActivity.setPinchZoom(false);
                                    chartSportActivity.setDoubleTapToZoomEnabled(false);

                                    chartSportActivity.setHighlightPerTapEnabled(false);
                                    chartSportActivity.setHighlightPerDragEnabled(false);
                                    chartSportActivity.getLegend().setEnabled(false);

                                    // zoomMin is the full width capped at 1000. Example: an X max
                                    // of 650 gives zoomMin 650, and 8200 gives zoomMin 1000 and
                                    // zoomMax 8200.
                                    if (chartSportActivity.getXChartMax() < 1000)
                                        zoomMin = chartSportActivity.getXChartMax();
                                    else
                                        zoomMin = 1000;

                                    zoomMax = chartSportActivity.getXChartMax();

                                    // The first build for a target sets the initial zoom width. If
                                    // the whole track is shorter than that, the width becomes
                                    // zoomMin instead. Later builds keep the width stored on the
                                    // target.
                                    if (zielSportTarget.getMapsZoomChartAktuell() <= 0)
                                    {
                                        zielSportTarget.setMapsZoomChartAktuell(SportTarget.MAPS_ZOOM_CHART_INIT);

                                        if (zoomMax < SportTarget.MAPS_ZOOM_CHART_INIT)
                                            zielSportTarget.setMapsZoomChartAktuell(zoomMin);
                                    }

                                    chartSportActivity.invalidate();

                                } catch (Exception e) {
                                    MyLog.error(e.getMessage());
                                }
                                // Reached on success and after a caught exception alike, so the
                                // lock is always freed once this step runs.
                                sperreChartBerechnung = false;
                            });
                        }
                        else
                        {
                            MyLog.warn( "chartSportActivity == null");
                            sperreChartBerechnung = false;
                        }
                    };
                    thread.run();
                });
            }
        });
    }

    /**
     * Installs the non-maps layout. Segment datasets go on the left axis, and the overall incline
     * line goes on the right axis. Which segment list fills the left side depends on the trainer's
     * capabilities. Exceptions are logged and leave the chart's previous data in place.
     */
    private void displayNormal(List<ILineDataSet> barLevelDataSets, List<ILineDataSet> barInclineDataSets, ArrayList<Entry> entriesInclineLine)
    {
        try
        {
            MyLog.info( "Anzeige Normalprogram");

            YAxis rightAxis;
            YAxis leftAxis;
            XAxis xAxis;

            // A single stepped line across all segments, drawn on the right axis only when it is
            // added to the data further below.
            LineDataSet barDataSetLIncline = new LineDataSet(entriesInclineLine, "Line_Incline");
            barDataSetLIncline.setColor(context.getResources().getColor(R.color.color_Incline));
            barDataSetLIncline.setCircleColor(context.getResources().getColor(R.color.color_Incline));
            barDataSetLIncline.setFillColor(context.getResources().getColor(R.color.color_Incline));
            barDataSetLIncline.setLineWidth(1);
            barDataSetLIncline.setDrawCircles(false);
            barDataSetLIncline.setCircleRadius(1f);
            barDataSetLIncline.setDrawCircleHole(false);
            barDataSetLIncline.setMode(LineDataSet.Mode.STEPPED);
            barDataSetLIncline.setDrawValues(false);

            barDataSetLIncline.setHighlightEnabled(false);
            barDataSetLIncline.setDrawHighlightIndicators(false);
            barDataSetLIncline.setDrawHorizontalHighlightIndicator(false);
            barDataSetLIncline.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

            barDataSetLIncline.setAxisDependency(YAxis.AxisDependency.RIGHT);

            //Rechte Achse ***************************************************************************************************************
            rightAxis = chartSportActivity.getAxisRight();
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            rightAxis.setTextColor(context.getResources().getColor(R.color.color_Incline));
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);
            rightAxis.setEnabled(true);

            // Without incline the right axis collapses to 0..0. Otherwise it spans the trainer's
            // incline range, not the target's.
            rightAxis.setAxisMinimum(0f);
            if (!hometrainer.hasIncline())
            {
                rightAxis.setAxisMaximum(0f);
            }
            else
            {
                rightAxis.setAxisMinimum(hometrainer.getMinIncline());
                rightAxis.setAxisMaximum(hometrainer.getMaxIncline());
            }

            // Target mode uses 5 labels per axis and live mode 7.
            if (fromTargetActivity)
                rightAxis.setLabelCount(5, true);
            else
                rightAxis.setLabelCount(7, true);

            // One decimal is shown only when the trainer reports incline with a decimal place;
            // otherwise values are truncated to int.
            if (hometrainer.hasInclineKommaStelle())
            {
                rightAxis.setValueFormatter((value, axis) ->
                        new MyValueFormatter_Decimal_1Komma().getFormattedValue(value));
            }
            else
            {
                rightAxis.setValueFormatter((value, axis) ->
                        String.valueOf((int) value));
            }

            //Linke Achse ***************************************************************************************************************
            leftAxis = chartSportActivity.getAxisLeft();
            // The left axis always starts at 0. Its maximum and text colour are chosen below,
            // depending on which segment list is shown.
            leftAxis.setAxisMinimum(0);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawGridLines(false);
            leftAxis.setGranularityEnabled(false);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setEnabled(true);

            // A dashed "max" line marks the target's level ceiling when it is below what the
            // trainer allows.
            if (zielSportTarget.getMaxLevel() < hometrainer.getMaxLevel())
            {
                leftAxis.removeAllLimitLines();
                LimitLine zielLevel = new LimitLine(zielSportTarget.getMaxLevel(), context.getResources().getString(R.string.universaltext_max));
                zielLevel.setLineColor(context.getResources().getColor(R.color.color_Level));
                zielLevel.setTextColor(context.getResources().getColor(R.color.color_Level_dark));
                zielLevel.enableDashedLine(10f, 10f, 0f);
                zielLevel.setLineWidth(1);
                zielLevel.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                leftAxis.addLimitLine(zielLevel);
            }

            if (fromTargetActivity)
                leftAxis.setLabelCount(5, true);
            else
                leftAxis.setLabelCount(7, true);

            //****************************************************************************************************************
            xAxis = chartSportActivity.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(true);
            xAxis.setAxisMinimum(0f);
            xAxis.resetAxisMaximum();

            LineData data;

            // A treadmill with incline but without electric level shows the incline segments on
            // the left axis; every other trainer shows the level segments there.
            if (hometrainer.isLaufband() && hometrainer.hasIncline() && !hometrainer.hasLevelElektrisch())
            {
                data = new LineData(barInclineDataSets);
                leftAxis.setTextColor(context.getResources().getColor(R.color.color_Incline));
                leftAxis.setAxisMaximum(hometrainer.getMaxIncline());

                if (hometrainer.hasInclineKommaStelle())
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            new MyValueFormatter_Decimal_1Komma().getFormattedValue(value));
                }
                else
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            String.valueOf((int) value));
                }
            }
            else
            {
                data = new LineData(barLevelDataSets);
                leftAxis.setTextColor(context.getResources().getColor(R.color.color_Level));
                leftAxis.setAxisMaximum(hometrainer.getMaxLevel());

                if (hometrainer.hasLevelKommaStelle())
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            new MyValueFormatter_Decimal_1Komma().getFormattedValue(value));
                }
                else
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            String.valueOf((int) value));
                }
            }

            // Only trainers with both electric level and incline show the incline line, with
            // labels on the right axis.
            if (hometrainer.hasLevelElektrisch() && hometrainer.hasIncline())
            {
                data.addDataSet(barDataSetLIncline);

                data.setHighlightEnabled(true);
                rightAxis.setDrawLabels(true);
            }
            else
            {
                rightAxis.setDrawLabels(false);
            }

            // Data is only set here; the redraw happens in the posted step of initChart_Data.
            chartSportActivity.setData(data);

        } catch (Exception ex) {
            MyLog.error( ex.getLocalizedMessage());
        }
    }

    /**
     * Installs the maps layout. It has one stepped bar line (incline if the trainer has incline,
     * otherwise level), the elevation curve on the right axis, and a "Highlight" dataset that
     * marks the current distance.
     */
    private void mapsNormal(ArrayList<Entry> entriesLevelBar, ArrayList<Entry> entriesInclineBar, ArrayList<Entry> entriesEleLine, double minEleTarget, double maxEleTarget)
    {
        try
        {
            MyLog.info( "Anzeige MapsProgram");

            YAxis rightAxis;
            YAxis leftAxis;
            XAxis xAxis;

            // Placeholder with one point at the origin. highlight() later replaces its entries
            // with a vertical two-point line at the current distance.
            ArrayList<Entry> entriesHighlight = new ArrayList<>();
            entriesHighlight.add(new Entry(0, 0));
            LineDataSet lineDataSetHighlight = new LineDataSet(entriesHighlight, "Highlight");
            lineDataSetHighlight.setColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));
            lineDataSetHighlight.setCircleColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));
            lineDataSetHighlight.setLineWidth(1f);
            lineDataSetHighlight.setDrawCircles(false);
            lineDataSetHighlight.setCircleRadius(1f);
            lineDataSetHighlight.setDrawCircleHole(false);
            lineDataSetHighlight.setMode(LineDataSet.Mode.LINEAR);
            lineDataSetHighlight.setDrawValues(false);

            lineDataSetHighlight.setHighlightEnabled(false);
            lineDataSetHighlight.setDrawHighlightIndicators(false);
            lineDataSetHighlight.setDrawHorizontalHighlightIndicator(false);
            lineDataSetHighlight.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

            lineDataSetHighlight.setAxisDependency(YAxis.AxisDependency.LEFT);

            lineDataSetHighlight.setDrawFilled(true);

            // The elevation curve is drawn smoothed and unfilled, scaled on the right axis.
            LineDataSet barDataSetEle = new LineDataSet(entriesEleLine, "Elevation");
            barDataSetEle.setColor(context.getResources().getColor(R.color.color_Elevation));
            barDataSetEle.setCircleColor(context.getResources().getColor(R.color.color_Elevation));
            barDataSetEle.setLineWidth(1f);
            barDataSetEle.setDrawCircles(false);
            barDataSetEle.setCircleRadius(1f);
            barDataSetEle.setDrawCircleHole(false);
            barDataSetEle.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            barDataSetEle.setDrawValues(false);

            barDataSetEle.setHighlightEnabled(false);
            barDataSetEle.setDrawHighlightIndicators(false);
            barDataSetEle.setDrawHorizontalHighlightIndicator(false);
            barDataSetEle.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

            barDataSetEle.setAxisDependency(YAxis.AxisDependency.RIGHT);

            barDataSetEle.setDrawFilled(false);

            LineDataSet barDataSetLevel = new LineDataSet(entriesLevelBar, "Level");
            // A trainer with a maximum level of 0 gets an invisible, unfilled level line.
            if (hometrainer.getMaxLevel() > 0)
            {
                barDataSetLevel.setColor(context.getResources().getColor(R.color.color_Level_dark));
                barDataSetLevel.setCircleColor(context.getResources().getColor(R.color.color_Level_dark));
                barDataSetLevel.setDrawFilled(true);
            }
            else
            {
                barDataSetLevel.setColor(context.getResources().getColor(R.color.colorTransparent));
                barDataSetLevel.setCircleColor(context.getResources().getColor(R.color.colorTransparent));
                barDataSetLevel.setDrawFilled(false);
            }

            barDataSetLevel.setLineWidth(1f);
            barDataSetLevel.setDrawCircles(false);
            barDataSetLevel.setCircleRadius(1f);
            barDataSetLevel.setDrawCircleHole(false);
            barDataSetLevel.setMode(LineDataSet.Mode.STEPPED);
            barDataSetLevel.setDrawValues(false);

            barDataSetLevel.setHighlightEnabled(true);
            barDataSetLevel.setDrawHighlightIndicators(true);
            barDataSetLevel.setDrawHorizontalHighlightIndicator(false);
            barDataSetLevel.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

            barDataSetLevel.setAxisDependency(YAxis.AxisDependency.LEFT);

            int fillColorGradiendLevelDark = context.getResources().getColor(R.color.color_Level_dark);
            int fillColorGradiendLevelBlack = ColorUtils.blendARGB(fillColorGradiendLevelDark, Color.BLACK, 0.5F);

            GradientDrawable fillGradiendDrawableLevel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fillColorGradiendLevelDark, fillColorGradiendLevelBlack});
            barDataSetLevel.setFillDrawable(fillGradiendDrawableLevel);

            //************************************************************************************************************************************

            LineDataSet barDataSetLIncline = new LineDataSet(entriesInclineBar, "Incline");
            // Same rule for incline: a maximum incline of 0 makes the line invisible.
            if (hometrainer.getMaxIncline() > 0)
            {
                barDataSetLIncline.setColor(context.getResources().getColor(R.color.color_Incline_dark));
                barDataSetLIncline.setCircleColor(context.getResources().getColor(R.color.color_Incline_dark));
                barDataSetLIncline.setDrawFilled(true);
            }
            else
            {
                barDataSetLIncline.setColor(context.getResources().getColor(R.color.colorTransparent));
                barDataSetLIncline.setCircleColor(context.getResources().getColor(R.color.colorTransparent));
                barDataSetLIncline.setDrawFilled(false);
            }

            barDataSetLIncline.setLineWidth(1f);
            barDataSetLIncline.setDrawCircles(false);
            barDataSetLIncline.setCircleRadius(1f);
            barDataSetLIncline.setDrawCircleHole(false);
            barDataSetLIncline.setMode(LineDataSet.Mode.STEPPED);
            barDataSetLIncline.setDrawValues(false);

            barDataSetLIncline.setHighlightEnabled(true);
            barDataSetLIncline.setDrawHighlightIndicators(true);
            barDataSetLIncline.setDrawHorizontalHighlightIndicator(false);
            barDataSetLIncline.setHighLightColor(context.getResources().getColor(R.color.chart_BarHighLightColor_Level));

            barDataSetLIncline.setAxisDependency(YAxis.AxisDependency.LEFT);

            int fillColorGradiendInclineDark = context.getResources().getColor(R.color.color_Incline_dark);
            int fillColorGradiendInclineBlack = ColorUtils.blendARGB(fillColorGradiendInclineDark, Color.BLACK, 0.5F);

            GradientDrawable fillGradiendDrawableIncline = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fillColorGradiendInclineDark, fillColorGradiendInclineBlack});
            barDataSetLIncline.setFillDrawable(fillGradiendDrawableIncline);

            LineDataSet inClineLevelLine;

            // Only one of the two bar datasets goes into the chart. animateChart therefore looks
            // for "Level" first and falls back to "Incline".
            if (hometrainer.hasIncline())
                inClineLevelLine = barDataSetLIncline;
            else
                inClineLevelLine = barDataSetLevel;

            // Dataset order is bar line, elevation, then highlight; highlight() finds the last one
            // by its label.
            LineData lineDataTarget = new LineData(inClineLevelLine, barDataSetEle, lineDataSetHighlight);
            chartSportActivity.setData(lineDataTarget);

            // Highlighting is switched on for the dataset that is actually displayed.
            inClineLevelLine.setHighlightEnabled(true);

            //Rechte Achse ***************************************************************************************************************
            rightAxis = chartSportActivity.getAxisRight();
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            rightAxis.setTextColor(context.getResources().getColor(R.color.color_Elevation));
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);
            rightAxis.setEnabled(true);

            // The right axis spans the padded elevation range computed by the worker, or 0 when no
            // tracks were present.
            if (minEleTarget == 0)
                rightAxis.setAxisMinimum(0);
            else
                rightAxis.setAxisMinimum((float) minEleTarget);

            if (maxEleTarget == 0)
                rightAxis.setAxisMaximum(0);
            else
                rightAxis.setAxisMaximum((float) maxEleTarget);

            // Label count is 3 for visuMaps values 1 to 6, otherwise 5 in target mode and 7 in
            // live mode.
            if (visuMaps >= 1 && visuMaps < 7)
                rightAxis.setLabelCount(3, true);
            else if (fromTargetActivity)
                rightAxis.setLabelCount(5, true);
            else
                rightAxis.setLabelCount(7, true);

            rightAxis.setValueFormatter((value, axis) ->
                    String.valueOf((int) value));

            //Linke Achse ***************************************************************************************************************
            leftAxis = chartSportActivity.getAxisLeft();
            // Both bounds start at 0, and the branches below replace the maximum with the
            // trainer's limit.
            leftAxis.setAxisMinimum(0);
            leftAxis.setAxisMaximum(0);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

            if (inClineLevelLine == barDataSetLIncline)
                leftAxis.setTextColor(context.getResources().getColor(R.color.color_Incline));
            else
                leftAxis.setTextColor(context.getResources().getColor(R.color.color_Level));

            leftAxis.setDrawLabels(true);
            leftAxis.setDrawGridLines(false);
            leftAxis.setGranularityEnabled(false);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setEnabled(true);

            if (visuMaps >= 1 && visuMaps < 7)
                leftAxis.setLabelCount(3, true);
            else if (fromTargetActivity)
                leftAxis.setLabelCount(5, true);
            else
                leftAxis.setLabelCount(7, true);

            // When neither incline nor a positive maximum level exists, the axis is auto-scaled
            // and its labels are hidden.
            if (inClineLevelLine == barDataSetLIncline)
            {
                leftAxis.setAxisMaximum(hometrainer.getMaxIncline());
                if (hometrainer.hasInclineKommaStelle())
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            new MyValueFormatter_Decimal_1Komma().getFormattedValue(value));
                }
                else
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            String.valueOf((int) value));
                }
            } else if (hometrainer.getMaxLevel() > 0 )
            {
                leftAxis.setAxisMaximum(hometrainer.getMaxLevel());

                if (hometrainer.hasLevelKommaStelle())
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            new MyValueFormatter_Decimal_1Komma().getFormattedValue(value));
                }
                else
                {
                    leftAxis.setValueFormatter((value, axis) ->
                            String.valueOf((int) value));
                }
            }
            else
            {
                leftAxis.resetAxisMaximum();
                leftAxis.setDrawLabels(false);
            }

            // The same target-ceiling limit line as in displayNormal is drawn on the left axis.
            if (zielSportTarget.getMaxLevel() < hometrainer.getMaxLevel())
            {
                leftAxis.removeAllLimitLines();
                LimitLine zielLevel = new LimitLine(zielSportTarget.getMaxLevel(), context.getResources().getString(R.string.universaltext_max));
                zielLevel.setLineColor(context.getResources().getColor(R.color.color_Level));
                zielLevel.setTextColor(context.getResources().getColor(R.color.color_Level_dark));
                zielLevel.enableDashedLine(10f, 10f, 0f);
                zielLevel.setLineWidth(1);
                zielLevel.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                leftAxis.addLimitLine(zielLevel);
            }

            //X-Achse ***************************************************************************************************************
            xAxis = chartSportActivity.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(true);
            xAxis.setAxisMinimum(0);
            // The X axis ends at the bar line's last distance, which is also what animateChart
            // clamps the scroll position to.
            xAxis.setAxisMaximum(inClineLevelLine.getXMax());

        } catch (Exception ex) {
            MyLog.error( ex.getLocalizedMessage());
        }
    }

    /**
     * Entry point for every live update. Any missing piece, or a chart without data, leads to a
     * full build instead. A checksum change, or forceUpdate, also triggers a rebuild. Otherwise,
     * in live mode, only the position marking changes: in maps mode a zoom window scrolls to the
     * current distance, and in other modes the active segment is recoloured.
     */
    public void updateChart(boolean forceUpdate)
    {
        if (sportData == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }
        if (user == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }
        if (sportData.getSportTarget() == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }

        if (sportData.getSportTarget().getProgram() == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }

        if (chartSportActivity==null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }
        if (chartSportActivity.getData() == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }
        if (hometrainer == null)
        {
            MyLog.info( "InitChart");
            initChart_Data();
            return;
        }

        // An invisible chart is not updated; after a forced rebuild leaves it hidden, this check
        // keeps returning here.
        if (chartSportActivity.getVisibility() != View.VISIBLE)
            return;

        // The same visibility rule as in initChart_Data, checked again because the data may change
        // between builds.
        if (!hometrainer.hasChartShow() && zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps)
        {
            chartSportView.setVisibility(View.INVISIBLE);
            return;
        }

        chartSportView.setVisibility(View.VISIBLE);

        // Example: the chart was built with checksum 17 and an event arrives with 18, so the old
        // value becomes 18 and the chart is rebuilt. Later events with 18 only update the
        // position.
        if (forceUpdate || sportData.getSportTarget().getProgram().getProgramCRCforChart() != programCRCforChart_old)
        {
            MyLog.info( "New ProgramDataUpdate");

            programCRCforChart_old = sportData.getSportTarget().getProgram().getProgramCRCforChart();
            initChart_Data();
            return;
        }

        if (fromTargetActivity)
            return;

        float programPosition;

        // Clamped to the last item index. An empty item list therefore gives -1.
        aktiveProgramPos = sportData.getAnzeigeProgramPos();
        if (aktiveProgramPos >= sportData.getSportTarget().getProgram().getProgramExtItems().size())
            aktiveProgramPos = sportData.getSportTarget().getProgram().getProgramExtItems().size()-1;

        programPosition = aktiveProgramPos;

        if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Maps)
        {
            float pos;
            float distance = sportData.getDistanceInMeter();
            int datasetIndex;

            // Case-insensitive lookup of the dataset added by mapsNormal; without it there is
            // nothing to mark, and the method returns.
            if (chartSportActivity.getData().getDataSetByLabel("Highlight", true) != null)
            {
                datasetIndex = chartSportActivity.getData().getIndexOfDataSet(chartSportActivity.getData().getDataSetByLabel("Highlight", true));
            }
            else
            {
                datasetIndex = -1;
            }

            // Switched off on each update and switched on again only while a zoom narrower than
            // the full track is in effect.
            legend.setEnabled(false);

            if (datasetIndex == -1)
            {
                MyLog.info( "datasetIndex == -1");
                return;
            }

            // When getAktiv() returns 1, the view zooms to the stored width and scrolls; otherwise
            // the whole track is shown with just the marker moved.
            if (sportData.getAktiv() == 1)
            {
                if (zielSportTarget.getMapsZoomChartAktuell() != zoomMax)
                {
                    // The width is shown in whole kilometres with integer truncation: 2500 gives
                    // 2.5, which becomes 2.
                    final String zoomChartText = getString(R.string.universaltext_zoom) + " " + (int) ((zielSportTarget.getMapsZoomChartAktuell()) / 1000F) + context.getString(R.string.universaltext_km);
                    LegendEntry zoomChart;
                    zoomChart = new LegendEntry();
                    zoomChart.formColor = R.color.textColorPrimary_Medium;
                    zoomChart.form = Legend.LegendForm.NONE;
                    zoomChart.label = zoomChartText;
                    legend.setCustom(new LegendEntry[]{zoomChart});
                    legend.setEnabled(true);
                }

                // Equal minimum and maximum visible range fix the window to exactly the stored
                // zoom width.
                chartSportActivity.setVisibleXRangeMinimum(zielSportTarget.getMapsZoomChartAktuell());
                chartSportActivity.setVisibleXRangeMaximum(zielSportTarget.getMapsZoomChartAktuell());

                pos = distance;

                // Any running animation is stopped first, so two animators never move the view at
                // the same time.
                if (animator != null) {
                    animator.removeAllUpdateListeners();
                    animator.cancel();
                }

                // Each frame of the 300 ms animation passes its interpolated distance to
                // animateChart; oldPos is updated at once, so the next animation starts from this
                // target.
                animator = ValueAnimator.ofFloat(oldPos, pos);
                animator.setDuration(300);
                animator.addUpdateListener(animation ->
                        animateChart((Float) animation.getAnimatedValue()));
                animator.start();
                oldPos = pos;

            }
            else
            {
                // The full track is shown and only the marker is placed at the current distance.
                chartSportActivity.fitScreen();
                highlight(distance);
            }
        }
        else
        {
            // no_Maps

            int positionMarkCol;

            // Every segment fill is rebuilt and the one matching the active position gets the
            // highlight colour. Example: position 2 gives programPosition 2.0, and the labels
            // "Level_2.0" and "Incline_2.0" match.
            for (ILineDataSet dataSet : chartSportActivity.getData().getDataSets())
            {
                if (dataSet.getLabel().startsWith("Level_"))
                {
                    positionMarkCol = context.getResources().getColor(R.color.color_Level_dark);
                    int positionMarkColBlack = ColorUtils.blendARGB(positionMarkCol, Color.BLACK, 0.5F);

                    if (dataSet.getLabel().equalsIgnoreCase("Level_" + programPosition))
                    {
                        positionMarkCol = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                        positionMarkColBlack = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                    }

                    GradientDrawable gradiendDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{positionMarkCol, positionMarkColBlack});
                    ((LineDataSet) dataSet).setFillDrawable(gradiendDrawable);
                }

                if (dataSet.getLabel().startsWith("Incline_"))
                {
                    positionMarkCol = context.getResources().getColor(R.color.color_Incline_dark);
                    int positionMarkColBlack = ColorUtils.blendARGB(positionMarkCol, Color.BLACK, 0.5F);

                    if (dataSet.getLabel().equalsIgnoreCase("Incline_" + programPosition))
                    {
                        positionMarkCol = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                        positionMarkColBlack = context.getResources().getColor(R.color.chart_BarHighLightColor_Level);
                    }

                    GradientDrawable gradiendDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{positionMarkCol, positionMarkColBlack});
                    ((LineDataSet) dataSet).setFillDrawable(gradiendDrawable);
                }
            }

        }

        // Redraws with the new fills, visible range or marker.
        chartSportActivity.invalidate();

    }

    /**
     * Clamps the animated distance to the bar line's end, moves the marker there, and scrolls so
     * the position sits one tenth of the zoom width from the left edge. Example: width 2000 gives
     * 200, so position 1500 scrolls to 1300, while position 150 does not scroll and only redraws.
     */
    private void animateChart(float pos)
    {
        if (chartSportActivity == null)
        {
            MyLog.info( "chartSportActivity == null");
            return;
        }

        if (chartSportActivity.getData() == null)
        {
            MyLog.info( "chartSportActivity == null");
            return;
        }

        int datasetIndexLevel;

        // mapsNormal adds either "Level" or "Incline", so exactly one of the two lookups finds the
        // bar line.
        if (chartSportActivity.getData().getDataSetByLabel("Level", true) != null)
            datasetIndexLevel = chartSportActivity.getData().getIndexOfDataSet(chartSportActivity.getData().getDataSetByLabel("Level", true));
        else
            datasetIndexLevel = chartSportActivity.getData().getIndexOfDataSet(chartSportActivity.getData().getDataSetByLabel("Incline", true));

        if (pos >= chartSportActivity.getData().getDataSetByIndex(datasetIndexLevel).getXMax())
            pos = chartSportActivity.getData().getDataSetByIndex(datasetIndexLevel).getXMax();

        highlight(pos);

        // The left offset is one tenth of the current zoom width, truncated to int.
        int drittel = (int) (zielSportTarget.getMapsZoomChartAktuell() * 0.1f);

        if (pos > drittel)
        {
            float chartPos = (pos-drittel);
            if (chartPos < 0)
                chartPos = 0;
            chartSportActivity.moveViewToX(chartPos);
        }
        else
        {
            chartSportActivity.invalidate();
        }
    }

    /**
     * Draws the current-distance marker by replacing the "Highlight" dataset's entries with two
     * points at the same X, one at the left axis minimum and one at its maximum. It does not
     * redraw; callers invalidate or scroll afterwards.
     */
    private void highlight(float distance)
    {
        if (chartSportActivity == null)
        {
            MyLog.info( "chartSportActivity == null");
            return;
        }

        if (chartSportActivity.getData() == null)
        {
            MyLog.info( "chartSportActivity == null");
            return;
        }

        int datasetIndex = -1;

        if (chartSportActivity.getData().getDataSetByLabel("Highlight", true) != null)
            datasetIndex = chartSportActivity.getData().getIndexOfDataSet(chartSportActivity.getData().getDataSetByLabel("Highlight", true));

        if (datasetIndex == -1)
        {
            MyLog.info( "datasetIndex == -1");
            return;
        }

        // All old marker points are removed first, so the dataset always holds just the two new
        // ones.
        while (chartSportActivity.getLineData().getDataSetByIndex(datasetIndex).getEntryCount() > 0)
        {
            chartSportActivity.getLineData().getDataSetByIndex(datasetIndex).removeFirst();
        }

        float minGraph = chartSportActivity.getAxisLeft().getAxisMinimum();
        float maxGraph = chartSportActivity.getAxisLeft().getAxisMaximum();

        chartSportActivity.getLineData().getDataSetByIndex(datasetIndex).addEntry(new Entry(distance, minGraph));
        chartSportActivity.getLineData().getDataSetByIndex(datasetIndex).addEntry(new Entry(distance, maxGraph));

    }

    /**
     * Shows a picker on single tap. Map zoom choices are offered only in maps mode. A reset
     * option, offered when the trainer has electric level or incline, posts the active item's
     * target values. A chosen zoom is stored on the target and applied by the next updateChart.
     */
    private void picker_chart()
    {
        if (user == null || zielSportTarget == null)
        {
            Toast.makeText(context, getString(R.string.universaltext_error_ups), Toast.LENGTH_LONG).show();
            return;
        }

        // No picker in target mode, in target modes other than Target_Time and Target_Maps, or for
        // a program of type Manuell.
        if (fromTargetActivity || (zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Time && zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps) || zielSportTarget.getProgram().getTyp() == ProgramTyp.Manuell)
        return;

        ArrayList<String> pickerArray = new ArrayList<>();

        String zoomTextText = getString(R.string.universaltext_zoom);

        final String zoomChartText1km = zoomTextText + "1" + context.getString(R.string.universaltext_km);
        final String zoomChartText2km = zoomTextText + "2" + context.getString(R.string.universaltext_km);
        final String zoomChartText5km = zoomTextText +  "5" + context.getString(R.string.universaltext_km);

        // Only zoom widths shorter than the full track are offered. Example: with zoomMax 3000 the
        // user sees 1 km, 2 km and the fit option.
        if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Maps)
        {
            if (zoomMax > 1000)
                pickerArray.add(zoomChartText1km);
            if (zoomMax > 2000)
                pickerArray.add(zoomChartText2km);
            if (zoomMax > 5000)
                pickerArray.add(zoomChartText5km);

            pickerArray.add(getString(R.string.fieldchart_fit_to_chart));
        }

        // Reset needs a trainer the app can drive, either by electric level or by incline.
        if (hometrainer.hasLevelElektrisch() || hometrainer.hasIncline())
            pickerArray.add(getString(R.string.fieldchart_reset_to_program));

        if (pickerArray.isEmpty())
            return;

        final CharSequence[] items = pickerArray.toArray(new CharSequence[0]);

        // Create Dialog
        AlertDialog.Builder alert_choose_Action = new MaterialAlertDialogBuilder(context);
        // The chosen entry is identified by comparing its text with the same strings used to build
        // the list.
        alert_choose_Action.setItems(items, (dialog, item) ->
        {
            try {
                float programPosition;

                if (items[item].equals(zoomChartText1km))
                {
                    MyLog.info( "zoomTo_1km");

                    // The width is stored in metres on the target and takes effect at the next
                    // updateChart.
                    float zoomLine = 1000;
                    if (zoomLine < zoomMin)
                        zoomLine = zoomMin;

                    zielSportTarget.setMapsZoomChartAktuell(zoomLine);

                } else if (items[item].equals(zoomChartText2km))
                {
                    MyLog.info( "zoomTo_2km");

                    float zoomLine = 2000;
                    if (zoomLine < zoomMin)
                        zoomLine = zoomMin;

                    zielSportTarget.setMapsZoomChartAktuell(zoomLine);

                } else if (items[item].equals(zoomChartText5km))
                {
                    MyLog.info( "zoomTo_5km");

                    float zoomLine = 5000;
                    if (zoomLine < zoomMin)
                        zoomLine = zoomMin;

                    zielSportTarget.setMapsZoomChartAktuell(zoomLine);

                } else if (items[item].equals(getString(R.string.fieldchart_fit_to_chart)))
                {
                    MyLog.info( "fit_to_chart");

                    // The fit option sets the zoom to the full width; updateChart then leaves the
                    // zoom legend hidden.
                    zielSportTarget.setMapsZoomChartAktuell(zoomMax);

                } else if (items[item].equals(getString(R.string.fieldchart_reset_to_program)))
                {
                    MyLog.info( "reset_to_program");

                    // Reset reads the active item of the target program, not of the live program;
                    // the live values are only logged.
                    programPosition = aktiveProgramPos;

                    float zielLevel = zielSportTarget.getProgram().getProgramExtItems().get((int) programPosition).getBasisLevel();
                    float zielIncline = zielSportTarget.getProgram().getProgramExtItems().get((int) programPosition).getBasisIncline();

                    MyLog.info( "zielLevel: " + zielLevel + " zielIncline: " + zielIncline + " sportLevel: " + sportData.getSportTarget().getProgram().getProgramExtItems().get((int) programPosition).getBasisLevel() + " sportIncline: " + sportData.getSportTarget().getProgram().getProgramExtItems().get((int) programPosition).getBasisIncline());

                    // Outside maps mode both level and incline are sent. In maps mode only the one
                    // matching the displayed bar line is sent.
                    if (zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps)
                    {

                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_SET, zielLevel, (int) programPosition));
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_SET, zielIncline, (int) programPosition));

                    }
                    else
                    {
                        if (hometrainer.hasIncline())
                        {
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_SET, zielIncline, (int) programPosition));
                        }
                        else
                        {
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_SET, zielLevel, (int) programPosition));
                        }
                    }
                }

            } catch (Exception ex) {
                MyLog.error( ex.getMessage());
            }
        });

        try
        {
            AlertDialog dialog = alert_choose_Action.create();

            // The dialog window is not focusable while it is shown. After it is shown it copies
            // the activity's system UI visibility and then clears the flag, so the dialog can take
            // input.
            Window window = dialog.getWindow();
            if (window != null)
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            dialog.show();

            // If the activity, its window or its decor view is gone, the method returns with the
            // dialog already shown.
            Activity activity = getActivity();
            if (activity == null) return;

            Window window0 = activity.getWindow();
            if (window0 == null) return;

            View mainView = window0.getDecorView();
            if (mainView == null) return;

            dialog.getWindow().getDecorView().setSystemUiVisibility(mainView.getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } catch (Exception ex) {
            MyLog.info( ex.getLocalizedMessage());
        }
    }

}
