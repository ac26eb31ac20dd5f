/*
 * Shows one page of monthly statistics for an event, chosen by the page number passed to
 * newInstance. The page number, a user id and the event data travel through the fragment arguments
 * and are read back in onCreate. onAttach keeps the Context, and onCreateView later uses it to set
 * up the CombinedChart's axes and legend. On every resume, updateUI adds up the workouts that fall
 * in the month of EventListActivity.displayDatetime into per-day arrays. For pages 0 to 2 it shows
 * a total as text, for pages 3 to 5 it shows a chart, and for any other page it shows a
 * placeholder.
 */
package com.nordabex.myhomefit.Activity.EventList;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.GeneratedEventData;
import com.nordabex.myhomefit.Fields.GeneratedEventWorkoutsData;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Stunde_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Fill;

import java.util.ArrayList;
import java.util.List;

public class EventListFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them, so
     * both must use the same constants.
     */
    private static final String ARG_PAGE = "ARG_PAGE";
    private static final String ARG_USER_UID = "ARG_USER_UID";
    private static final String ARG_GENERATEDEVENTDATA = "ARG_GENERATEDEVENTDATA";
    /**
     * Picks what updateUI renders: 0 total distance, 1 total time, 2 total calories, 3 daily
     * distance bars, 4 daily time bars, 5 daily heart-rate lines; any other value shows the
     * coming-soon text.
     */
    private int page;
    private long user_UID;
    /**
     * When this is null, updateUI skips all aggregation and shows the generating-data message
     * instead of a value or chart.
     */
    private GeneratedEventData generatedEventData;

    /**
     * Set in onAttach and read in onCreateView and updateUI for strings, colors and landscape
     * detection, so those calls depend on the fragment being attached first.
     */
    private Context context;

    /**
     * The text field and chart field are alternatives: updateUI makes exactly one of them VISIBLE
     * and sets the other to GONE.
     */
    private ConstraintLayout fragment_event_field_text;
    private AppCompatTextView fragment_event_info_text;
    private AppCompatTextView fragment_event_value;
    private ConstraintLayout fragment_event_field_chart;
    private AppCompatTextView fragment_event_chart_info_text;
    private CombinedChart fragment_event_chart;



    /**
     * putSerializable takes a Serializable, so GeneratedEventData must implement it for this call
     * to compile; onCreate casts the value back to GeneratedEventData.
     */
    public static EventListFragment newInstance(int page, long user_UID, GeneratedEventData generatedEventData) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putLong(ARG_USER_UID, user_UID);
        args.putSerializable(ARG_GENERATEDEVENTDATA, generatedEventData);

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

        // Without arguments the page stays 0 and generatedEventData stays null, so updateUI then
        // shows the generating-data message.
        page = 0;
        if (getArguments() != null) {
            page = getArguments().getInt(ARG_PAGE, 0);
            user_UID = getArguments().getLong(ARG_USER_UID);
            generatedEventData = (GeneratedEventData) getArguments().getSerializable(ARG_GENERATEDEVENTDATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery, not here.
        View view = inflater.inflate(R.layout.fragment_event_1, container, false);

        fragment_event_field_text = (ConstraintLayout) view.findViewById(R.id.fragment_event_field_text);
        fragment_event_info_text = (AppCompatTextView) view.findViewById(R.id.fragment_event_info_text);
        fragment_event_value = (AppCompatTextView) view.findViewById(R.id.fragment_event_value);
        fragment_event_field_chart = (ConstraintLayout) view.findViewById(R.id.fragment_event_field_chart);
        fragment_event_chart_info_text = (AppCompatTextView) view.findViewById(R.id.fragment_event_chart_info_text);

        fragment_event_chart = (CombinedChart) view.findViewById(R.id.fragment_event_chart);

        fragment_event_chart.getDescription().setEnabled(false);

        fragment_event_chart.setDrawGridBackground(false);
        fragment_event_chart.setDrawBarShadow(false);
        // Touch is off, so the chart is display-only: no highlighting, dragging or zooming.
        fragment_event_chart.setTouchEnabled(false);

        Legend l = fragment_event_chart.getLegend();
        l.setEnabled(true);


        fragment_event_chart.setHighlightFullBarEnabled(true);
        // This is the chart's text for the case where it has no data to draw.
        fragment_event_chart.setNoDataText(getString(R.string.universaltext_no_data_to_show));

        // Only the left axis carries value labels; the right axis is switched off entirely.
        YAxis rightAxis = fragment_event_chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setDrawZeroLine(false);

        YAxis leftAxis = fragment_event_chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextColor(context.getResources().getColor(R.color.textColorPrimary_Medium));
        leftAxis.setTextSize(12.0f);
        // With force set to true the library spreads exactly 5 (landscape) or 3 (portrait) labels
        // evenly from the axis minimum to its maximum, rather than choosing rounded steps.
        if(Utils.isLandscape(context))
            leftAxis.setLabelCount(5, true);
        else
            leftAxis.setLabelCount(3, true);
        // Bars and lines are measured from a zero baseline even when every daily value is large.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setEnabled(true);


        XAxis xAxis = fragment_event_chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(context.getResources().getColor(R.color.textColor));
        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(context.getResources().getColor(R.color.textColorPrimary_Medium));
        xAxis.setTextSize(8.0f);
        xAxis.setDrawLabels(true);
        xAxis.setEnabled(true);
        // Entries for day d sit at x = d + 0.5 (day 1 at 1.5), so starting the axis at 1 puts the
        // first day just right of the left edge; updateUI sets the matching maximum.
        xAxis.setAxisMinimum(1f);

        xAxis.setDrawAxisLine(true);

        xAxis.setDrawGridLines(false);

        // This is the same Legend object enabled above as l; the calls that follow style it.
        Legend legend = fragment_event_chart.getLegend();
        legend.setFormSize(6f); // set the size of the legend forms/shapes
        legend.setForm(Legend.LegendForm.CIRCLE); // set what type of form/shape should be
        // used
        legend.setTextSize(14f);
        legend.setTextColor(context.getResources().getColor(R.color.textColorPrimary_Medium));
        legend.setXEntrySpace(5f); // set the space between the legend entries on the x-axis
        legend.setYEntrySpace(3f); // set the space between the legend entries on the y-axis
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputing on every resume means the view always reflects the current
        // EventListActivity.displayDatetime, not the month that was shown when the fragment was
        // created.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Builds the per-day arrays, fills the text or chart for the current page, and then toggles
     * visibility; it needs the views from onCreateView and the context from onAttach.
     */
    private void updateUI() {
        CombinedData data = new CombinedData();
        IAxisValueFormatter axisValueFormatter = null;
        String textField = "";
        String infoField = "";
        boolean showInfoValue = true;
        boolean showChart = false;
        // Each array below has one slot per day of the displayed month, indexed by day minus one,
        // e.g. 31 slots for a 31-day month; zero means no workout was added for that day.
        int maxDays = EventListActivity.displayDatetime.dayOfMonth().getMaximumValue();
        float[] distanceSum = new float[maxDays];
        float[] timeSum = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] calorySum = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];

        float[] hrc_max = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] hrc_avg = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] speed_max = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] speed_avg = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] spm_max = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] spm_avg = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] rpm_max = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] rpm_avg = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] watt_max = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];
        float[] watt_avg = new float[EventListActivity.displayDatetime.dayOfMonth().getMaximumValue()];


        // Null event data leaves showInfoValue false, which sends control straight to the
        // generating-data branch at the end.
        if (generatedEventData != null) {
            int sumDistance = 0;
            int sumTime = 0;
            int sumCalory = 0;

            ArrayList<GeneratedEventWorkoutsData> generatedEventWorkoutsDataArrayList = generatedEventData.getWorkoutsData();
            if(generatedEventWorkoutsDataArrayList != null){
                for (GeneratedEventWorkoutsData generatedEventWorkoutsData : generatedEventWorkoutsDataArrayList) {
                    // Only workouts whose year and month both equal those of displayDatetime
                    // count; workouts from other months are skipped entirely, both for the totals
                    // and for the daily arrays.
                    if(generatedEventWorkoutsData.getSportdata_datum().getYear() == EventListActivity.displayDatetime.getYear() && generatedEventWorkoutsData.getSportdata_datum().getMonthOfYear() == EventListActivity.displayDatetime.getMonthOfYear()){

                        // Turns the 1-based day of month into an array index, e.g. the 15th goes
                        // to slot 14 and the last day of a 31-day month to slot 30.
                        int index = generatedEventWorkoutsData.getSportdata_datum().getDayOfMonth();
                        index--;

                        // Month totals feed the text pages 0 to 2; the per-day arrays below feed
                        // the chart pages.
                        sumDistance+= generatedEventWorkoutsData.getSportdata_distance_in_meter_max();
                        sumTime+= generatedEventWorkoutsData.getSportdata_timetoatal_max();
                        sumCalory+= generatedEventWorkoutsData.getSportdata_calory_max();

                        distanceSum[index]+= generatedEventWorkoutsData.getSportdata_distance_in_meter_max();
                        timeSum[index]+= generatedEventWorkoutsData.getSportdata_timetoatal_max();
                        calorySum[index]+= generatedEventWorkoutsData.getSportdata_calory_max();

                        // Keeps the largest maximum per day; the average in the next statement is
                        // a running pairwise mean, so workouts averaging 120, 140 and 160 on one
                        // day give 120, then 130, then 145, weighting later workouts more than a
                        // plain mean of 140.
                        hrc_max[index] = (generatedEventWorkoutsData.getSportdata_hrc_max() > hrc_max[index]) ? generatedEventWorkoutsData.getSportdata_hrc_max() : hrc_max[index];
                        // the first workout of a day is taken as is, later ones are averaged in
                        hrc_avg[index] = (hrc_avg[index] == 0) ? generatedEventWorkoutsData.getSportdata_hrc_avg() : (generatedEventWorkoutsData.getSportdata_hrc_avg() != hrc_avg[index]) ? (generatedEventWorkoutsData.getSportdata_hrc_avg() + hrc_avg[index]) / 2: hrc_avg[index];
                        speed_max[index] = (generatedEventWorkoutsData.getSportdata_speed_max() > speed_max[index]) ? generatedEventWorkoutsData.getSportdata_speed_max() : speed_max[index];
                        // Unlike the maximums, the speed, spm, rpm and watt averages are
                        // overwritten, so the last matching workout of the day in list order wins.
                        speed_avg[index] = generatedEventWorkoutsData.getSportdata_speed_avg();
                        spm_max[index] = (generatedEventWorkoutsData.getSportdata_spm_max() > spm_max[index]) ? generatedEventWorkoutsData.getSportdata_spm_max() : spm_max[index];
                        spm_avg[index] = generatedEventWorkoutsData.getSportdata_spm_avg();
                        rpm_max[index] = (generatedEventWorkoutsData.getSportdata_rpm_max() > rpm_max[index]) ? generatedEventWorkoutsData.getSportdata_rpm_max() : rpm_max[index];
                        rpm_avg[index] = generatedEventWorkoutsData.getSportdata_rpm_avg();
                        watt_max[index] = (generatedEventWorkoutsData.getSportdata_watt_max() > watt_max[index]) ? generatedEventWorkoutsData.getSportdata_watt_max() : watt_max[index];
                        watt_avg[index] = generatedEventWorkoutsData.getSportdata_watt_avg();
                    }
                }
            }

            switch (page) {
                case 0:
                    infoField = getString(R.string.event_activity_eventtext_gesamt) + " " + getString(R.string.universaltext_distance);
                    // Distance is divided by 1000 before formatting, e.g. 12345 becomes 12.345
                    // followed by the km label.
                    textField = new MyValueFormatter_Decimal_1Komma().getFormattedValue(sumDistance / 1000f) + " " + getString(R.string.universaltext_km);
                    break;
                case 1:
                    infoField = getString(R.string.event_activity_eventtext_gesamt) + " " + getString(R.string.universaltext_zeit);
                    textField = new MyValueFormatter_Stunde_Minute_Sekunde_fromSek().getFormattedValue(sumTime);
                    break;
                case 2:
                    infoField = getString(R.string.event_activity_eventtext_gesamt) + " " + getString(R.string.universaltext_kalorien);
                    textField = sumCalory  + " " + getString(R.string.universaltext_kcal);
                    break;
                case 3:
                    infoField = context.getString(R.string.universaltext_distance);
                    BarData chartData_Bar = new BarData();

                    ArrayList<BarEntry> entries = new ArrayList<>();
                    float maxVale = 0f;
                    // Every day gets an entry, zero or not, so bar positions stay fixed: index i
                    // is placed at i + 1.5, i.e. day i+1 plus a half-step.
                    for (int i = 0; i < maxDays; i++) {
                        entries.add(new BarEntry(i + 1.5f, distanceSum[i]));

                        if (maxVale < distanceSum[i])
                            maxVale = distanceSum[i];
                    }

                    // Left-axis labels show meters in thousands, e.g. a tick at 5000 is labelled
                    // from 5.
                    axisValueFormatter = new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axisBase) {
                            return new MyValueFormatter_Decimal_1Komma().getFormattedValue(value / 1000);
                        }
                    };

                    BarDataSet dataSet = new BarDataSet(entries, context.getString(R.string.universaltext_sum) + " " + context.getString(R.string.universaltext_km));

                    dataSet.setColor(context.getResources().getColor(R.color.chart_BarColor_Level));
                    dataSet.setDrawValues(false);
                    chartData_Bar.setDrawValues(false);
                    // When every day is zero, no data set is added, so the chart gets bar data
                    // with nothing to draw.
                    if (maxVale > 0f)
                        chartData_Bar.addDataSet(dataSet);

                    // Only the bar part of the CombinedData is set for this page; the line part
                    // stays empty.
                    data.setData(chartData_Bar);

                    showChart = true;
                    break;
                case 4:
                    infoField = context.getString(R.string.universaltext_zeit);
                    BarData chartData_Bar_2 = new BarData();

                    ArrayList<BarEntry> entries_2 = new ArrayList<>();
                    float maxVale_2 = 0f;
                    // timeSum has maxDays slots as well, so this loop covers the same days and x
                    // positions as page 3.
                    for (int i = 0; i < timeSum.length; i++) {
                        entries_2.add(new BarEntry(i + 1.5f, timeSum[i]));

                        if (maxVale_2 < timeSum[i])
                            maxVale_2 = timeSum[i];
                    }

                    axisValueFormatter = new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axisBase) {
                            return new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value);
                        }
                    };

                    BarDataSet dataSet_2 = new BarDataSet(entries_2, context.getString(R.string.universaltext_sum) + " " + context.getString(R.string.universaltext_min));
                    dataSet_2.setColor(context.getResources().getColor(R.color.chart_BarColor_LimitLevel)); //for the bar
                    dataSet_2.setDrawValues(false);

                    // The fill is a gradient between the two bar colors; the renderer draws bars
                    // with these fills in place of the single color set above.
                    List<Fill> gradientFills = new ArrayList<>();
                    gradientFills.add(new Fill(context.getResources().getColor(R.color.chart_BarColor_Level),
                            context.getResources().getColor(R.color.chart_BarColor_LimitLevel)));
                    dataSet_2.setFills(gradientFills);
                    chartData_Bar_2.setDrawValues(false);
                    // A width of 0.9 x-units leaves a 0.1 gap between neighbouring days; page 3
                    // keeps the library's default width.
                    chartData_Bar_2.setBarWidth(0.9f);

                    if (maxVale_2 > 0f)
                        chartData_Bar_2.addDataSet(dataSet_2);

                    data.setData(chartData_Bar_2);

                    showChart = true;
                    break;
                case 5:
                    infoField = context.getString(R.string.universaltext_herzfrequenz);

                    LineData chartData_Line = new LineData();

                    ArrayList<Entry> entries_hrc_max = new ArrayList<>();
                    ArrayList<Entry> entries_hrc_avg = new ArrayList<>();

                    float maxVale_3 = 0f;
                    // Only days with a positive value get a point, so days without workouts have
                    // no marker and the line runs straight between the neighbouring days that have
                    // data.
                    for (int i = 0; i < maxDays; i++) {
                        if(hrc_max[i] > 0)
                            entries_hrc_max.add(new Entry(i + 1.5f, hrc_max[i]));

                        if(hrc_avg[i] > 0)
                            entries_hrc_avg.add(new Entry(i + 1.5f, hrc_avg[i]));


                        // The check spans both series, so the lines appear if either the maximum
                        // or the average has any positive value.
                        if (maxVale_3 < hrc_max[i])
                            maxVale_3 = hrc_max[i];
                        if (maxVale_3 < hrc_avg[i])
                            maxVale_3 = hrc_avg[i];
                    }

                    // Labels are truncated to whole numbers, e.g. 142.7 shows as 142.
                    axisValueFormatter = new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axisBase) {
                            return String.valueOf((int)value);
                        }
                    };

                    LineDataSet dataSet_hrc_max = new LineDataSet(entries_hrc_max, context.getString(R.string.universaltext_max) + " " + context.getString(R.string.universaltext_bpm));
                    dataSet_hrc_max.setColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));
                    dataSet_hrc_max.setDrawValues(false);
                    dataSet_hrc_max.setLineWidth(2f);
                    dataSet_hrc_max.setCircleHoleRadius(0f);
                    dataSet_hrc_max.setCircleRadius(3f);
                    dataSet_hrc_max.setCircleHoleColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));
                    dataSet_hrc_max.setCircleColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));

                    LineDataSet dataSet_hrc_avg = new LineDataSet(entries_hrc_avg, context.getString(R.string.universltext_avg) + " " + context.getString(R.string.universaltext_bpm));
                    dataSet_hrc_avg.setColor(context.getResources().getColor(R.color.chart_linecolor_watt_normal));
                    dataSet_hrc_avg.setDrawValues(false);
                    dataSet_hrc_avg.setLineWidth(2f);
                    dataSet_hrc_avg.setCircleHoleRadius(0f);
                    dataSet_hrc_avg.setCircleRadius(3f);
                    dataSet_hrc_avg.setCircleHoleColor(context.getResources().getColor(R.color.chart_linecolor_watt_normal));
                    dataSet_hrc_avg.setCircleColor(context.getResources().getColor(R.color.chart_linecolor_watt_normal));

                    chartData_Line.setDrawValues(false);
                    // Both series are added together or not at all; with no positive heart-rate
                    // values the line data stays empty.
                    if(maxVale_3 > 0){
                        chartData_Line.addDataSet(dataSet_hrc_max);
                        chartData_Line.addDataSet(dataSet_hrc_avg);
                    }

                    data.setData(chartData_Line);

                    showChart = true;
                    break;
                default:
                    // With showChart false and textField still empty, this branch shows the
                    // coming-soon caption above an empty value.
                    infoField = getString(R.string.universaltext_coming_soon);
            }
        } else {
            showInfoValue = false;
        }

        // Every page that sets showChart also sets axisValueFormatter, so the formatter applied
        // here is never the null initial value.
        if(showChart){
            fragment_event_field_chart.setVisibility(View.VISIBLE);
            fragment_event_field_text.setVisibility(View.GONE);
            fragment_event_chart_info_text.setText(infoField);

            fragment_event_chart.setData(data);
            fragment_event_chart.getAxisLeft().setValueFormatter(axisValueFormatter);
            // Matches the day + 0.5 positions: for a 30-day month the axis runs from 1 to 30.5,
            // and day 30 is centered at that maximum.
            fragment_event_chart.getXAxis().setAxisMaximum(maxDays + 0.5f);
            // Forces a redraw because the data and axis settings changed after the chart was first
            // laid out.
            fragment_event_chart.invalidate();

        } else {
            fragment_event_field_chart.setVisibility(View.GONE);
            fragment_event_field_text.setVisibility(View.VISIBLE);
            if(showInfoValue) {
                fragment_event_info_text.setVisibility(View.VISIBLE);
                fragment_event_info_text.setText(infoField);
                fragment_event_value.setVisibility(View.VISIBLE);
                fragment_event_value.setText(Utils.SpannableStringBuilder(textField, ' ', 0.6f));
            } else {
                // INVISIBLE rather than GONE keeps the caption's space in the layout, so the
                // message below keeps its position.
                fragment_event_info_text.setVisibility(View.INVISIBLE);
                fragment_event_value.setText(R.string.universaltext_erzeuge_daten);
            }
        }

    }
}
