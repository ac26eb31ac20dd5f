/*
 * Shows a training program's track as one combined chart: bars for the level or incline on the
 * left axis and a line for elevation on the right axis. The host sets the sport data, user and
 * track, and optionally a listener, then calls updateChart repeatedly. The first call, or a change
 * in the program track's CRC, goes through newChart, which runs two background stages in a fixed
 * order: bar data first, then line data built from the bar result. showChart then builds the data
 * sets on a worker thread and posts the axis setup and drawing to the chart view. The flag
 * sperreChartBerechnung blocks overlapping rebuilds until that posted UI step clears it; otherwise
 * updateChart only highlights the current position.
 */
package com.nordabex.myhomefit.Fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.BackgroundTask.BarLineData_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.GenerateBarDataChartMaps_Background;
import com.nordabex.myhomefit.BackgroundTask.GenerateLineDataChartMaps_Background;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.TrackParameter;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class FieldChartMaps extends Fragment {

    /**
     * Stored in onAttach and used for every theme colour lookup in showChart.
     */
    private Context context;
    /**
     * Found in onViewCreated and null before that, which is why updateChart and newChart check it
     * and return early.
     */
    private CombinedChart chartSportActivity;
    private SportData sportData;
    private User user;
    private TrackParameter track;
    /**
     * Distance in metres from the last updateChart call; updateChart divides it by 100 to get the
     * bar index it highlights.
     */
    private int index;
    /**
     * Decides whether the right (elevation) axis draws labels; it is read only on the UI step in
     * showChart.
     */
    private boolean withLabel;
    /**
     * CRC of the program track the chart was last rebuilt for; it starts at 0 and is updated only
     * on the CRC-mismatch path in updateChart.
     */
    private int programDataTrackCRC;
    /**
     * Lock against overlapping chart builds: set in initChart_BarData and cleared only at the end
     * of the posted UI step in showChart.
     */
    private boolean sperreChartBerechnung = false;
    /**
     * Set through setOnFinishListener; it stays null if the host never registers.
     */
    private OnFieldChartMaps listener;

    /**
     * Lets the host react once a full rebuild has been drawn.
     */
    public interface OnFieldChartMaps {
        void onFieldChartMapsFinish();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so that showChart can resolve theme attribute colours, including from its worker
        // thread.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is not attached here; the fragment machinery adds it to the container.
        return inflater.inflate(R.layout.fragment_field_chart, container, false);

    }

    /**
     * Runs on the UI thread right after invalidate in showChart and does nothing when no listener
     * was set.
     */
    private void callbackFinish() {
        MyLog.info("");
        if (listener != null) {
            listener.onFieldChartMapsFinish();
        }
    }

    /*
        Nachdem die View erzeugt wurde, holen wir uns das Diagramm
        */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartSportActivity = view.findViewById(R.id.chartSport);
        // The chart itself is found in onViewCreated, so updateChart and newChart do nothing until
        // the view exists.
        chartSportActivity.setHardwareAccelerationEnabled(true);

    }


    /**
     * First stage of a rebuild: it fills a shared wrapper in the background and hands it to
     * initChart_LineData, which in turn hands it to showChart.
     */
    private void initChart_BarData() {

        // Keine Parallele Berechnung zulassen
        // Das Level Diagramm muss immer fertig initialisiert sein, bevor eine erneute Initialisierung
        // beginnt

        if (sperreChartBerechnung) {
            return;
        }

        // Set before the task starts, so any updateChart or newChart call returns early until the
        // posted UI step in showChart clears it.
        sperreChartBerechnung = true;


        // BarLineData Wrapper zusammenbauen und für den Übergang an die nächste Chart Berechnung senden

        BarLineData_Wrapper barLineData_wrapper = new BarLineData_Wrapper();
        // One wrapper object travels through both background stages and into showChart; the two
        // lists start empty.
        barLineData_wrapper.entriesBar = new ArrayList<>();
        barLineData_wrapper.entriesLine = new ArrayList<>();
        // Gives the background stages the program's track data and the track's base elevation.
        barLineData_wrapper.programTracks = sportData.getSportTarget().getProgram().getProgramDataTrack();
        barLineData_wrapper.basisElevation = track.getBaseElevation(); // Basis Höhe (Y0 Meter über NN)
        barLineData_wrapper.maxBar = 0.0; // Berechner MAX Wert
        barLineData_wrapper.maxLine = 0.0;// Berechner MAX Wert


        // Wir initiieren zunächst alle unsere Daten für das Bar Diagramm (Graphische Elemente)

        GenerateBarDataChartMaps_Background task = new GenerateBarDataChartMaps_Background(new GenerateBarDataChartMaps_Background.OnGenerateBarDataChartMapsCompleted() {
            @Override
            public void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper result) {
                // Chaining from the completion callback means the line stage starts only after the
                // bar entries exist.
                initChart_LineData(result);

            }
        });
        task.execute(barLineData_wrapper);

    }

    // Als nächstes initiieren wir mit den Daten aus dem Bardiagramm die Linie (den Topofaden)

    private void initChart_LineData(BarLineData_Wrapper barLineData_wrapper) {

        GenerateLineDataChartMaps_Background task = new GenerateLineDataChartMaps_Background(new GenerateLineDataChartMaps_Background.OnGenerateBarDataChartMapsCompleted() {
            @Override
            public void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper result) {
                // The final stage gets the wrapper with both entry lists.
                showChart(result);
            }
        });
        task.execute(barLineData_wrapper);

    }


    // Nun zeigen wir das Chart an

    private void showChart(BarLineData_Wrapper barLineData_wrapper) {


        // If any piece needed for drawing is missing, the method returns before any chart data is
        // built.
        if (user == null || user.getHomeTrainer() == null || chartSportActivity == null || track == null || barLineData_wrapper.entriesBar == null || barLineData_wrapper.entriesLine == null) {
            return;
        }


        // Data sets are prepared off the UI thread. The axes, the new data, the refresh and
        // drawing are posted back to the view.
        Thread thread = new Thread(

                new Runnable() {
                    @Override
                    public void run() {

                        // Neuen Datensatz für das Linien-Diagramm anlegen
                        LineDataSet lineDataSet = null;
                        // Neuen Datensatz mit den Werten zusammenstellen
                        lineDataSet = new LineDataSet(barLineData_wrapper.entriesLine, "Incline");
                        // Colours come from theme attributes, so the chart follows the active
                        // theme.
                        lineDataSet.setColor(Utils.getAttributeColor(context, (R.attr.chart_LineColor_Heartrate)));
                        lineDataSet.setLineWidth(1f);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setCircleColor(Utils.getAttributeColor(context, (R.attr.chart_LineColor_Heartrate)));
                        lineDataSet.setCircleRadius(1f);
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setDrawCircleHole(false);
                        lineDataSet.setFillColor(Utils.getAttributeColor(context, (R.attr.chart_LineColor_Heartrate)));
                        // A horizontal bezier smooths the elevation line; circles, values and
                        // highlighting are turned off, so only the curve is drawn.
                        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                        lineDataSet.setDrawValues(false);
                        lineDataSet.setHighlightEnabled(false);
                        // The elevation line is plotted against the right axis and the level bars
                        // against the left axis, so the two scales stay independent.
                        lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                        // Neue Linie für das Chart zusammenstellen
                        LineData lineData = new LineData();
                        lineData.addDataSet(lineDataSet);


                        // Neuen Datensatz für das Balken-Diagramm anlegen
                        BarDataSet barDataSet = null;
                        // Neuen Datensatz mit den Werten zusammenstellen
                        barDataSet = new BarDataSet(barLineData_wrapper.entriesBar, "Level");
                        barDataSet.setColor(Utils.getAttributeColor(context, (R.attr.chart_BarColor_Level)));
                        barDataSet.setDrawValues(false);
                        barDataSet.setHighlightEnabled(false);
                        barDataSet.setHighLightColor(Color.YELLOW);
                        // Bars use the left axis, whose maximum is set later from the home
                        // trainer's limits.
                        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

                        // Neue Balken für das Chart zusammenstellen
                        BarData barData = new BarData();
                        barData.addDataSet(barDataSet);
                        // Highlighting is off at data level; updateChart still calls
                        // highlightValue with the "Level" set.
                        barData.setHighlightEnabled(false);


                        // Alle Datensätze auf einem Chart zusammenfügen
                        CombinedData combinedData = new CombinedData();

                        // Jetzt müssen die Daten angezeigt werden -> auf dem UI Thread ausführen

                        chartSportActivity.post(new Runnable() {
                            @Override
                            public void run() {

                                // The view may be gone by the time the posted runnable runs.
                                if (chartSportActivity == null) {
                                    return;
                                }

                        // Achsen einstellen
                        YAxis yAxis_Y1 = chartSportActivity.getAxisRight(); // Höhe
                        // Automatic bounds are reset first; the elevation range set further down
                        // then overrides them.
                        yAxis_Y1.resetAxisMinimum();
                        yAxis_Y1.resetAxisMaximum();
                        yAxis_Y1.setLabelCount(4, false);
                        yAxis_Y1.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                        yAxis_Y1.setTextColor(Utils.getAttributeColor(context, R.attr.chart_TextColor_Heartrate));
                        yAxis_Y1.setDrawLabels(withLabel);
                        yAxis_Y1.setDrawGridLines(false);
                        yAxis_Y1.setGranularityEnabled(false);
                        yAxis_Y1.setDrawZeroLine(false);
                        yAxis_Y1.setEnabled(true);

                        YAxis yAxis_Y0 = chartSportActivity.getAxisLeft();// Level per Balken
                        yAxis_Y0.setAxisMinimum(0f);
                        // A provisional maximum that the home-trainer branch below replaces.
                        yAxis_Y0.setAxisMaximum(16);

                        yAxis_Y0.setLabelCount(5, false);
                        yAxis_Y0.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                        yAxis_Y0.setTextColor(Utils.getAttributeColor(context, R.attr.chart_TextColor_Level));
                        yAxis_Y0.setDrawLabels(true);
                        yAxis_Y0.setDrawGridLines(false);
                        yAxis_Y0.setGranularityEnabled(false);
                        yAxis_Y0.setDrawZeroLine(true);
                        yAxis_Y0.setDrawGridLinesBehindData(true);
                        yAxis_Y0.setEnabled(true);


                        XAxis xAxis_X0 = chartSportActivity.getXAxis();// Per Balken
                        xAxis_X0.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
                        xAxis_X0.setDrawAxisLine(false);
                        xAxis_X0.setDrawGridLines(false);
                        xAxis_X0.setDrawLabels(false);
                        xAxis_X0.setEnabled(true);
                        xAxis_X0.setAxisMinimum(0f);
                        // The x range ends half a bar past the last bar's x so that it is not cut
                        // off; for bars at x 0..29 the maximum is 29.5.
                        xAxis_X0.setAxisMaximum(barData.getXMax() + 0.5f);


                        // Entgeltige Zusammenstellung der Achsen

                        combinedData.setData(barData);
                        // CombinedData holds one bar and one line data object, and both are set
                        // before the chart gets the data.
                        combinedData.setData(lineData);


                        // The elevation axis gets some headroom: a track from 400 m to 800 m gives
                        // an axis of 360 to 880, with the casts dropping any fraction.
                        int minHeight = (int) (track.getMinElevation() * .9);
                        int maxHeight = (int) (track.getMaxElevation() * 1.1);

                        // Maximalwert der Level-Achse je nach HomeTrainer festlegen
                        if (user.getHomeTrainer().getMaxIncline() > 1) {
                            // A trainer reporting a maximum incline above 1 uses that incline as
                            // the level axis maximum.
                            chartSportActivity.getAxisLeft().setAxisMaximum(user.getHomeTrainer().getMaxIncline());
                        } else if ((user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill) && user.getHomeTrainer().getMaxIncline() <= 1) {
                            // For these treadmill types the level is scaled by ten, so a maxLevel
                            // of 150 gives an axis maximum of 15 (integer division).
                            int maxLevel = user.getHomeTrainer().getMaxLevel() / 10;
                            chartSportActivity.getAxisLeft().setAxisMaximum(maxLevel);
                        } else {
                            // Every other trainer uses its maxLevel directly.
                            chartSportActivity.getAxisLeft().setAxisMaximum(user.getHomeTrainer().getMaxLevel());
                        }

                        // Höhenachse auf den Bereich des Tracks begrenzen
                        chartSportActivity.getAxisRight().setAxisMinimum(minHeight);
                        chartSportActivity.getAxisRight().setAxisMaximum(maxHeight);
                        // Forcing five labels spreads them evenly between the elevation minimum
                        // and maximum.
                        chartSportActivity.getAxisRight().setLabelCount(5, true);


                        // The data is set only after the axes are configured, so the refresh below
                        // uses the final bounds.
                        chartSportActivity.setData(combinedData);

                                try {

                                    // Chart Darstellung updaten

                                    chartSportActivity.notifyDataSetChanged();

                                    chartSportActivity.getDescription().setEnabled(false);
                                    chartSportActivity.setBackgroundColor(Color.TRANSPARENT);
                                    chartSportActivity.setDrawGridBackground(false);
                                    chartSportActivity.setDrawBarShadow(false);
                                    // Touch is off, so the chart changes only through updateChart
                                    // and newChart.
                                    chartSportActivity.setTouchEnabled(false);
                                    chartSportActivity.getLegend().setEnabled(false);
                                    chartSportActivity.setHighlightFullBarEnabled(false);
                                    /*
                                     * Reihenfolge der Elemente (von zuhinterst bis zuvorderst):
                                     * - Zuerst wird der Balken angezeigt
                                     * - Danach wird die Linie gezeigt
                                     */
                                    chartSportActivity.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE});


                                    // The listener is called after invalidate, which means the
                                    // finish callback follows the final refresh.
                                    chartSportActivity.invalidate();

                                    callbackFinish();

                                } catch (Exception exception) {
                                    // Failures in the refresh are only logged; the lock below is
                                    // still released.
                                    MyLog.error(exception.getMessage());
                                }

                                // The only place that clears the lock, so a later updateChart or
                                // newChart can start a new build.
                                sperreChartBerechnung = false;
                            }
                        });


                    }

                }
        );

        thread.start();


    }


    /**
     * Called repeatedly by the host. It returns early if inputs are missing, a build is running,
     * or the chart is hidden. It rebuilds when the chart has no data or the program track CRC
     * changed; otherwise it highlights the bar at distance/100 in the "Level" set, so 2350 m marks
     * bar 23.
     */
    public void updateChart(boolean withLabel) {


        if (sportData == null || user == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || user.getHomeTrainer() == null || track == null || chartSportActivity == null) {
            return;
        }


        // Keine Parallele Berechnung zulassen

        if (sperreChartBerechnung) {
            return;
        }


        this.withLabel = withLabel;
        // Stored before the visibility check, so the distance is kept up to date even while the
        // chart is hidden.
        index = sportData.getDistanceInMeter();

        if (chartSportActivity.getVisibility() != View.VISIBLE) {
            return;
        }

        if (chartSportActivity.getData() == null) {
            MyLog.info("InitChart");
            newChart(withLabel);
            return;
        }


        // Neues Programm, dann erneut alles Diagramm neu berechnen

        if (sportData.getSportTarget().getProgram().getProgramDataTrackCRC() != programDataTrackCRC) {
            MyLog.info("New ProgramDataUpdate");
            // The new CRC is remembered first, so the next call with the same program only
            // highlights.
            programDataTrackCRC = sportData.getSportTarget().getProgram().getProgramDataTrackCRC();
            newChart(withLabel);
            return;
        }

        // Den Punkt auf dem Chart markieren, wo wir uns befinden

        chartSportActivity.highlightValue(index / 100, ((CombinedData) chartSportActivity.getData()).getIndexOfDataSet((((CombinedData) chartSportActivity.getData()).getBarData()).getDataSetByLabel("Level", true)));

    }


    // Neu erzeugen des Charts

    public void newChart(boolean withLabel) {

        // The same guards as updateChart, because the build reads all of these objects.
        if (sportData == null || user == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || user.getHomeTrainer() == null || track == null || chartSportActivity == null) {
            return;
        }


        // Keine Parallele Berechnung zulassen

        if (sperreChartBerechnung) {
            return;
        }

        this.withLabel = withLabel;

        // A hidden chart is not built; a later updateChart call triggers the build once it is
        // visible.
        if (chartSportActivity.getVisibility() != View.VISIBLE) {
            return;
        }

        if (chartSportActivity.getData() == null) {
            MyLog.info("InitChart");
            initChart_BarData();
        } else {
            MyLog.info("New ProgramDataUpdate");
            // Clearing first removes the old program's data while the new build runs in the
            // background.
            clearChart();
            initChart_BarData();

        }

    }


    // SportDaten setzen, muss gesetzt sein, sonst weiß ich nicht, bei welchem Wert im Track
    // ich bin


    public void setSportData(SportData sportData) {
        // Must be set before updateChart or newChart, otherwise their null guards return without
        // drawing.
        this.sportData = sportData;
    }


    // Der User liefert den HomeTrainer, dessen Grenzwerte für die Achsen gebraucht werden

    public void setUser(User user) {
        // The user's home trainer supplies the level axis maximum in showChart.
        this.user = user;
    }


    // Und Ich muss wissen, mit welchem Track ich arbeiten muss.

    public void setTrack(TrackParameter track) {
        // The track supplies the base, minimum and maximum elevation for the line and the right
        // axis.
        this.track = track;
    }



    public void clearChart() {

        // Only clears when the view exists and already holds data.
        if (chartSportActivity != null) {
            if (chartSportActivity.getData() != null) {
                chartSportActivity.clear();
            }
        }

    }




    // Beim Anlegen des Fragmentes übergeben wir eine Activity, welche wiederum ein Interface
    // implementiert hat, welches (durch den reinen Activity Cast) dann von uns genutzt werden
    // kann, um die Ursprungsactivity benachrichtigen zu können.

    public void setOnFinishListener(Activity activity) {
        // The activity must implement OnFieldChartMaps; otherwise the cast throws a
        // ClassCastException.
        listener = (OnFieldChartMaps) activity;
    }


}
