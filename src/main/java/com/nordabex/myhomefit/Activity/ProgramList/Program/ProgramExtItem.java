/*
 * Renders one training program as a row in a FlexibleAdapter list. The item holds the program's
 * id, type, folder, favorite flag, segment list and capability flags, and bindViewHolder turns
 * them into a title, a notice, a duration estimate with a stopwatch icon, or a bar and line
 * profile chart. The view holder looks up the row's views and configures the chart's axes once.
 * Each bind then sets the axis ranges and data, using generateBarData and generateLineData to map
 * segments onto the x axis. Favorite clicks go to the ProgramFavoriteAdapter's callback with the
 * row's current position. setTyp must be called before the first bind, because switching on a null
 * enum throws a NullPointerException.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Program;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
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

public class ProgramExtItem  extends AbstractItem<ProgramExtItem.ProgramExtItemViewHolder> {
    IHeader header;

    /**
     * Optional machine description, fixed at construction. When it is null, distance segments are
     * converted to time with the default factor.
     */
    private final Hometrainer hometrainer;

    private int programID;
    private ProgramTyp typ;
    /**
     * Controls the row's side margins in bindViewHolder. Any value other than -1 adds margins,
     * including the default 0 the constructor leaves in place.
     */
    private long folderId;
    private boolean fixedDatabase;

    private String title;
    private String notice;
    /**
     * Segments of the program. Each one supplies a range type and value for the duration estimate,
     * and a basis level and incline for the chart. The getter returns this list itself.
     */
    private ArrayList<ProgramExtProgramItem> programExtProgramItems;
    private boolean favorite;

    /**
     * Capability flags set from outside. Of these, bindViewHolder reads only hasIncline, which
     * decides whether the incline curve is drawn.
     */
    private boolean hasLevel;
    private boolean hasStroke;
    private boolean hasIncline;
    private boolean hasRPM;
    private boolean hasWatt;
    private boolean hasSPM;
    private boolean hasSpeed;
    private boolean hasHRC;

    /**
     * Sets only id, fixedDatabase, title, programID and hometrainer. typ, notice and the segment
     * list stay null, folderId stays 0 and favorite stays false until their setters are called.
     */
    public ProgramExtItem(String id, boolean fixedDatabase,  String title, int programID, Hometrainer hometrainer) {
        super(id);

        this.fixedDatabase = fixedDatabase;
        this.title = title;
        this.programID = programID;
        this.hometrainer = hometrainer;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality needs the same id and the same favorite flag. Toggling the favorite therefore
        // makes the item differ from an earlier copy with the same id.
        if (!(obj instanceof ProgramExtItem)) return false;
        return ((id.equals(((ProgramExtItem) obj).id)) && (favorite == ((ProgramExtItem) obj).favorite));
    }

    @Override
    public ProgramExtItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // Clicks on the favorite reach the adapter's programItemCallback through this cast. Any
        // other adapter type throws ClassCastException here.
        return new ProgramExtItemViewHolder(view, (ProgramFavoriteAdapter) adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgramExtItemViewHolder holder, final int position, List<Object> payloads) {
        Context context = holder.itemView.getContext();

        // Duration views start hidden so that only the Ext_Program and Own_Ext_Program branch
        // shows them. Every other type leaves them gone.
        holder.mDurationValue.setVisibility(View.GONE);
        holder.mDurationUnit.setVisibility(View.GONE);

        // The cast requires the row's parent to supply margin-capable layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // Example: folderId 0, the default, gets the 3sdp margin on the left and right; folderId
        // -1 gets zero margins.
        if (getFolderId() !=  -1L) layoutParams.setMargins((int)context.getResources().getDimension(R.dimen._3sdp),0,(int)context.getResources().getDimension(R.dimen._3sdp),0);
        else                                      layoutParams.setMargins(0,0,0,0);


        // Each case sets its own title, notice and icon or chart. Types not listed fall to the
        // default branch, which draws the fixed-program chart.
        switch (getTyp()) {
            case Ext_Program:
            case Own_Ext_Program:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                if (getTyp() == ProgramTyp.Ext_Program) {
                    // Looks up a string resource by a built name, for example programID 7 gives
                    // "program_ext_name_id_7". A result of 0 is treated as no resource, and the
                    // stored title is used instead.
                    int titleID = Utils.getStringResourceID(context, "program_ext_name_id_" + getProgramID());
                    if (titleID == 0) {
                        holder.mTitle.setText(getTitle());
                    }
                    else {
                        holder.mTitle.setText(titleID);
                    }

                    // Same lookup for the notice. When no resource matches, the stored notice is
                    // shown, or "" if none was set.
                    int noticeID = Utils.getStringResourceID(context, "program_ext_notice_id_" + getProgramID());
                    if (noticeID == 0) {
                        holder.mNotice.setText(getNotice());
                    }
                    else {
                        holder.mNotice.setText(noticeID);
                    }
                }
                else {
                    // Own programs always show their stored title and notice and never use
                    // resource lookups.
                    holder.mTitle.setText(getTitle());
                    holder.mNotice.setText(getNotice());
                }

                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                // The duration value and unit become visible only here. The undefined-range case
                // below hides the unit again.
                holder.mDurationValue.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mDurationUnit.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar

                boolean useBarchart;
                // When the helper reports only undefined range types, no time can be estimated.
                // The row shows the "variable" text and a chart instead of a stopwatch.
                if (ProgramExtHelper.isBereichTyp_OnlyUndefiniert(getProgramExtItems())) {
                    holder.mDurationValue.setText(context.getString(R.string.universaltext_variabel));
                    holder.mDurationUnit.setVisibility(View.GONE);
                    useBarchart = true;
                }
                else {
                    useBarchart = false;

                    boolean isDistance = false;
                    boolean isStrokes = false;

                    // Divisor that turns a distance value into estimated seconds: 5.6 by default,
                    // 2.8 for a treadmill and 16.8 for a rower. For example, 1000 on a rower gives
                    // 1000 / 16.8 = 59.5, truncated to 59.
                    float distanceFaktor = 5.6f;
                    if (hometrainer != null) {
                        if (hometrainer.isLaufband())     distanceFaktor = 2.8f;
                        else if (hometrainer.isRower())   distanceFaktor = 16.8f;
                    }

                    // Berechnet die ZEIT-Sekunden
                    int durationWertSekunden = 0;
                    // Each segment's contribution is cast to int on its own, so fractions are
                    // dropped per segment, not per total. Range types other than Time, Distance
                    // and Stroke add nothing.
                    for (ProgramExtProgramItem item : getProgramExtItems()) {
                        float bereichWert = item.getBereichWert();
                        switch (item.getBereichTyp()) {
                            case Time:
                                durationWertSekunden += (int) bereichWert;
                                break;

                            case Distance:
                                durationWertSekunden += (int) (bereichWert / distanceFaktor);
                                isDistance = true;
                                break;

                            case Stroke:
                                // Strokes are converted at 25 per minute: 500 strokes give 500 /
                                // 25 * 60 = 1200 seconds.
                                durationWertSekunden += (int) (bereichWert / 25 * 60);
                                isStrokes = true;
                                break;
                        }
                    }


                    // A total from time segments alone is shown as it is. If any distance or
                    // stroke segment took part, the approximation sign is put in front of the
                    // formatted time.
                    if ((!isDistance) && (!isStrokes)) {
                        holder.mDurationValue.setText(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(durationWertSekunden));
                    }
                    else {
                        String value = "";
                        if ((isDistance) || (isStrokes)) value = context.getString(R.string.universaltext_ungefaehrzeichen);
                        value += new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(durationWertSekunden);
                        holder.mDurationValue.setText(value);
                    }

                    // The colour band comes from the total: up to 1800 s is green, up to 3600 s is
                    // blue, anything longer is red. The variant depends on the flags: plain,
                    // distance, row, or row plus distance. Example: 2400 s with distance segments
                    // only gives the blue distance icon.
                    if (durationWertSekunden <= 1800) {  // Sekunden
                        if ((!isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_green);
                        else if ((isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_green_distance);
                        else if ((!isDistance) && (isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_green_row);
                        else holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_green_row_distance);
                    }
                    else if (durationWertSekunden <= 3600) {
                        if ((!isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_blue);
                        else if ((isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_blue_distance);
                        else if ((!isDistance) && (isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_blue_row);
                        else holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_blue_row_distance);
                    }
                    else {
                        if ((!isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_red);
                        else if ((isDistance) && (!isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_red_distance);
                        else if ((!isDistance) && (isStrokes)) holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_red_row);
                        else holder.mImage.setImageResource(R.drawable.icon_color_stopwatch_red_row_distance);
                    }
                }

                // Reached only for all-undefined programs. The stopwatch icon is swapped for the
                // extra text and the level chart.
                if (useBarchart) {


                    CombinedData combinedData = new CombinedData();

                    holder.mImage.setVisibility(View.GONE);     // nimm das Symbol und zeig stattdessen den Chart
                    holder.mExtText.setVisibility(View.VISIBLE);
                    holder.mChart.setVisibility(View.VISIBLE);

                    // ----- Balken das Programm selbst ------------------------------------------------------------------------------------
                    BarDataSet barcharts = generateBarData(holder.mChart.getContext(), getProgramExtItems());
                    BarData barDataData = new BarData();
                    barDataData.addDataSet(barcharts);
                    // A bar width of 0.9 against the unit spacing of the entries leaves a small
                    // gap between neighbouring segments.
                    barDataData.setBarWidth(0.9f);
                    combinedData.setData(barDataData);

                    // set the limit for this Chart
                    holder.mChart.getAxisLeft().setAxisMinimum(0f);
                    // The left axis is fixed at 0 to 16.25 instead of scaling to the data, so bars
                    // are drawn to the same scale on every row.
                    holder.mChart.getAxisLeft().setAxisMaximum(16.25f);

                    // ----- Incline ----------------------------------------------------------------------------------
                    if (isHasIncline()) {
                        LineDataSet inclinescharts = generateLineData(holder.mChart.getContext(), getProgramExtItems());
                        LineData lineData = new LineData();
                        lineData.addDataSet(inclinescharts);
                        // CombinedData keeps bar and line data side by side, so the incline curve
                        // is drawn over the level bars.
                        combinedData.setData(lineData);

                        // set the limit for this Chart
                        holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(0f);
                        // The right axis uses the same 0 to 16.25 range, so the incline shares the
                        // level scale. The view holder disables that axis, so it draws no labels.
                        holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(16.25f);
                    }

                    holder.mChart.getXAxis().setGranularity(1f);
                    holder.mChart.getXAxis().setAxisMinimum(0f);
                    // The maximum is reset to automatic so the chart width follows the number of
                    // segments.
                    holder.mChart.getXAxis().resetAxisMaximum();

                    // set data
                    holder.mChart.setData(combinedData);
                    // notifyDataSetChanged makes the chart recompute its ranges from the new data.
                    // invalidate then schedules the redraw.
                    holder.mChart.notifyDataSetChanged();
                    holder.mChart.invalidate();                                                          // refresh
               }
                break;

            // Goal-based rows have no segments or chart. They show a fixed target icon and fixed
            // texts.
            case Manuell:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_color_target);


                holder.mTitle.setText(context.getString(R.string.universaltext_ziel));
                holder.mNotice.setText(context.getString(R.string.universaltext_ziel_zeit_distance_calorie));
                break;

            // Speed, SPM, RPM, Watt and Heartrate rows each show a fixed icon and a fixed title
            // and notice taken from resources. The stored title is not used.
            case Speed:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_color_speedometer);

                holder.mTitle.setText(R.string.universaltext_geschwindigkeit);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_kmh);
                break;

            case SPM:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_color_two_row_clock);

                holder.mTitle.setText(R.string.universaltext_schlaege_pro_minute);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_spm);
                break;

            case RPM:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_color_rpm);

                holder.mTitle.setText(R.string.target_activity_rpm_rpm);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_rpm);
                break;

            case Watt:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_color_power);

                holder.mTitle.setText(R.string.universaltext_watt);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_watt);
                break;

            case Heartrate:
                holder.mImage.setVisibility(View.VISIBLE);  // mach alle sicher sichtbar
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.icon_red_heart);

                holder.mTitle.setText(R.string.universaltext_herzfrequenz);
                holder.mNotice.setText(R.string.universaltext_regelt_nach_hrc);
                break;

            // Any other type is drawn as a fixed program. It shows the stored title with the
            // fixed-program notice and the level chart only, with no icon, extra text or duration.
            default:
                // FIXED Programs...

                CombinedData combinedData = new CombinedData();

                holder.mTitle.setText(getTitle());
                holder.mNotice.setText(R.string.universaltext_festes_programm);

                holder.mImage.setVisibility(View.GONE);     // nimm das Symbol und zeig stattdessen den Chart
                holder.mExtText.setVisibility(View.GONE);
                holder.mChart.setVisibility(View.VISIBLE);     // mach alle sicher sichtbar

                // ----- BarData Level ------------------------------------------------------------------------------------
                BarDataSet barcharts = generateBarData(holder.mChart.getContext(), getProgramExtItems());
                BarData barDataData = new BarData();
                barDataData.addDataSet(barcharts);
                barDataData.setBarWidth(0.9f);

                combinedData.setData(barDataData);

                // set the limit for this Chart
                holder.mChart.getAxisLeft().setAxisMinimum(0f);
                // Same fixed level range as the undefined-range chart above, so both kinds of
                // chart line up visually.
                holder.mChart.getAxisLeft().setAxisMaximum(16.25f);

                // ----- Incline ----------------------------------------------------------------------------------
                if (isHasIncline()) {
                    LineDataSet inclinescharts = generateLineData(holder.mChart.getContext(), getProgramExtItems());
                    LineData lineData = new LineData();
                    lineData.addDataSet(inclinescharts);
                    combinedData.setData(lineData);

                    // set the limit for this Chart
                    holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMinimum(0f);
                    holder.mChart.getAxis(YAxis.AxisDependency.RIGHT).setAxisMaximum(16.25f);
                 }

                holder.mChart.getXAxis().setGranularity(1f);
                holder.mChart.getXAxis().setAxisMinimum(0f);
                holder.mChart.getXAxis().resetAxisMaximum();

                // set data
                holder.mChart.setData(combinedData);
                holder.mChart.notifyDataSetChanged();
                holder.mChart.invalidate(); // refresh
             }


        // The FlipView is set to the current favorite state on every bind, so a recycled row
        // cannot keep the previous item's state.
        holder.mFavorite.flip(favorite);
        // The current adapter position is read when the row is clicked, and the callback receives
        // that value.
        holder.mFavorite.setOnClickListener(v -> holder.adapter.programItemCallback.onFavoriteClickChange(holder.getFlexibleAdapterPosition()));


        // Requests a new layout so the margins changed above take effect.
        holder.itemView.requestLayout();

        // Greys the title out when the base item reports it as disabled.
        holder.mTitle.setEnabled(isEnabled());

  }


    /**
     * Creates one bar per segment in list order. The bar sits at x = index + 0.5 with the
     * segment's basis level as its height, so three segments land at 0.5, 1.5 and 2.5, centred
     * between whole-number x values. Values and highlighting are turned off, and the set is bound
     * to the left axis.
     */
    private BarDataSet generateBarData(Context context, ArrayList<ProgramExtProgramItem> useProgramDataItemList) {
        ArrayList<BarEntry> entries = new ArrayList<>();

        float xPosition= 0;
        for (ProgramExtProgramItem item : useProgramDataItemList) {
            entries.add(new BarEntry(xPosition + 0.5f, item.getBasisLevel()));
            xPosition ++;
        }

        BarDataSet set = new BarDataSet(entries, "Level");                               // draw Balken-SingleChart
        set.setColor(context.getResources().getColor(R.color.chart_BarColor_Level));
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        return set;
    }

    /**
     * Creates the incline curve on the same x positions as the bars, one point per segment from
     * its basis incline. The curve is bound to the right axis and drawn as a smooth cubic Bezier
     * without circles or values.
     */
    private LineDataSet generateLineData(Context context, ArrayList<ProgramExtProgramItem> useProgramDataItemList) {
        ArrayList<Entry> lineentries = new ArrayList<>();
        float xPosition= 0;
        for (ProgramExtProgramItem item : useProgramDataItemList) {
            lineentries.add(new Entry(xPosition + 0.5f, item.getBasisIncline()));
            xPosition ++;
        }

        LineDataSet set = new LineDataSet(lineentries, "Incline");                               // draw Linien-SingleLine/kurven
        set.setColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));
        set.setLineWidth(1.5f);
        set.setDrawCircles(false);
        set.setCircleColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));
        set.setCircleRadius(1);
        set.setDrawCircleHole(false);
        set.setFillColor(context.getResources().getColor(R.color.chart_linecolor_heartrate_normal));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        return set;
    }

    // ------------------------------------------------------------------------------------------
    public int getProgramID() { return programID; }
    public void setProgramID(int programID) { this.programID = programID; }

    /**
     * A null title is replaced by "" and stored, so this getter never returns null.
     */
    public String getTitle() {
        if (title == null) title = "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Like getTitle, a null notice is replaced by "" and stored, so callers never get null.
     */
    public String getNotice() {
        if (notice == null) notice = "";
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public ProgramTyp getTyp() { return typ; }
    public void setTyp(ProgramTyp typ) { this.typ = typ; }


    public boolean isHasIncline() { return hasIncline; }
    public void setHasIncline(boolean hasIncline) { this.hasIncline = hasIncline; }

    public boolean isHasLevel() { return hasLevel; }
    public void setHasLevel(boolean hasLevel) { this.hasLevel = hasLevel; }

    public boolean isHasStroke() { return hasStroke; }
    public void setHasStroke(boolean hasStroke) { this.hasStroke = hasStroke; }

    public boolean isHasRPM() { return hasRPM; }
    public void setHasRPM(boolean hasRPM) { this.hasRPM = hasRPM; }

    public boolean isHasWatt() { return hasWatt; }
    public void setHasWatt(boolean hasWatt) { this.hasWatt = hasWatt; }

    public boolean isHasSPM() { return hasSPM; }
    public void setHasSPM(boolean hasSPM) { this.hasSPM = hasSPM; }

    public boolean isHasSpeed() { return hasSpeed; }
    public void setHasSpeed(boolean hasSpeed) { this.hasSpeed = hasSpeed; }

    public boolean isHasHRC() { return hasHRC; }
    public void setHasHRC(boolean hasHRC) { this.hasHRC = hasHRC; }


    /**
     * Returns the list itself, so changes made by the caller appear in the chart and duration at
     * the next bind.
     */
    public ArrayList<ProgramExtProgramItem> getProgramExtItems() { return programExtProgramItems; }
    public void setProgramExtItems(ArrayList<ProgramExtProgramItem> programExtProgramItems) {
        this.programExtProgramItems = programExtProgramItems;
    }

    /**
     * -1 selects the margin-free layout in bindViewHolder; every other value adds side margins.
     */
    public long getFolderId() { return folderId; }
    public void setFolderId(long folderId) { this.folderId = folderId; }

    public boolean isFixedDatabase() { return fixedDatabase; }
    public void setFixedDatabase(boolean fixedDatabase) { this.fixedDatabase = fixedDatabase; }

    public boolean isFavorite() { return favorite; }
    /**
     * Changing the favorite also changes equals. Call this before handing the item to the adapter
     * so its update check sees the difference.
     */
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    @Override
    public int getLayoutRes() {
        // The holder's constructor expects this layout to contain every view id it looks up,
        // including the CombinedChart and the FlipView.
        return R.layout.listitem_programext_item;
    }


    /**
     * Non-static inner class that holds the typed adapter. bindViewHolder reaches the favorite
     * callback through this reference.
     */
    public class ProgramExtItemViewHolder extends FlexibleViewHolder {

        ProgramFavoriteAdapter adapter;

        AppCompatTextView mTitle;
        AppCompatTextView mNotice;
        AppCompatTextView mDurationValue;
        AppCompatTextView mDurationUnit;
        CombinedChart mChart;
        AppCompatImageView mImage;
        AppCompatTextView mExtText;
        FlipView mFavorite;


        /**
         * Looks up the row's views once per holder. The image, extra text and chart start hidden
         * until a bind decides which one to show.
         */
        public ProgramExtItemViewHolder(View view, ProgramFavoriteAdapter adapter)  {
            super(view, adapter);
            this.adapter = adapter;

            mTitle = (AppCompatTextView) view.findViewById(R.id.listitem_title);
            mNotice = (AppCompatTextView) view.findViewById(R.id.listitem_notice);
            mDurationValue = (AppCompatTextView) view.findViewById(R.id.listitem_duration_value);
            mDurationUnit = (AppCompatTextView) view.findViewById(R.id.listitem_duration_unit);
            mChart = (CombinedChart) view.findViewById(R.id.listitem_chart);
            mImage = (AppCompatImageView) view.findViewById(R.id.listitem_image);
            mExtText = (AppCompatTextView) view.findViewById(R.id.listitem_ext_text);

            mFavorite = (FlipView) view.findViewById(R.id.listitem_image_favorite);

            mExtText.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
            mChart.setVisibility(View.GONE);


            // Settings that never change between binds are applied once here. The chart has no
            // description, legend or touch handling, and zero offsets let it fill its view.
            mChart.getDescription().setEnabled(false);
            mChart.setBackgroundColor(view.getContext().getResources().getColor(R.color.cardBackground));
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            mChart.setViewPortOffsets(0, 0, 0, 0);

            mChart.setTouchEnabled(false);           // no scaling, scrolling, zoom
            mChart.getLegend().setEnabled(false);   // disabling the legend

            // set the BarLineChartBase Y - axes
            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();

            rightAxis.setEnabled(false);
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);

            // The left axis carries the level bars and draws grid lines and a zero line inside the
            // chart without labels. Its range is fixed per bind.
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



            // set the BarLineChartBase X - axes
            XAxis xAxis = mChart.getXAxis();
            // The x axis is disabled, so no line or labels appear. It still defines the horizontal
            // range for the entries at index + 0.5.
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(false);

            // Adds half a unit of padding at each end of the x range, so the outer bars are not
            // cut at the chart edges.
            xAxis.setSpaceMin(0.5f);    // get data-row allways in the center of the chart-colun
            xAxis.setSpaceMax(0.5f);    // get data-row allways in the center of the chart-colun
            xAxis.resetAxisMaximum();
            xAxis.resetAxisMaximum();
        }
    }
}
