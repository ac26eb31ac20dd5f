/*
 * Binds program rows from a database cursor into list items that show a name, a note, and either
 * an icon or a small chart. Each bind turns the current cursor row into a ProgramListItem and
 * takes the name and note from the typed array at the program id's index in the "programm"
 * resource list. If that lookup fails, it uses the row's own text. Six program types show a fixed
 * icon. Every other type draws a combined chart of level bars, and Laufband_eHealth also draws an
 * incline line. The ViewHolder sets up the chart once, and each bind sets the visibility of the
 * image, extra text and chart, because holders are reused for different programs.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.CursorRecyclerViewAdapter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class ProgramCursorAdapter extends CursorRecyclerViewAdapter<ProgramCursorAdapter.ViewHolder> {

    private final Context         context;
    private final SharedPreferences sharedPref;

    /**
     * Turns each level value into a bar centred at index + 0.5. With values {3, 5}, bars sit at x
     * 0.5 and 1.5 with heights 3 and 5. The set is coloured from a theme attribute and plotted
     * against the left axis, whose 0 to 16.25 range is set at bind time.
     */
    private BarDataSet generateBarData(Context context, int[] aDatensatz) {
        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int index = 0; index < aDatensatz.length; index++) {
            entries.add(new BarEntry(index + 0.5f, aDatensatz[index]));
        }

        BarDataSet set = new BarDataSet(entries, "Level");

        set.setColor(Utils.getAttributeColor(context, R.attr.chart_BarColor_Level));
        set.setDrawValues(false);            // Textwerte über Säulen ein-/ausschalten
        set.setHighlightEnabled(false);      // Popup bei click auf Datensatz ein-/ausschalten
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        return set;
    }

    /**
     * Builds the incline series at the same x positions as the bars, so line point i lines up with
     * bar i. It is drawn as a cubic curve with no value labels and is bound to the right axis.
     */
    private LineDataSet generateLineData(Context context, int[] aDatensatz) {
        ArrayList<Entry> entries = new ArrayList<>();

        for (int index = 0; index < aDatensatz.length; index++) {
            entries.add(new Entry(index + 0.5f, aDatensatz[index]));
        }

        LineDataSet set = new LineDataSet(entries, "Incline");

        set.setColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
        set.setLineWidth(1.5f);
        // Circles are switched off, so the circle colour and radius below only take effect if
        // drawing circles is switched back on.
        set.setDrawCircles(false);
        set.setCircleColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
        set.setCircleRadius(1.0f);
        set.setDrawCircleHole(false);
        set.setFillColor(Utils.getAttributeColor(context, R.attr.chart_LineColor_Heartrate));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(false);                // Textwerte über Säulen ein-/ausschalten
        set.setHighlightEnabled(false);          // Popup bei click auf Datensatz ein-/ausschalten
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return set;
    }

    /**
     * Looks up the row views once and applies the chart settings that are the same for every
     * program. Per-program data and axis ranges are left to onBindViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView mName;
        public AppCompatTextView mNotice;
        public AppCompatTextView mDauerValue;
        public AppCompatTextView mDauerUnit;
        public CombinedChart     mChart;
        public AppCompatImageView mImage;
        public AppCompatTextView mExtText;

        public ViewHolder(View v) {
            super(v);
            mName = (AppCompatTextView) v.findViewById(R.id.txtProgramListitem_Name);
            mNotice = (AppCompatTextView) v.findViewById(R.id.txtProgramListitem_notice);
            mDauerValue = (AppCompatTextView) v.findViewById(R.id.txtProgramListitem_Dauer_Value);
            mDauerUnit = (AppCompatTextView) v.findViewById(R.id.txtProgramListitem_Dauer_Unit);
            mChart = (CombinedChart) v.findViewById(R.id.chartProgramListitem_Chart);
            mImage = (AppCompatImageView) v.findViewById(R.id.chartProgramListitem_Image);
            mExtText = (AppCompatTextView) v.findViewById(R.id.chartProgramListitem_Ext_Text);

            // Anfangswerte für ein sauberes Recycling
            mExtText.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            mChart.setVisibility(View.GONE);

            mChart.getDescription().setEnabled(false);    // Titel für das Diagramm
            mChart.setBackgroundColor(Utils.getAttributeColor(v.getContext(), R.attr.cardBackground));    // Hintergrund
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            // Zero offsets let the plot fill the whole chart view. Labels, legend and description
            // are all hidden, so nothing needs space around the plot.
            mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
            mChart.setTouchEnabled(false);        // berührungen ein-/ausgeschaltet
            mChart.getLegend().setEnabled(false);

            // Rechte Y-Achse
            YAxis axis = mChart.getAxisRight();
            axis.resetAxisMinimum();                                        // Ursprünglichen Wert setzen
            axis.resetAxisMaximum();
            // The right axis is not drawn, but bind still gives it a range of 0 to 16.25, so a
            // line bound to it is scaled on that range.
            axis.setEnabled(false);
            axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);        // Position der Y-Achse
            axis.setDrawLabels(false);                                    // Labels anzeigen lassen
            axis.setDrawGridLines(false);                                // Farblich unterlegte Gitterlinien
            axis.setGranularityEnabled(false);                                // Steuerung Wertausgabe
            axis.setDrawZeroLine(false);                // Nullinieanzeigen lassen

            // Linke Y-Achse
            axis = mChart.getAxisLeft();
            axis.resetAxisMinimum();                                        // Ursprünglichen Wert setzen
            axis.resetAxisMaximum();
            axis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);        // Position der Y-Achse
            axis.setDrawLabels(false);                                    // Labels anzeigen lassen

            // Only the left axis draws grid lines and a zero line, so the visible grid follows the
            // level scale.
            axis.setDrawGridLines(true);                                // Farblich unterlegte Gitterlinien
            axis.setGridColor(Utils.getAttributeColor(v.getContext(), R.attr.chart_GridColor));                // Gitterlinienfarbe
            axis.setGranularityEnabled(false);                                // Steuerung Wertausgabe
            axis.setDrawZeroLine(true);                // Nullinieanzeigen lassen
            axis.setEnabled(true);

            // X-Achse
            XAxis xaxis = mChart.getXAxis();
            xaxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);                // Position der X-Achse
            xaxis.setDrawAxisLine(false);                        // Separate Achsenlinien  ein-/ausbleden
            xaxis.setDrawLabels(false);                    // Labels anzeigen lassen
            xaxis.setEnabled(false);
            // Half a unit of padding on each side suits points placed at index + 0.5. At bind time
            // the minimum is pinned to 0 and the maximum is left to follow the data.
            xaxis.setSpaceMin(0.5f);                                        // Abstand in x-Richtung
            xaxis.setSpaceMax(0.5f);
            xaxis.resetAxisMaximum();                                    // Ursprünglichen Wert setzen
            xaxis.resetAxisMaximum();
        }
   }

    /**
     * The cursor must not be null, because its count is read here for the log before anything else
     * uses it.
     */
    public ProgramCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        MyLog.info(" Count: " + cursor.getCount());
        // Einstellungen lesen
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it to the
        // parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_program, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {

        // Reads the row the cursor currently points at. All later choices, including text, type
        // and chart data, come from this one item.
        ProgramListItem programmItem = ProgramListItem.fromCursor(cursor);

        // Each entry in this list is a typed array. The entry at the program id's index holds the
        // name at slot 0 and the note at slot 1.
        final List<TypedArray> taListe = Utils.getMultiTypedArray(viewHolder.itemView.getContext(), "programm");
        try {
            // Any exception here, for example an id past the end of the list, sends the bind to
            // the fallback that uses the name and notice stored in the row.
            TypedArray ta = taListe.get(programmItem.getProgramId());

            // Stringtabelle holen
            viewHolder.mName.setText(ta.getString(0));
            viewHolder.mNotice.setText(ta.getString(1));
        } catch (Exception e) {
            // ohne ResourceID
            viewHolder.mName.setText(programmItem.getName());
            viewHolder.mNotice.setText(programmItem.getNotice());
        }
        // Every typed array is recycled after use on both the lookup path and the fallback path,
        // because this loop runs after the try/catch.
        for (TypedArray t : taListe) t.recycle();

        // The duration views are hidden for every program type, and none of the cases below shows
        // them again.
        viewHolder.mDauerValue.setVisibility(View.GONE);        // Nichts anzeigen
        viewHolder.mDauerUnit.setVisibility(View.GONE);        // Nichts anzeigen

        // Each case sets the visibility of all three slots, because a reused holder may still show
        // the slot its previous program used.
        switch (programmItem.getTyp()) {

            // The Manuel_Ohne_Widerstand, Speed, SPM, RPM, Watt and Heartrate types show only an
            // icon. The hidden chart keeps whatever data it held before.
            case Manuel_Ohne_Widerstand:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_color_target);
                break;
            case Speed:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_color_speedometer);
                break;
            case SPM:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_color_two_row_clock);
                break;
            case RPM:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_color_rpm);
                break;
            case Watt:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_color_power);
                break;
            case Heartrate:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mImage.setImageResource(R.drawable.icon_red_heart);
                break;
            // ---------------------------------------------------------------------------
            case Standard_eHealth: {

                // A fresh CombinedData is built on each bind, so a reused chart never keeps bars
                // from its previous program.
                CombinedData data = new CombinedData();
                viewHolder.mImage.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.VISIBLE);

                // Granularity 1 keeps x steps at whole units. The minimum is fixed at 0, and
                // resetting the maximum drops any maximum left over from an earlier bind so it
                // follows the new data.
                viewHolder.mChart.getXAxis().setGranularity(1f);
                viewHolder.mChart.getXAxis().setAxisMinimum(0.0f);
                viewHolder.mChart.getXAxis().resetAxisMaximum();

                BarDataSet set = generateBarData(viewHolder.mChart.getContext(), programmItem.getProgramDataLevel());
                BarData barData = new BarData();
                barData.addDataSet(set);
                // With bar centres one unit apart, a width of 0.9 leaves a gap of 0.1 between
                // neighbouring bars.
                barData.setBarWidth(0.9f);                                        // gewingt zum gesamten Diagramm

                viewHolder.mChart.getAxisLeft().setAxisMinimum(0.0f);
                // A fixed range of 0 to 16.25 keeps bar heights comparable from row to row,
                // instead of letting each chart scale to its own largest value.
                viewHolder.mChart.getAxisLeft().setAxisMaximum(16.25f);
                data.setData(barData);

                // Linie wird erzeugt, aber nicht ins Diagramm übernommen
                LineDataSet set2 = generateLineData(viewHolder.mChart.getContext(), programmItem.getProgramDataIncline());
                LineData lineData = new LineData();
                lineData.addDataSet(set2);

                // The right axis gets the same 0 to 16.25 range as the left axis, so an incline
                // value and a level value of equal size reach the same height.
                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(0);                            // Y-Achse Rechts
                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(16.25f);        // Y-Achse Rechts

                // setData followed by notifyDataSetChanged recomputes the axis ranges from the new
                // data and the settings above. invalidate then redraws the reused chart.
                viewHolder.mChart.setData(data);
                viewHolder.mChart.notifyDataSetChanged();
                viewHolder.mChart.invalidate();

                break;
            }
            // ---------------------------------------------------------------------------
            case Laufband_eHealth: {

                // This case draws the same level bars as Standard_eHealth, with the incline line
                // added on top.
                CombinedData data = new CombinedData();
                viewHolder.mImage.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.VISIBLE);

                BarDataSet set = generateBarData(viewHolder.mChart.getContext(), programmItem.getProgramDataLevel());
                BarData barData = new BarData();
                barData.addDataSet(set);
                barData.setBarWidth(0.9f);                                // gewingt zum gesamten Diagramm

                viewHolder.mChart.getAxisLeft().setAxisMinimum(0.0f);
                viewHolder.mChart.getAxisLeft().setAxisMaximum(16.25f);


                data.setData(barData);

                LineDataSet set2 = generateLineData(viewHolder.mChart.getContext(), programmItem.getProgramDataIncline());
                LineData lineData = new LineData();
                lineData.addDataSet(set2);
                // This is the only case that passes line data to the CombinedData, so the incline
                // curve is drawn over the bars against the right axis.
                data.setData(lineData);

                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(0);                            // Y-Achse Rechts
                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(16.25f);        // Y-Achse Rechts

                viewHolder.mChart.getXAxis().setGranularity(1f);
                viewHolder.mChart.getXAxis().setAxisMinimum(0.0f);
                viewHolder.mChart.getXAxis().resetAxisMaximum();

                viewHolder.mChart.setData(data);
                viewHolder.mChart.notifyDataSetChanged();
                viewHolder.mChart.invalidate();

                break;
            }
            // Any type not named above gets the same bars-only chart as Standard_eHealth. The axis
            // settings come in a different order but all before setData, so the result is the
            // same.
            default: {

                CombinedData data = new CombinedData();
                viewHolder.mImage.setVisibility(View.GONE);            // Anfangswert für ein sauberes Recycling
                viewHolder.mExtText.setVisibility(View.GONE);        // Anfangswert für ein sauberes Recycling
                viewHolder.mChart.setVisibility(View.VISIBLE);

                BarDataSet set = generateBarData(viewHolder.mChart.getContext(), programmItem.getProgramDataLevel());
                BarData barData = new BarData();
                barData.addDataSet(set);
                barData.setBarWidth(0.9f);                                // gewingt zum gesamten Diagramm

                data.setData(barData);

                // Linie wird erzeugt, aber nicht ins Diagramm übernommen
                LineDataSet set2 = generateLineData(viewHolder.mChart.getContext(), programmItem.getProgramDataIncline());
                LineData lineData = new LineData();
                lineData.addDataSet(set2);

                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(0);                            // Y-Achse Rechts
                viewHolder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(16.25f);        // Y-Achse Rechts

                viewHolder.mChart.getXAxis().setGranularity(1f);
                viewHolder.mChart.getXAxis().setAxisMinimum(0.0f);
                viewHolder.mChart.getXAxis().resetAxisMaximum();

                viewHolder.mChart.getAxisLeft().setAxisMinimum(0.0f);
                viewHolder.mChart.getAxisLeft().setAxisMaximum(16.25f);

                viewHolder.mChart.setData(data);
                viewHolder.mChart.notifyDataSetChanged();
                viewHolder.mChart.invalidate();

                break;
            }
        }
    }
}
