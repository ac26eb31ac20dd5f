/*
 * Represents one list row for a training program, holding its id, type, incline and level flags,
 * segment list and favorite state, and binds them into a reused view holder. Binding depends on
 * the program type. Fixed target types get an icon with preset texts, and Own_Ext_Program gets an
 * icon with its stored texts. Every other type draws a small chart with segment levels as bars
 * and, when incline is on, segment inclines as a stepped line. The favorite toggle sends the row's
 * adapter position back through the adapter's callback. The holder finds the row's views and sets
 * up the chart's static look once, when it is created.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.R;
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

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flipview.FlipView;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ProgramStdItem extends AbstractItem<ProgramStdItem.ProgramStdItemViewHolder> {

    /**
     * Numeric program id, used for sorting, favorite storage and the per-id title resource lookup.
     */
    private long programID;
    private String title;
    /**
     * ProgramStdFragment never sets this, so getNotice gives "" for its items.
     */
    private String notice;
    private ProgramTyp typ;
    private boolean hasIncline;
    private boolean hasLevel;
    /**
     * Segments for the chart: one bar, and one line point, per element, in list order.
     */
    private ArrayList<ProgramExtProgramItem> programExtProgramItems;
    private boolean favorite;

    IHeader header;


    public ProgramStdItem(String id, String title, long programID) {
        super(id);

        this.title = title;
        this.programID = programID;
    }

    /**
     * Returns true only when both the AbstractItem id string and the favorite flag match; every
     * other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProgramStdItem))
            return false;
        return ((id.equals(((ProgramStdItem) obj).id)) && (favorite == (((ProgramStdItem) obj).favorite)));
    }

    @Override
    public ProgramStdItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // The cast requires a ProgramFavoriteAdapter; the holder keeps it so the favorite click
        // can reach its callback.
        return new ProgramStdItemViewHolder(view, (ProgramFavoriteAdapter)adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgramStdItemViewHolder holder, int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // Holders are reused, so every branch sets the visibility of the image, extra text and
        // chart itself; the duration views are always hidden for these rows.
        holder.mDurationValue.setVisibility(View.GONE);
        holder.mDurationUnit.setVisibility(View.GONE);

        // Types without a case here, Std_Program among them, fall to the chart branch.
        switch (this.getTyp()) {
            case Manuell:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_color_target);
                holder.mTitle.setText(context.getString(R.string.universaltext_ziel));
                holder.mNotice.setText(context.getString(R.string.universaltext_ziel_zeit_distance_calorie));
                break;

            case Speed:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_color_speedometer);
                holder.mTitle.setText(R.string.universaltext_geschwindigkeit);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_kmh);
                break;

            case SPM:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_color_two_row_clock);
                holder.mTitle.setText(R.string.universaltext_schlaege_pro_minute);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_spm);
                break;
            case RPM:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_color_rpm);
                holder.mTitle.setText(R.string.target_activity_rpm_rpm);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_rpm);
                break;
            case Watt:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_color_power);
                holder.mTitle.setText(R.string.universaltext_watt);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_watt);
                break;
            case Heartrate:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_red_heart);
                holder.mTitle.setText(R.string.universaltext_herzfrequenz);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_hrc);
                break;

            case Own_Ext_Program:
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);

                holder.mImage.setImageResource(R.drawable.icon_black_signal_err);
                holder.mTitle.setText(this.getTitle());
                holder.mNotice.setText(this.getNotice());
                break;

            default:

                CombinedData chartData = new CombinedData();

                holder.mImage.setVisibility(View.GONE);
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.VISIBLE);

                if (this.getTyp() == ProgramTyp.Std_Program) {

                    // Looks up a string resource named "program_std_name_id_" plus the program id,
                    // for example program_std_name_id_5. A result of 0 means there is no such
                    // resource, so the database title is shown instead.
                    int id = Utils.getStringResourceID(context, "program_std_name_id_" + this.getProgramID());

                    if (id == 0) {
                        holder.mTitle.setText(this.getTitle());
                    } else {
                        holder.mTitle.setText(id);
                    }

                    holder.mNotice.setText(R.string.universaltext_festes_programm);

                } else {
                    holder.mTitle.setText(this.getTitle());
                    holder.mNotice.setText(this.getNotice());
                }

                // Creating chart feed
                BarDataSet set = generateBarData(holder.mChart.getContext(), this.getProgramExtItems());

                BarData d = new BarData();
                d.addDataSet(set);
                // Bars sit at x = 0.5, 1.5 and so on, so a width of 0.9 leaves a gap of 0.1
                // between neighbours.
                d.setBarWidth(0.9f);

                chartData.setData(d);

                // Level bars use a fixed 0 to 16.25 range on the left axis instead of scaling to
                // the data, so every row shares one scale.
                float level_max = 16.25f;
                float level_min = 0.0f;

                holder.mChart.getAxisLeft().setAxisMinimum(level_min);
                holder.mChart.getAxisLeft().setAxisMaximum(level_max);

                // Incline is added as a line data type on the combined chart and plotted against
                // the right axis, with the same fixed 0 to 16.25 range.
                if (this.isHasIncline()) {

                    float incline_max = 16.25f;
                    float incline_min = 0.0f;

                    LineDataSet lineset = generateLineData(holder.mChart.getContext(), this.getProgramExtItems());

                    LineData ld = new LineData();
                    ld.addDataSet(lineset);

                    chartData.setData(ld);
                    holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(incline_min);
                    holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(incline_max);
                }

                // X starts at 0 in unit steps, and the maximum follows the data plus the 0.5 space
                // set in the holder. For example, four segments end at bar 3.5, so the axis
                // reaches 4.0.
                holder.mChart.getXAxis().setGranularity(1.0f);
                holder.mChart.getXAxis().setAxisMinimum(0.0f);
                holder.mChart.getXAxis().resetAxisMaximum();

                // notifyDataSetChanged recomputes the ranges for the new data, and invalidate
                // redraws, because a reused holder may still show another row's chart.
                holder.mChart.setData(chartData);
                holder.mChart.notifyDataSetChanged();
                holder.mChart.invalidate();

                break;
        }

        // Sets the icon to this item's favorite state on every bind, because a reused holder may
        // still show another row's state.
        holder.mFavorite.flip(this.favorite);
        // The callback receives the holder's current adapter position at click time. The fragment
        // uses it to index its current items.
        holder.mFavorite.setOnClickListener(view -> {
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION) {
                holder.adapter.programItemCallback.onFavoriteClickChange(currentPosition);
            }
        });

        // The title's enabled state follows isEnabled from AbstractItem.
        holder.mTitle.setEnabled(this.isEnabled());
    }

    /**
     * Turns each segment's basis level into a bar at x = index + 0.5; for example, three segments
     * give bars at 0.5, 1.5 and 2.5. Value labels and highlighting are off, and the set uses the
     * left axis.
     */
    private BarDataSet generateBarData(Context context, ArrayList<ProgramExtProgramItem> items) {

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

        float x_val = 0;
        for (ProgramExtProgramItem item : items) {
            entries.add(new BarEntry(0.5f + x_val, item.getBasisLevel()));
            x_val++;
        }
        BarDataSet set = new BarDataSet(entries, "Level");
        set.setColor(context.getResources().getColor(R.color.color_Level_dark));
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        return set;

    }

    /**
     * Uses the same x positions as the bars, with each segment's basis incline. STEPPED mode draws
     * flat runs between points, so the line follows segment boundaries instead of joining them
     * with slopes.
     */
    private LineDataSet generateLineData(Context context, ArrayList<ProgramExtProgramItem> items) {

        ArrayList<Entry> entries = new ArrayList<Entry>();

        float x_val = 0;

        for (ProgramExtProgramItem item : items) {
            entries.add(new Entry(0.5f + x_val, item.getBasisIncline()));
            x_val++;
        }
        LineDataSet set = new LineDataSet(entries, "Incline");
        set.setColor(context.getResources().getColor(R.color.color_Incline));
        set.setLineWidth(1.5f);
        set.setDrawCircles(false);
        set.setCircleColor(context.getResources().getColor(R.color.color_Incline));
        set.setCircleRadius(1f);
        set.setDrawCircleHole(false);
        set.setFillColor(context.getResources().getColor(R.color.color_Incline));
        set.setMode(LineDataSet.Mode.STEPPED);
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return set;
    }

    public long getProgramID() {
        return programID;
    }

    public void setProgramID(long programID) {
        this.programID = programID;
    }

    /**
     * Replaces a null title with "" and keeps it, so setText in bindViewHolder never receives
     * null.
     */
    public String getTitle() {
        if (title == null)
            title = "";
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses the same null-to-empty replacement as getTitle.
     */
    public String getNotice() {
        if (notice == null)
            notice = "";
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public ProgramTyp getTyp() {
        return typ;
    }

    public void setTyp(ProgramTyp typ) {
        this.typ = typ;
    }

    public boolean isHasIncline() {
        return hasIncline;
    }

    public void setHasIncline(boolean hasIncline) {
        this.hasIncline = hasIncline;
    }

    public boolean isHasLevel() {
        return hasLevel;
    }

    public void setHasLevel(boolean hasLevel) {
        this.hasLevel = hasLevel;
    }

    public ArrayList<ProgramExtProgramItem> getProgramExtItems() {
        return programExtProgramItems;
    }

    public void setProgramExtItems(ArrayList<ProgramExtProgramItem> programExtProgramItems) {
        this.programExtProgramItems = programExtProgramItems;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.listitem_programstd_item;
    }



    /**
     * Inner class that keeps the adapter so the favorite click can reach programItemCallback.
     */
    public class ProgramStdItemViewHolder extends FlexibleViewHolder {

        ProgramFavoriteAdapter adapter;

        AppCompatTextView mTitle;
        AppCompatTextView mNotice;

        AppCompatTextView mDurationValue;
        AppCompatTextView mDurationUnit;

        CombinedChart mChart;

        AppCompatImageView mImage;
        AppCompatTextView mExtText;

        FlipView mFavorite;

        public ProgramStdItemViewHolder(View view, ProgramFavoriteAdapter adapter) {
            super(view, adapter);

            this.adapter = adapter;

            mTitle = view.findViewById(R.id.listitem_title);
            mNotice = view.findViewById(R.id.listitem_notice);

            mDurationValue = view.findViewById(R.id.listitem_duration_value);
            mDurationUnit = view.findViewById(R.id.listitem_duration_unit);

            mChart = view.findViewById(R.id.listitem_chart);

            mImage = view.findViewById(R.id.listitem_image);
            mExtText = view.findViewById(R.id.listitem_ext_text);

            mFavorite = view.findViewById(R.id.listitem_image_favorite);

            // Every optional view starts hidden, and bindViewHolder shows what its branch needs.
            mExtText.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            mChart.setVisibility(View.GONE);

            mChart.getDescription().setEnabled(false);
            mChart.setBackgroundColor(view.getContext().getResources().getColor(R.color.cardBackground));
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            // Zero offsets, no touch, no legend and no description make the chart a static preview
            // that fills its view.
            mChart.setViewPortOffsets(0, 0, 0, 0);
            mChart.setTouchEnabled(false);

            mChart.getLegend().setEnabled(false);

            // The right axis is disabled, so it draws nothing; bindViewHolder only sets its range
            // for the incline line.
            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.setEnabled(false);
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);

            // The left axis draws grid lines and a zero line but no labels.
            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.resetAxisMinimum();
            leftAxis.resetAxisMaximum();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridColor(view.getContext().getResources().getColor(R.color.chart_GridColor));
            leftAxis.setGranularityEnabled(false);
            leftAxis.setDrawZeroLine(true);
            leftAxis.setEnabled(true);

            // The x axis is hidden; the 0.5 spacing on each side frames bars centred at half-unit
            // positions.
            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(false);
            xAxis.setSpaceMin(0.5f);
            xAxis.setSpaceMax(0.5f);
            xAxis.resetAxisMaximum();
            xAxis.resetAxisMaximum();
        }
    }
}
