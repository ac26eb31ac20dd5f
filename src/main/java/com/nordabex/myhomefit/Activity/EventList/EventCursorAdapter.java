/*
 * Turns the rows of a database cursor into list items, one per training event. onCreateViewHolder
 * inflates listitem_event, and each ViewHolder looks up its child views once. The ViewHolder
 * constructor also hides the optional parts and sets up a CombinedChart with touch, legend and
 * description off. onBindViewHolder reads the current cursor row into an EventListItem and, from
 * the trainer type, the pulse values and the event type, decides which views are shown and what
 * text they hold. Holders are reused for other rows, so every branch of the bind sets visibility
 * again rather than relying on the constructor's defaults.
 */
package com.nordabex.myhomefit.Activity.EventList;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.CursorRecyclerViewAdapter;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Integer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

/**
 * Adapter that reads its rows from a Cursor instead of a list; the type parameter makes the base
 * class create and bind this file's ViewHolder.
 */
public class EventCursorAdapter extends CursorRecyclerViewAdapter<EventCursorAdapter.ViewHolder> {
    // Provide a suitable constructor (depends on the kind of dataset)
    public EventCursorAdapter(Context contextS, Cursor cursor) {
        // The cursor may be null here; the only guard in this constructor is the one around the
        // count log below.
        super(contextS, cursor);

        // Logs the row count only when a cursor was given, so a null cursor does not throw here.
        if (null != cursor)
        {
            MyLog.info(" Count: " +  cursor.getCount());
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_event, parent, false);

        // The inflate call passes the parent for layout params but attachToRoot is false, because
        // RecyclerView attaches the item view itself; attaching it here as well would fail when
        // RecyclerView adds the view.
        return new ViewHolder(v);
    }

    /**
     * Receives the cursor instead of a position, so all values are read from whatever row the
     * cursor currently points at.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {

        // This local context is the context of the view being bound.
        Context context = viewHolder.itemView.getContext();

        // Builds one EventListItem from the current row; the item view's context is passed so it
        // can resolve resources, and every value shown below comes from this object.
        EventListItem eventListItem = EventListItem.fromCursor(context, cursor);


        // Only rowers and hula hoops show the stroke row. A rower labels it with the
        // universaltext_schlaege string, while a hula hoop also swaps the icon to icon_color_rpm
        // and uses universaltext_umdrehungen. Any other trainer hides the icon, value and unit
        // together.
        if (eventListItem.getHomeTrainer().isRower())
        {
            viewHolder.imgEventListitem_Stroke_Speed.setVisibility(View.VISIBLE);
            viewHolder.mStroke_Speed.setVisibility(View.VISIBLE);
            viewHolder.mStroke_Speed_Unit.setVisibility(View.VISIBLE);
            viewHolder.mStroke_Speed_Unit.setText(context.getString(R.string.universaltext_schlaege));
            viewHolder.mStroke_Speed.setText(eventListItem.getStroke());
        }
        else if (eventListItem.getHomeTrainer().isHulaHoop())
        {
            viewHolder.imgEventListitem_Stroke_Speed.setVisibility(View.VISIBLE);
            viewHolder.imgEventListitem_Stroke_Speed.setImageResource(R.drawable.icon_color_rpm);
            viewHolder.mStroke_Speed.setVisibility(View.VISIBLE);
            viewHolder.mStroke_Speed_Unit.setVisibility(View.VISIBLE);
            viewHolder.mStroke_Speed_Unit.setText(context.getString(R.string.universaltext_umdrehungen));
            viewHolder.mStroke_Speed.setText(eventListItem.getStroke());
        }
        else
        {
            viewHolder.imgEventListitem_Stroke_Speed.setVisibility(View.GONE);
            viewHolder.mStroke_Speed.setVisibility(View.GONE);
            viewHolder.mStroke_Speed_Unit.setVisibility(View.GONE);
        }

        viewHolder.mDate.setText(eventListItem.getDate());
        viewHolder.mDuration.setText(eventListItem.getDuration());

        // The box is shown only when both StopHRMessen and DiffHRMessen are above zero. For
        // example, stop 120 with diff 25 shows "25" plus the note with one decimal, while stop 120
        // with diff 0 hides the whole box.
        if (eventListItem.getStopHRMessen()>0 && eventListItem.getDiffHRMessen() > 0)
        {
            viewHolder.mCLEventListitem_Erhohlung.setVisibility(View.VISIBLE);
            viewHolder.mErhohlung.setText(new MyValueFormatter_Integer().getFormattedValue(eventListItem.getDiffHRMessen()));
            viewHolder.mErhohlung_Note.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(eventListItem.getNoteHRMessen()));
        }
        else
        {
            viewHolder.mCLEventListitem_Erhohlung.setVisibility(View.GONE);
        }


        // Starts as null but never reaches setText as null, because the final else below gives a
        // string to every case not matched earlier.
        String deviceName = null;
        // The checks run in this order and the first true one picks the name, so a trainer type
        // reaching a later branch has already failed every earlier test.
        if (eventListItem.getHomeTrainer().isBike_SpeedBike())
            deviceName = context.getString(R.string.universaltext_bike);
        else if (eventListItem.getHomeTrainer().isCrosstrainer())
            deviceName = context.getString(R.string.universaltext_crosstrainer);
        else if (eventListItem.getHomeTrainer().isLaufband())
            deviceName = context.getString(R.string.universaltext_laufband);
        else if (eventListItem.getHomeTrainer().isRower())
            deviceName = context.getString(R.string.universaltext_rudergeraert);
        else if (eventListItem.getHomeTrainer().isHulaHoop())
        {
            // Among hula hoops, only the HulaHoop_CSC protocol type gets the hula hoop name; any
            // other protocol shows the universaltext_other string.
            if (eventListItem.getHomeTrainer().getProtokoll_Typ() == HometrainerType.HulaHoop_CSC)
                deviceName = context.getString(R.string.universaltext_hulahoop);
            else
                deviceName = context.getString(R.string.universaltext_other);
        }
        else
            deviceName = context.getString(R.string.universaltext_unbekanntes_device);

        viewHolder.mDevice_Name.setText(deviceName);

        viewHolder.mDistance.setText(eventListItem.getDistance());
        // The program name is the default text. Only the Target_Maps case below replaces it, and a
        // null value hides the text view further down.
        String text = eventListItem.getProgramName();

        // Every case shows the image and hides both the extra text and the chart, so after binding
        // the chart is never visible. The cases differ only in the icon, and Target_Maps also
        // swaps the caption.
        switch (eventListItem.getEvent_type())
        {
            case Target_Ziel:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_target);
            break;

            case Target_Speed:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_speedometer);
            break;

            case Target_SPM:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_two_row_clock);
            break;

            case Target_RPM:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_rpm);
            break;

            case Target_Watt:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_power);
            break;

            case Target_Heartrate:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_red_heart);
            break;

            case Target_Distance:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_distance);
            break;

            case Target_Maps:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_location);
                // For map events, the maps name replaces the program name as the caption, and it
                // is subject to the same null check below.
                text = eventListItem.getMapsName();

            break;

            case Target_Time:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                // Time targets use a hula hoop icon for hula hoop trainers and the duration icon
                // for every other trainer.
                if (eventListItem.getHomeTrainer().isHulaHoop())
                    viewHolder.mImage.setImageResource(R.drawable.icon_color_rpm_hula);
                else
                    viewHolder.mImage.setImageResource(R.drawable.icon_color_duration_1);
            break;

            case Target_FTP:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_bar_chart);
            break;

            case Target_Broadcast:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);
                viewHolder.mImage.setImageResource(R.drawable.icon_color_advertise);
            break;

            // Any event type not listed above, including ones added to the enum later, falls back
            // to the finish flag icon.
            default:
                viewHolder.mImage.setVisibility(View.VISIBLE);
                viewHolder.mExtText.setVisibility(View.GONE);
                viewHolder.mChart.setVisibility(View.GONE);

                viewHolder.mImage.setImageResource(R.drawable.icon_color_finish_flag_links);
            break;

        }

        // Hides the caption line when neither the program name nor, for map events, the maps name
        // is set, instead of showing an empty text view.
        if (text != null)
        {
            viewHolder.txtEventListitem_Text.setVisibility(View.VISIBLE);
            viewHolder.txtEventListitem_Text.setText(text);
        }
        else
            viewHolder.txtEventListitem_Text.setVisibility(View.GONE);

    }

    /**
     * Holds the child views of one list item, so that a bind only sets values and visibility and
     * never searches the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ConstraintLayout mCL;

        public AppCompatImageView imgEventListitem_Stroke_Speed;
        public AppCompatTextView  mStroke_Speed;
        public AppCompatTextView  mStroke_Speed_Unit;

        public AppCompatTextView mDate;
        public AppCompatTextView mDuration;
        public AppCompatTextView mDevice_Name;
        public AppCompatTextView mDistance;
        public AppCompatTextView mDistance_Unit;
        public CombinedChart     mChart;
        public AppCompatImageView mImage;
        public AppCompatTextView mExtText;

        public ConstraintLayout mCLEventListitem_Erhohlung;
        public AppCompatTextView mErhohlung;
        public AppCompatTextView mErhohlung_Note;
        public AppCompatTextView txtEventListitem_Text;

        // was muss zum Aufbau der view getan werden
        public ViewHolder(final View v) {
            super(v);

            // Each lookup runs once per holder, not once per bind. The casts assume the layout
            // declares these ids with these view classes; a mismatch throws ClassCastException
            // when the holder is created.
            mCL               = (ConstraintLayout) v.findViewById(R.id.clchartEventListitem);

            imgEventListitem_Stroke_Speed = (AppCompatImageView) v.findViewById(R.id.imgEventListitem_Stroke_Speed);
            mStroke_Speed                 = (AppCompatTextView)  v.findViewById(R.id.txtEventListitem_Stroke_Speed);
            mStroke_Speed_Unit            = (AppCompatTextView)  v.findViewById(R.id.txtEventListitem_Stroke_Speed_Unit);

            mDate             = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Date);
            mDuration         = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Duration);
            mDevice_Name      = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_device_name);
            mDistance         = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Distance);
            mDistance_Unit    = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Distance_Unit);
            mChart            = (CombinedChart)        v.findViewById(R.id.chartEventListitem_Program);
            mImage            = (AppCompatImageView)   v.findViewById(R.id.chartEventListitem_Image);
            mExtText          = (AppCompatTextView)    v.findViewById(R.id.chartEventListitem_Ext_Text);

            mCLEventListitem_Erhohlung = (ConstraintLayout) v.findViewById(R.id.linearlayoutEventListitem_Erhohlung);
            mErhohlung        = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Erhohlung);
            mErhohlung_Note   = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Erhohlung_Note);

            txtEventListitem_Text   = (AppCompatTextView)    v.findViewById(R.id.txtEventListitem_Text);



            // alles unsichtbar machen bei Verwendung mit mit chart
            mExtText.setVisibility(View.GONE);
            // These starting states only apply until the first bind, which sets the image, extra
            // text and box visibility again for each row.
            mImage.setVisibility(View.GONE);


            mCLEventListitem_Erhohlung.setVisibility(View.GONE);



            // Kept hidden from the start; every event-type case in onBindViewHolder hides it
            // again.
            mChart.setVisibility(View.GONE);






            // The chart is configured once per holder: no description, no grid background and no
            // bar shadows. Zero viewport offsets let the plot fill the whole view, and touch is
            // turned off so a scroll on the list is not taken by the chart.
            mChart.getDescription().setEnabled(false);
            // Uses the cardBackground colour so the chart blends into the list card.
            mChart.setBackgroundColor(v.getContext().getResources().getColor(R.color.cardBackground));
            mChart.setDrawGridBackground(false);
            mChart.setDrawBarShadow(false);
            mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
            mChart.setTouchEnabled(false);

            mChart.getLegend().setEnabled(false);


            // right axis
            YAxis rightAxis = mChart.getAxisRight();
            // The right axis is turned off and its minimum and maximum are left to be calculated
            // from the data, so only the left axis draws grid lines and the zero line.
            rightAxis.resetAxisMinimum();
            rightAxis.resetAxisMaximum();
            rightAxis.setEnabled(false);
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setDrawZeroLine(false);

            // left axis
            YAxis leftAxis = mChart.getAxisLeft();
            // The left axis keeps its grid lines and zero line but shows no labels, so values can
            // be read against the grid without taking horizontal space.
            leftAxis.resetAxisMinimum();
            leftAxis.resetAxisMaximum();
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(true);
            // Sets the grid line colour from the chart_GridColor resource.
            leftAxis.setGridColor(v.getContext().getResources().getColor(R.color.chart_GridColor));
            leftAxis.setGranularityEnabled(false);
            leftAxis.setDrawZeroLine(true);
            leftAxis.setEnabled(true);


            // The X axis is turned off, with no line and no labels, so the chart shows only the
            // data and the left-axis grid.
            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawLabels(false);
            xAxis.setEnabled(false);

            // Adds half an x unit of padding on each side; bars at x = 0 to 4, for example, get an
            // axis range of -0.5 to 4.5, so the outer bars are not cut in half.
            xAxis.setSpaceMin(0.5f);
            xAxis.setSpaceMax(0.5f);

            // Clears any fixed maximum, so the X range is calculated from the data that is set.
            xAxis.resetAxisMaximum();
            xAxis.resetAxisMaximum();
        }

    }

}
