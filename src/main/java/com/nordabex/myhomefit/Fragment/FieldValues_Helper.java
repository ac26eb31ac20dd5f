/*
 * Drives one tile of a workout dashboard: a caption with an inline icon, a large value text, a
 * small status badge and a hidden line chart, all taken from a view passed to the constructor. The
 * constructor fixes which quantity the tile shows and how large its layout is. initField draws the
 * tile once. onResume and onPause register and unregister the object on the default EventBus.
 * While it is registered, onEvent stores the newest SportData, SportBroadcast or SensorData in
 * fields and calls updateField, which routes to one updateAs… renderer. Each renderer resets
 * colours and icons, then writes either a placeholder or a value computed from the stored data.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Fields.SportBroadcast;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * A single instance serves one tile for its whole life, because the variant and the view
 * references are final. The mutable fields are the last received payloads plus small bits of
 * display state (the last HRV value and the ECG start time). All of them are written and read on
 * the main thread through onEvent.
 */
public class FieldValues_Helper {
    /**
     * Read once when the object is built. All sensor lookups, protocol checks and the level,
     * incline and gear formatting flags go through this reference. Because the field is final, it
     * keeps pointing at the trainer that was active at construction, even if AktivSettings later
     * returns a different one.
     */
    private final Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();

    /**
     * Advanced by MSG_PULSE_SECOND events and wrapped from 9 back to 0. It is also set to 0 by
     * both onResume and onPause, so each registration period starts counting from zero.
     */
    private int countSecond;
    private final Context context;
    /**
     * SMALL and FLOAT hide the caption and the badge and show the large icon instead. The other
     * layouts hide the large icon. The HR and RPM battery badges appear only for NORMAL and BIG.
     */
    private final LayoutTyp layout_selection;
    /**
     * Fixed for the object's lifetime. Both initField and updateField switch on it, so the tile
     * never changes to another kind of quantity, only to the substitute shown by updateField.
     */
    private final FieldValues_Variant fieldValues_variant;

    /**
     * When true, updateField never swaps a target-driven quantity for the elapsed time, so the
     * tile always shows its own value.
     */
    private final boolean listDarstellung;
    /**
     * Its height sizes the caption icons in setIconString. updateAsEmpty clears its background.
     */
    private final ConstraintLayout linearLayoutImgValue;
    private final AppCompatImageView imgValue;
    /**
     * Main value text. Several renderers shrink the trailing unit part of it through
     * mySpannableStringBuilder.
     */
    private final AppCompatTextView txtValue;
    /**
     * Only updateAsECG makes this chart visible and feeds it. For every other variant it stays
     * INVISIBLE, as set in the constructor.
     */
    private final LineChart chartValue;
    /**
     * Badge for a battery level or a signal strength. Most renderers set it to GONE first and show
     * it again only in specific sensor cases.
     */
    private final AppCompatImageView imgValue_Signal;
    /**
     * Caption text. setIconString fills it with an icon followed by a label, but only while it is
     * VISIBLE.
     */
    private final AppCompatTextView txtInfoValue;
    /**
     * The latest payloads from events. They are replaced by each matching event and never cleared
     * here, so values survive onPause and onResume.
     */
    private SportData sportData;
    private SportBroadcast sportBroadcast;
    private SensorData sensorData;
    /**
     * Last non-zero RR value seen by updateAsHRV. It is redisplayed with an asterisk when a packet
     * carries 0 as its last element.
     */
    private int lastHRV;
    /**
     * Arrival time of the first ECG packet; 0 means no packet has been seen yet. Chart x values
     * are seconds relative to it. It is never reset, so the time axis keeps running across pauses.
     */
    private long startTimeStamp;

    /**
     * The view must contain every id looked up below, and context is kept for resource and string
     * access in every renderer. Configuring the chart here means updateAsECG only has to append
     * entries to it.
     */
    public FieldValues_Helper(Context context, FieldValues_Variant fieldValues_variant, LayoutTyp layout_selection, boolean listDarstellung, View view) {
        this.context = context;
        this.layout_selection = layout_selection;
        this.listDarstellung = listDarstellung;
        this.fieldValues_variant = fieldValues_variant;


        linearLayoutImgValue = view.findViewById(R.id.linearLayoutImgValue);
        imgValue = view.findViewById(R.id.imgValue);
        txtValue = view.findViewById(R.id.txtValue);
        chartValue = view.findViewById(R.id.chartValue);
        // INVISIBLE rather than GONE keeps the chart's space in the layout, so updateAsECG can
        // swap it with txtValue without the tile resizing.
        chartValue.setVisibility(View.INVISIBLE);

        // The chart gets one initially empty data set at index 0. updateAsECG adds entries with
        // dataset index 0 and reads getDataSetByIndex(0), so this set has to stay first and only.
        ArrayList<Entry> yVals = new ArrayList<>();
        LineDataSet lineDataSet = new LineDataSet(yVals, context.getString(R.string.universaltext_ecg));
        // One colour serves both line and circles, although circles are turned off below. The line
        // is drawn straight (LINEAR), 1 wide, with no fill, no value labels and no highlight on
        // tap.
        int lineColor = context.getResources().getColor(R.color.chart_linecolor_ecg_normal);
        lineDataSet.setColor(lineColor);
        lineDataSet.setCircleColor(lineColor);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setCircleRadius(1f);
        lineDataSet.setLineWidth(1f);
        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet.setDrawValues(false);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        // create a data object with the data sets
        LineData data = new LineData();
        // The LineData is attached to the chart below. From then on chartValue.getData() returns
        // this object, which updateAsECG extends in place.
        data.addDataSet(lineDataSet);

        // Description, grid background, legend and touch handling are switched off, so the chart
        // acts as a plain trace display inside the tile.
        chartValue.getDescription().setEnabled(false);
        chartValue.setDrawGridBackground(false);
        chartValue.setTouchEnabled(false);
        chartValue.setData(data);
        chartValue.getLegend().setEnabled(false);

        YAxis rightAxis = chartValue.getAxisRight();
        // The right axis is pinned to a range of -1.5 to 1.5 and not drawn. The left axis below
        // gets the same range, and it is the one the data set depends on.
        rightAxis.setAxisMinimum(-1.5f);
        rightAxis.setAxisMaximum(1.5f);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        rightAxis.setDrawLabels(false);
        rightAxis.setTextColor(context.getResources().getColor(R.color.textColor));
        rightAxis.setDrawGridLines(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setDrawZeroLine(true);
        rightAxis.setEnabled(false);

        // Because the range is fixed, incoming samples are plotted against a constant vertical
        // scale instead of an autoscaled one. The zero line is enabled, but the axis itself is
        // disabled.
        YAxis leftAxis = chartValue.getAxisLeft();
        leftAxis.setAxisMinimum(-1.5f);
        leftAxis.setAxisMaximum(1.5f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawLabels(false);
        leftAxis.setTextColor(context.getResources().getColor(R.color.textColor));
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(false);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setEnabled(false);

        // The x axis is hidden completely. Time only matters for spacing the samples and for
        // scrolling the view.
        XAxis xAxis = chartValue.getXAxis();
        xAxis.setEnabled(false);

        imgValue_Signal = view.findViewById(R.id.imgValue_Signal);
        txtInfoValue = view.findViewById(R.id.txtInfoValue);

        // Compact layouts show just the big icon and the value. The other layouts use the caption
        // with its inline icon and hide the big icon. Renderers may later change visibility, but
        // setIconString does nothing while the caption is GONE.
        if (layout_selection == LayoutTyp.SMALL || layout_selection == LayoutTyp.FLOAT) {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setVisibility(View.GONE);
            imgValue.setVisibility(View.VISIBLE);
        } else {
            imgValue.setVisibility(View.GONE);
        }


        MyLog.info(fieldValues_variant.toString());
    }

    /**
     * Must be paired with onPause. EventBus throws if the same subscriber registers twice, so two
     * calls to onResume in a row without an onPause would fail.
     */
    public void onResume() {
        countSecond = 0;
        EventBus.getDefault().register(this);
    }

    /**
     * After unregistering, no further events arrive and the tile keeps its last drawn state until
     * onResume registers it again.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
        countSecond = 0;
    }

    /**
     * ThreadMode.MAIN delivers on the Android main thread, which is why the renderers can touch
     * views directly. Every case except MSG_PULSE_SECOND ends in updateField, and event types not
     * listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            // The sport data is stored before re-rendering. updateField draws nothing until this
            // payload exists and has a sport target.
            case MSG_SPORTDATA:
                sportData = event.sportData;
                updateField();
                break;

            // This event carries no payload. It only re-renders with the stored data, so
            // connection-dependent icons can change.
            case RESULT_SERVICE_BROADCAST_FTMS_DEVICE_CONECTED:
                MyLog.info("event: " + event.index);
                updateField();
                break;

            // Only broadcast-driven variants read sportBroadcast, but every variant is
            // re-rendered.
            case MSG_BROADCAST_FTMS_RECEIVE_DATA:
                sportBroadcast = event.sportBroadcast;
                updateField();
                break;


            case MSG_PULSE_SECOND:

                // The counter runs 1 to 9 and then returns to 0; for example a count of 9 becomes
                // 10 and is reset to 0 at once. No redraw follows this event.
                countSecond++;
                if (countSecond >= 10) {
                    countSecond = 0;
                }
                break;

            // A connection change re-renders the tile, so icons built by getSensorStateDrawable
            // can switch between the plain, searching and error overlays.
            case RESULT_SENSOR_CONNECTIONSTATE_CHANGED:
                updateField();
                break;

            // There is one shared slot for every sensor type. SpO2, HRV, Temp and ECG each check
            // the type of the newest payload and leave the value text alone when it belongs to
            // another sensor.
            case MSG_SENSOR_DATA:
                sensorData = event.sensorData;
                updateField();
                break;

        }
    }


    /**
     * Called to draw the tile before, or apart from, event updates. Unlike updateField it has no
     * null guard and no substitution with the elapsed time, so every variant draws its own
     * renderer, and the renderers show placeholders while the data fields are still null.
     */
    public void initField() {
        switch (fieldValues_variant) {
            case UNDEFINIERT:
                updateAsUndefiniert();
                break;
            case WATT:
                updateAsWatt();
                break;
            case SPM:
                updateAsSPM();
                break;
            case RPM:
                updateAsRPM();
                break;
            case AVGRPM:
                updateAsAVGRPM();
                break;
            case HEARTRATE:
                updateAsHRC();
                break;
            case CALORIE:
                updateAsCalorie();
                break;
            case SPEED:
                updateAsSpeed();
                break;
            case STROKE:
                updateAsStroke();
                break;
            case DISTANCE:
                updateAsDistance();
                break;
            case TIME:
                updateAsTime();
                break;
            case STEPS:
                updateAsSteps();
                break;
            case LEVEL:
                updateAsLevel();
                break;
            case INCLINE:
                updateAsIncline();
                break;
            case AVGTIME500:
                updateAsAvgTime500();
                break;
            case CLOCK:
                updateAsClock();
                break;
            case EMPTY:
                updateAsEmpty();
                break;
            case DISTANCEREST:
                updateAsDistanceRest();
                break;
            case TIMEREST:
                updateAsTimeRest();
                break;
            case ALTITUDE:
                updateAsAltitude();
                break;
            case SLOPE:
                updateAsSlope();
                break;
            case SLOPE_PERCENT:
                updateAsSlopePercent();
                break;
            case PACE:
                updateAsPace();
                break;
            case GEARS:
                updateAsGears();
                break;
            case HRV:
                updateAsHRV();
                break;
            case SPO2:
                updateAsSpO2();
                break;
            case TEMP:
                updateAsTemp();
                break;
            case ECG:
                updateAsECG();
                break;
            case EXTFTPREST:
                updateAsZielAbschnitt();
                break;
            case EXTFTPLOAD:
                updateAsZielLoad();
                break;
            case BROADCAST_SERVER_STATUS:
                updateAsBroadcastServerState();
                break;
            case BROADCAST_SERVER_PLAYMODE:
                updateAsBroadcastPlaymode();
                break;
            case BROADCAST_CLIENT_STATUS:
                updateAsBroadcastClientState();
                break;
            case BROADCAST_SERVER_GRAD:
                updateAsBroadcastSlope();
                break;
            case BROADCAST_SERVER_LEVEL:
                updateAsBroadcastLevel();
                break;
            case BROADCAST_SERVER_INCLINE:
                updateAsBroadcastIncline();
                break;
            case BROADCAST_SERVER_SPEED:
                updateAsBroadcastSpeed();
                break;
            case BROADCAST_SERVER_WATT:
                updateAsBroadcastWatt();
                break;
        }
    }

    /**
     * Builds the caption as two spaces followed by the string, then replaces the first space with
     * the icon while the second space separates icon and text. The icon is a square at 60% of the
     * container height; for example a height of 100 px gives a 60×60 icon and a text size of 60
     * dip. Before layout the height is 0, which gives a zero-size icon.
     */
    private void setIconString(AppCompatTextView appCompatTextView, int id, int iconId) {
        // Compact layouts hide the caption, so this returns before any drawable is loaded or
        // sized.
        if (appCompatTextView.getVisibility() != View.VISIBLE)
            return;
        int img_w = (int) (linearLayoutImgValue.getHeight() * 0.6f);
        int img_h = (int) (linearLayoutImgValue.getHeight() * 0.6f);

        appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, img_h);
        SpannableString s = new SpannableString("  " + context.getString(id));
        Drawable d = ContextCompat.getDrawable(context, iconId);
        if (d != null) {
            d.setBounds(0, 0, img_w, img_h);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // The span covers only index 0, the first of the two leading spaces.
            s.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // Without a drawable the caption falls back to the bare string, without the leading
            // spaces.
            s = new SpannableString(context.getString(id));
        }

        appCompatTextView.setText(s);
    }

    /**
     * Same build as the resource overload, but it takes an already composed drawable, such as an
     * icon with a connection overlay. setBounds changes the bounds of the passed object itself,
     * and callers also hand that object to imgValue.
     */
    private void setIconString(AppCompatTextView appCompatTextView, int id, Drawable drawable) {
        if (appCompatTextView.getVisibility() != View.VISIBLE)
            return;
        int img_w = (int) (linearLayoutImgValue.getHeight() * 0.6f);
        int img_h = (int) (linearLayoutImgValue.getHeight() * 0.6f);

        appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, img_h);
        SpannableString s = new SpannableString("  " + context.getString(id));
        if (drawable != null) {
            drawable.setBounds(0, 0, img_w, img_h);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            s.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            s = new SpannableString(context.getString(id));
        }

        appCompatTextView.setText(s);
    }


    private void updateField() {
        // Nothing is drawn until a SportData with a sport target has arrived. Sensor and broadcast
        // events that come before it leave the tile as initField drew it.
        if (sportData == null || sportData.getSportTarget() == null)
            return;

        // Variants tied to a training target show the total elapsed time instead of their own
        // value while the session is in its main phase and that quantity is the active target.
        // Warm-up, cool-down and list mode always show the quantity itself.
        switch (fieldValues_variant) {
            case UNDEFINIERT:
                updateAsUndefiniert();
                break;
            case WATT:
                // For example, a WATT tile in a Target_Watt session shows watts during warm-up,
                // switches to the elapsed time in the main phase, and shows watts again in
                // cool-down.
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsWatt();
                else {
                    if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Watt)
                        updateAsTime();
                    else
                        updateAsWatt();
                }
                break;
            case SPM:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsSPM();
                else {
                    // SPM, RPM and AVGRPM all give way to the elapsed time when the target is
                    // either Target_SPM or Target_RPM, so one cadence target replaces all three
                    // cadence tiles.
                    switch (sportData.getSportTarget().getSportTargetMode()) {
                        case Target_SPM:
                        case Target_RPM:
                            updateAsTime();
                            break;
                        default:
                            updateAsSPM();
                    }
                }
                break;
            case RPM:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsRPM();
                else {
                    switch (sportData.getSportTarget().getSportTargetMode()) {
                        case Target_SPM:
                        case Target_RPM:
                            updateAsTime();
                            break;
                        default:
                            updateAsRPM();
                    }
                }
                break;
            case AVGRPM:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsAVGRPM();
                else {
                    switch (sportData.getSportTarget().getSportTargetMode()) {
                        case Target_SPM:
                        case Target_RPM:
                            updateAsTime();
                            break;
                        default:
                            updateAsAVGRPM();
                    }
                }
                break;

            case HEARTRATE:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsHRC();
                else {
                    if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Heartrate)
                        updateAsTime();
                    else
                        updateAsHRC();
                }
                break;
            case CALORIE:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsCalorie();
                else {
                    if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Calories)
                        updateAsTime();
                    else
                        updateAsCalorie();
                }
                break;
            case SPEED:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsSpeed();
                else {
                    if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Speed)
                        updateAsTime();
                    else
                        updateAsSpeed();
                }
                break;
            case STROKE:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsStroke();
                else {
                    if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Stroke)
                        updateAsTime();
                    else
                        updateAsStroke();
                }
                break;
            case DISTANCE:
                if (sportData.isWarmUp() || sportData.isCoolDown() || listDarstellung)
                    updateAsDistance();
                else {
                    // Map-based sessions count as distance targets as well, so the distance tile
                    // shows the elapsed time for both Target_Distance and Target_Maps.
                    switch (sportData.getSportTarget().getSportTargetMode()) {
                        case Target_Distance:
                        case Target_Maps:
                            updateAsTime();
                            break;
                        default:
                            updateAsDistance();
                    }
                }
                break;
            // From here on every variant is rendered directly, without any substitution by target
            // mode.
            case TIME:
                updateAsTime();
                break;
            case STEPS:
                updateAsSteps();
                break;
            case LEVEL:
                updateAsLevel();
                break;
            case INCLINE:
                updateAsIncline();
                break;
            case AVGTIME500:
                updateAsAvgTime500();
                break;
            case CLOCK:
                updateAsClock();
                break;
            case EMPTY:
                updateAsEmpty();
                break;
            case DISTANCEREST:
                updateAsDistanceRest();
                break;
            case TIMEREST:
                updateAsTimeRest();
                break;
            case ALTITUDE:
                updateAsAltitude();
                break;
            case SLOPE:
                updateAsSlope();
                break;
            case SLOPE_PERCENT:
                updateAsSlopePercent();
                break;

            case PACE:
                updateAsPace();
                break;
            case GEARS:
                updateAsGears();
                break;
            case HRV:
                updateAsHRV();
                break;
            case SPO2:
                updateAsSpO2();
                break;
            case TEMP:
                updateAsTemp();
                break;
            case ECG:
                updateAsECG();
                break;
            case EXTFTPREST:
                updateAsZielAbschnitt();
                break;
            case EXTFTPLOAD:
                updateAsZielLoad();
                break;
            case BROADCAST_SERVER_STATUS:
                updateAsBroadcastServerState();
                break;
            case BROADCAST_SERVER_PLAYMODE:
                updateAsBroadcastPlaymode();
                break;
            case BROADCAST_CLIENT_STATUS:
                updateAsBroadcastClientState();
                break;
            case BROADCAST_SERVER_GRAD:
                updateAsBroadcastSlope();
                break;
            case BROADCAST_SERVER_LEVEL:
                updateAsBroadcastLevel();
                break;
            case BROADCAST_SERVER_INCLINE:
                updateAsBroadcastIncline();
                break;
            case BROADCAST_SERVER_SPEED:
                updateAsBroadcastSpeed();
                break;
            case BROADCAST_SERVER_WATT:
                updateAsBroadcastWatt();
                break;
        }
    }

    /**
     * Shows the wall-clock time together with a battery badge taken from AktivSettings. The text
     * only changes when an event calls updateField; MSG_PULSE_SECOND does not, so the shown minute
     * can lag until the next data event.
     */
    private void updateAsClock() {
        try {
            // The error battery icon is the default. It stays when sportData is null, because the
            // return below skips the level lookup.
            imgValue_Signal.setImageResource(R.drawable.icon_white_battery_err);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_clock);

            setIconString(txtInfoValue, R.string.universaltext_uhrzeit, R.drawable.icon_color_clock);


            if (sportData == null) {
                txtValue.setText(R.string.universaltext_00_00);
                return;
            }
            // Levels map to badges: above 90 gives 100, 61–90 gives 090, 31–60 gives 060, 11–30
            // gives 030, and 10 or less, negatives included, gives 000. For example 45 falls in
            // the 060 band.
            int batterylevel = AktivSettings.getInstance().getBatterylevel();
            if (batterylevel > 90) {
                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_100);
            } else if (batterylevel > 60) {
                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_090);
            } else if (batterylevel > 30) {
                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_060);
            } else if (batterylevel > 10) {
                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_030);
            } else {
                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_000);
            }
            // Joda formats the current time as a 24-hour HH:mm string in the default time zone.
            String uhrzeit = DateTime.now().toString("HH:mm");
            txtValue.setText(uhrzeit);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Hides every view and clears the container background. The variant is fixed, and only this
     * renderer runs for EMPTY, so the tile stays blank for its lifetime.
     */
    private void updateAsEmpty() {
        try {
            linearLayoutImgValue.setBackgroundColor(Color.TRANSPARENT);
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setVisibility(View.GONE);
            txtValue.setVisibility(View.GONE);
            imgValue.setVisibility(View.GONE);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }


    /**
     * Shows the launcher icon and a fixed text and reads no data, so every update draws the same
     * thing.
     */
    private void updateAsUndefiniert() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.mipmap.ic_launcher_round);

            setIconString(txtInfoValue, R.string.universaltext_standard, R.mipmap.ic_launcher_round);

            txtValue.setText(R.string.universaltext_automatisch);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }


    /**
     * Shows the total elapsed time and sets a spoken content description for accessibility. Values
     * up to 3599 s use the minute–second formatter; longer ones use the hour formatter. For
     * example 3725 s takes the hour formatter, while its description still reads 62 minutes and 5
     * seconds, because the description never splits out hours.
     */
    private void updateAsTime() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_duration_1);

            setIconString(txtInfoValue, R.string.universaltext_gesamtzeit, R.drawable.icon_color_duration_1);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            // A negative elapsed time is clamped to 0, so the display never shows a negative
            // total.
            int allTimeInSecond = sportData.getAllTimeInSecond();
            if (allTimeInSecond < 0)
                allTimeInSecond = 0;

            MyValueFormatter_Minute_Sekunde_fromSek minuteSekundeFormater = new MyValueFormatter_Minute_Sekunde_fromSek();
            String formatTime = minuteSekundeFormater.getFormattedValue(allTimeInSecond);
            if (allTimeInSecond > 3599) {
                MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek stundeMinuteSekundeFormater = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek();
                formatTime = stundeMinuteSekundeFormater.getFormattedValue(allTimeInSecond);
            }
            txtValue.setText(formatTime);

            // The inner catch covers only the plural lookups. If those resources are missing, the
            // value text already set above stays and only the content description is skipped.
            try {
                String gesamtZeitStr = "";
                // The minute part is appended only when it is at least 1. So 45 s is described
                // with seconds only, while 125 s gives 2 minutes and 5 seconds.
                int calcZeit = allTimeInSecond / 60;
                if (calcZeit > 0) {
                    gesamtZeitStr += calcZeit + " ";

                    gesamtZeitStr += context.getResources().getQuantityString(R.plurals.universaltext_minute, calcZeit);
                }
                calcZeit = allTimeInSecond % 60;
                gesamtZeitStr += calcZeit + " ";
                gesamtZeitStr += context.getResources().getQuantityString(R.plurals.universaltext_sekunde, calcZeit);
                txtValue.setContentDescription(gesamtZeitStr);
            } catch (Resources.NotFoundException e) {
                MyLog.error(e.getMessage());
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }

    }

    /**
     * Counts down to the session's time target. Without a time target, or in Target_Ext mode, it
     * delegates to updateAsTime, so the tile shows elapsed time instead.
     */
    private void updateAsTimeRest() {
        try {
            // The target falls back to 0 when there is no data or no target. With sportData null
            // the fallback check below is false, and the tile reaches the placeholder branch
            // instead.
            int targetTimeInSecond = (sportData != null && sportData.getSportTarget() != null) ? sportData.getSportTarget().getTimeInSekunden() : 0;
            if (sportData != null && (targetTimeInSecond == 0 || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Ext)) {
                //Keine Zeitvorgabe
                updateAsTime();
                return;
            }
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_restzeit));

            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_duration_rev);

            setIconString(txtInfoValue, R.string.universaltext_restzeit, R.drawable.icon_color_duration_rev);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            int allTimeInSecond = sportData.getAllTimeInSecond();
            if (allTimeInSecond < 0) allTimeInSecond = 0;

            // Example: a target of 1800 s with 600 s elapsed leaves 1200 s for the minute
            // formatter. Once the target is passed the result goes negative and is formatted as
            // is.
            int restTimeInSecond = targetTimeInSecond - allTimeInSecond;

            MyValueFormatter_Minute_Sekunde_fromSek minuteSekundeFormater = new MyValueFormatter_Minute_Sekunde_fromSek();
            String formatTime = minuteSekundeFormater.getFormattedValue(restTimeInSecond);
            // The hour formatter takes over above 3599 s, the same switch point as in
            // updateAsTime.
            if (restTimeInSecond > 3599) {

                MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek stundeMinuteSekundeFormater = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek();
                formatTime = stundeMinuteSekundeFormater.getFormattedValue(restTimeInSecond);
            }

            txtValue.setText(formatTime);

            // Java's / and % truncate toward zero, so after an overrun of 30 s the minute part is
            // 0 and skipped, and the seconds part reads -30.
            try {
                String gesamtZeitStr = "";
                int calcZeit = restTimeInSecond / 60;
                if (calcZeit > 0) {
                    gesamtZeitStr += calcZeit + " ";

                    gesamtZeitStr += context.getResources().getQuantityString(R.plurals.universaltext_minute, calcZeit);
                }
                calcZeit = restTimeInSecond % 60;
                gesamtZeitStr += calcZeit + " ";
                gesamtZeitStr += context.getResources().getQuantityString(R.plurals.universaltext_sekunde, calcZeit);
                txtValue.setContentDescription(gesamtZeitStr);
            } catch (Resources.NotFoundException e) {
                MyLog.error(e.getMessage());
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Shows the raw integer watts from sportData, with a "0" placeholder until data arrives.
     */
    private void updateAsWatt() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));


            imgValue.setImageResource(R.drawable.icon_color_power);

            setIconString(txtInfoValue, R.string.universaltext_watt, R.drawable.icon_color_power);


            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getWatt()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Heart-rate tile. The icon reflects the active HR sensor, with an ANT or Bluetooth variant
     * plus a connection overlay. Bluetooth sensors in NORMAL or BIG layouts also get a battery
     * badge. The icon and caption are set last, so they show whichever drawable the sensor branch
     * chose.
     */
    private void updateAsHRC() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_herzfrequenz));

            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));


            // A plain red heart is the default. It remains when there is no data or no active HR
            // sensor.
            Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.icon_red_heart);

            if (sportData == null) {

                txtValue.setText("0");
            } else {
                txtValue.setText(String.valueOf(sportData.getHrc()));

                // The sensor is looked up only once data exists. Before that the tile shows "0"
                // with the plain heart.
                Sensor sensor = hometrainer.findAktivHRSensor();
                if (sensor != null) {
                    // ANT sensors get their own icon and never show a battery badge.
                    if (sensor.getEquipmentType() == EquipmentType.HR_ANT) {
                        iconDrawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_red_heart_ant);
                    } else {
                        iconDrawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_red_heart_bluetooth);

                        if (layout_selection == LayoutTyp.NORMAL || layout_selection == LayoutTyp.BIG) {
                            //Nur Normal oder BIG
                            imgValue_Signal.setVisibility(View.VISIBLE);
                            // Same bands as the clock badge, except that a negative level means
                            // unknown and shows the error badge. For example 8 gives 000 and -1
                            // gives err.
                            int batterylevel = sensor.getBatteryLevel();
                            if (batterylevel > 90) {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_100);
                            } else if (batterylevel > 60) {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_090);
                            } else if (batterylevel > 30) {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_060);
                            } else if (batterylevel > 10) {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_030);
                            } else if (batterylevel >= 0) {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_000);
                            } else {
                                imgValue_Signal.setImageResource(R.drawable.icon_white_battery_err);
                            }
                        }
                    }
                }
            }

            imgValue.setImageDrawable(iconDrawable);

            setIconString(txtInfoValue, R.string.fragment_field_heartrate_text_1, iconDrawable);
        } catch (Exception e) {
        }
    }

    /**
     * Strokes per minute from sportData, with a clock-style rowing icon and its own content
     * description.
     */
    private void updateAsSPM() {
        try {
            imgValue_Signal.setVisibility(View.GONE);


            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_schlaege_pro_minute));
            imgValue.setImageResource(R.drawable.icon_color_two_row_clock);

            setIconString(txtInfoValue, R.string.fragment_field_spm_rpm_text_1, R.drawable.icon_color_two_row_clock);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getSpm()));
        } catch (Exception e) {
        }
    }

    /**
     * RPM tile. With a dedicated cadence sensor it shows the sensor's connection icon and battery
     * badge. Without one it uses a trainer icon, a hula-hoop icon for that protocol, and in FTP
     * programs it colours the value against the current section's cadence limits.
     */
    private void updateAsRPM() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.target_activity_rpm_rpm));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            // The sensor choice drives both the icon and, further down, whether the value is
            // forced to 0 while that sensor is not connected.
            Sensor sensor = hometrainer.findSensorForFeatureSupportRPM();

            if (sensor == null) {
                if (hometrainer.getProtokoll_Typ() == HometrainerType.HulaHoop_CSC) {
                    imgValue.setImageResource(R.drawable.icon_color_rpm_hula);
                    setIconString(txtInfoValue, R.string.fragment_field_spm_rpm_text_2, R.drawable.icon_color_rpm_hula);
                } else {
                    imgValue.setImageResource(R.drawable.icon_color_rpm);
                    setIconString(txtInfoValue, R.string.fragment_field_spm_rpm_text_2, R.drawable.icon_color_rpm);

                    // Coloring applies only in Target_FTP sessions where the program's item list
                    // has an entry at the current program position.
                    if (sportData != null && sportData.getSportTarget() != null && (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_FTP)) {
                        if (sportData.getSportTarget().getProgram() != null && sportData.getSportTarget().getProgram().getProgramExtItems() != null && sportData.getSportTarget().getProgram().getProgramExtItems().size() > sportData.getProgramPos()) {
                            // Limits are checked only while getAktiv() is 1. In any other state
                            // the value keeps the medium colour set above.
                            if (sportData.getAktiv() == 1) {

                                // -1 marks an unset limit. Monitoring slot 1 supplies the lower
                                // cadence bound when its type is RPM, and slot 2 supplies the
                                // upper bound.
                                float schwelleRPM = -1;
                                if (sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getMonitoringTyp1() == ProgramMonitoringTyp.RPM) {
                                    schwelleRPM = sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getMonitoringWert1();
                                }
                                float schwelleRPMOver = -1;
                                if (sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getMonitoringTyp2() == ProgramMonitoringTyp.RPM) {
                                    schwelleRPMOver = sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getMonitoringWert2();
                                }
                                // With only a lower bound, any deviation is coloured: below it is
                                // Under, above it is Over, and exactly equal stays medium.
                                if (schwelleRPM != -1 && schwelleRPMOver == -1) {

                                    if (sportData.getRpm() < schwelleRPM) {
                                        txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Under));
                                    } else if (sportData.getRpm() > schwelleRPM) {
                                        txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Over));
                                    }
                                } else if (schwelleRPM != -1) {
                                    // With both bounds, the medium colour covers the whole band.
                                    // For example, limits of 80 and 95 colour 78 as Under, 90 as
                                    // medium and 97 as Over. If only the upper bound is set, no
                                    // colouring happens.
                                    if (sportData.getRpm() < schwelleRPM) {
                                        txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Under));
                                    } else if (sportData.getRpm() > schwelleRPMOver) {
                                        txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Over));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The cadence icon carries an overlay that shows the sensor's connection state.
                Drawable iconDrawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_cadence_bluetooth);
                imgValue.setImageDrawable(iconDrawable);
                setIconString(txtInfoValue, R.string.fragment_field_spm_rpm_text_2, iconDrawable);

                // The battery badge uses the same bands as the heart-rate badge, with negative
                // levels shown as error. It is drawn only in the larger layouts.
                if (layout_selection == LayoutTyp.NORMAL || layout_selection == LayoutTyp.BIG) {
                    //Nur Normal oder BIG
                    imgValue_Signal.setVisibility(View.VISIBLE);
                    int batterylevel = sensor.getBatteryLevel();
                    if (batterylevel > 90) {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_100);
                    } else if (batterylevel > 60) {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_090);
                    } else if (batterylevel > 30) {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_060);
                    } else if (batterylevel > 10) {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_030);
                    } else if (batterylevel >= 0) {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_000);
                    } else {
                        imgValue_Signal.setImageResource(R.drawable.icon_white_battery_err);
                    }
                }
            }

            // With a sensor that is not CONNECTED, the tile shows 0 and hides the badge rather
            // than a stale rpm. Without any sensor, the trainer's own rpm from sportData is shown.
            if (sportData == null || (sensor != null && sensor.getConnectionState() != StateDevice.CONNECTED)) {
                imgValue_Signal.setVisibility(View.GONE);

                txtValue.setText(R.string.universaltext_0);
            } else {
                txtValue.setText(String.valueOf(sportData.getRpm()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the third cadence caption with the standard rpm icon. The value comes from
     * sportData.getRpm(), and there is no sensor or threshold logic.
     */
    private void updateAsAVGRPM() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_rpm);
            setIconString(txtInfoValue, R.string.fragment_field_spm_rpm_text_3, R.drawable.icon_color_rpm);
            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getRpm()));
        } catch (Exception e) {
        }
    }


    /**
     * Calorie count from sportData, shown as a raw integer.
     */
    private void updateAsCalorie() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_calorie);
            setIconString(txtInfoValue, R.string.universaltext_kalorien, R.drawable.icon_color_calorie);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getCalorie()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Stroke count from sportData, shown as a raw integer.
     */
    private void updateAsStroke() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_two_row);

            setIconString(txtInfoValue, R.string.universaltext_schlaege, R.drawable.icon_color_two_row);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getStrokes()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Speed tile. When a sensor is chosen for speed, its icon carries a connection overlay, and
     * the value reads 0 until that sensor is CONNECTED.
     */
    private void updateAsSpeed() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_geschwindigkeit));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            Sensor sensor = hometrainer.findSensorForFeatureSupportSpeedAndRecord();

            if (sensor == null) {
                imgValue.setImageResource(R.drawable.icon_color_speedometer);

                setIconString(txtInfoValue, R.string.fragment_field_stroke_speed_text_2, R.drawable.icon_color_speedometer);
            } else {

                Drawable iconDrawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_cadence_bluetooth);
                imgValue.setImageDrawable(iconDrawable);
                setIconString(txtInfoValue, R.string.fragment_field_stroke_speed_text_2, iconDrawable);
            }

            if (sportData == null || (sensor != null && sensor.getConnectionState() != StateDevice.CONNECTED)) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            // Speed is shown with one decimal place through the one-decimal formatter.
            txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getSpeed()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Distance with automatic units. Above 99999 m it shows km with one decimal, from 1000 to
     * 99999 m km with two decimals, and below that whole metres. For example 123456 m becomes
     * 123.456 for the one-decimal formatter, 2500 m becomes 2.5 for the two-decimal one, and 750 m
     * stays 750 m.
     */
    private void updateAsDistance() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_distance);

            setIconString(txtInfoValue, R.string.fragment_field_distance_text_1, R.drawable.icon_color_distance);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            StringBuilder text = new StringBuilder();
            if (sportData.getDistanceInMeter() > 99999) {
                text.append(new MyValueFormatter_Decimal_1Komma().getFormattedValue(((float) sportData.getDistanceInMeter() / 1000.0f)));
                text.append(" ");
                text.append(context.getString(R.string.universaltext_km));
            } else if (sportData.getDistanceInMeter() > 999) {
                text.append(new MyValueFormatter_Decimal_2Komma().getFormattedValue(((float) sportData.getDistanceInMeter() / 1000.0f)));
                text.append(" ");
                text.append(context.getString(R.string.universaltext_km));
            } else {
                text.append(sportData.getDistanceInMeter());
                text.append(" ");
                text.append(context.getString(R.string.universaltext_m));
            }
            // Everything from the first space onward, the unit, is drawn at 30% of the text size.
            txtValue.setText(mySpannableStringBuilder(text.toString(), ' ', 0.3f));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Remaining distance to the target, using the same unit bands as updateAsDistance. Without a
     * distance target, or in Target_Ext mode, it shows the covered distance instead.
     */
    private void updateAsDistanceRest() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_restdistance));

            imgValue.setImageResource(R.drawable.icon_color_distance_rev);

            setIconString(txtInfoValue, R.string.fragment_field_distance_text_1, R.drawable.icon_color_distance_rev);

            // This renderer needs a target even to decide on the fallback, so a missing target
            // shows the placeholder.
            if (sportData == null || sportData.getSportTarget() == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            int targetDistanceValue = sportData.getSportTarget().getDistanceInMeter();
            if (targetDistanceValue == 0 || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Ext) {
                //Keine Distanzvorgabe
                updateAsDistance();
                return;
            }

            // Example: a 5000 m target with 1200 m covered leaves 3800 m, shown as 3.8 km with two
            // decimals. After overshooting, the negative value falls into the metres branch, for
            // example -150 m.
            int remainingDistance = targetDistanceValue - sportData.getDistanceInMeter();
            StringBuilder text = new StringBuilder();
            if (remainingDistance > 99999) {
                text.append(new MyValueFormatter_Decimal_1Komma().getFormattedValue(((float) remainingDistance / 1000.0f)));
                text.append(" ");
                text.append(context.getString(R.string.universaltext_km));
            } else if (remainingDistance > 999) {
                text.append(new MyValueFormatter_Decimal_2Komma().getFormattedValue(((float) remainingDistance / 1000.0f)));
                text.append(" ");
                text.append(context.getString(R.string.universaltext_km));
            } else {
                text.append(remainingDistance);
                text.append(" ");
                text.append(context.getString(R.string.universaltext_m));
            }
            txtValue.setText(mySpannableStringBuilder(text.toString(), ' ', 0.3f));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Shows the goal of the current program section in Target_Ext and Target_FTP sessions. The
     * section at getProgramPos() decides the icon and text by its range type. Other target modes
     * show the placeholder.
     */
    private void updateAsZielAbschnitt() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            // Until real data decides the section type, the icon is the program symbol combined
            // with the overlay used elsewhere for an absent sensor.
            Drawable img = Utils.getCombinatedDrawable(context, R.drawable.icon_black_program, R.drawable.icon_color_overlay_false);
            imgValue.setImageDrawable(img);

            setIconString(txtInfoValue, R.string.universaltext_ziel_abschnitt, img);

            if (sportData == null || sportData.getSportTarget() == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            // The text starts as the placeholder string. It stays that way for section types that
            // the switch below does not format.
            StringBuilder text = new StringBuilder(context.getString(R.string.universaltext_3_lines));
            if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Ext || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_FTP) {
                float bereichWert = sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getBereichWert();

                int imgZielAbschnittId;

                // Time and undefined sections format the value as minutes and seconds plus a
                // minute unit. Distance, calorie and stroke sections round the value to a whole
                // number and add m, kcal or the stroke unit. For example a distance value of 499.6
                // shows as 500 m.
                switch (sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getBereichTyp()) {
                    case Undefiniert:
                    case Time:
                        imgZielAbschnittId = R.drawable.icon_color_duration_rev;

                        MyValueFormatter_Minute_Sekunde_fromSek minuteSekundeFormater = new MyValueFormatter_Minute_Sekunde_fromSek();
                        text = new StringBuilder(minuteSekundeFormater.getFormattedValue(bereichWert) + " " + context.getString(R.string.universaltext_min));
                        break;

                    case Distance:
                        imgZielAbschnittId = R.drawable.icon_color_distance_rev;

                        text = new StringBuilder(Math.round(bereichWert) + " " + context.getString(R.string.universaltext_m));
                        break;

                    case Calorie:
                        imgZielAbschnittId = R.drawable.icon_color_calorie;

                        text = new StringBuilder(Math.round(bereichWert) + " " + context.getString(R.string.universaltext_kcal));
                        break;

                    case Stroke:
                        imgZielAbschnittId = R.drawable.icon_color_two_row;
                        text = new StringBuilder(Math.round(bereichWert) + " " + context.getString(R.string.universaltext_s));
                        break;
                    default:
                        imgZielAbschnittId = R.drawable.icon_black_program;
                        break;
                }
                // The section icon replaces the combined placeholder icon, both in the large image
                // and in the caption.
                Drawable drawable = ContextCompat.getDrawable(context, imgZielAbschnittId);
                imgValue.setImageDrawable(drawable);

                setIconString(txtInfoValue, R.string.universaltext_ziel_abschnitt, drawable);
            } else {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }
            txtValue.setText(mySpannableStringBuilder(text.toString(), ' ', 0.3f));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Shows the current target load from getSollAnzeigeValue with a unit that depends on the
     * target mode. Most modes truncate the value to an integer; for example 152.7 under
     * Target_Heartrate becomes 152 with the bpm unit.
     */
    private void updateAsZielLoad() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            // This combined level icon is shown until the target mode decides the real icon, and
            // it is kept by the default branch.
            Drawable drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_white_level, R.drawable.icon_color_overlay_false);

            imgValue.setImageDrawable(drawable);

            setIconString(txtInfoValue, R.string.universaltext_ziel_abschnitt, drawable);

            if (sportData == null || sportData.getSportTarget() == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }
            StringBuilder text = new StringBuilder(context.getString(R.string.universaltext_3_lines));

            float sollAnzeigeValue = sportData.getSportTarget().getSollAnzeigeValue();
            // Target_FTP and Target_Watt share the power icon and the watt unit.
            switch (sportData.getSportTarget().getSportTargetMode()) {
                case Target_Calories:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_calorie);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_kcal));
                    break;
                case Target_SPM:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_two_row_clock);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_spm));
                    break;
                case Target_RPM:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_rpm);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_rpm));
                    break;
                case Target_Heartrate:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_heartbeat);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_bpm));
                    break;
                case Target_FTP:
                case Target_Watt:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_power);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_w));
                    break;
                case Target_Distance:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_distance);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_km));
                    break;
                case Target_Stroke:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_two_row);
                    text = new StringBuilder((int) sollAnzeigeValue + " " + context.getString(R.string.universaltext_s));
                    break;
                case Target_Speed:
                    drawable = ContextCompat.getDrawable(context, R.drawable.icon_color_speedometer);
                    // Speed is the only mode kept fractional, rounded to one decimal before the
                    // km/h unit is added.
                    text = new StringBuilder(Utils.floatRound(sollAnzeigeValue, 1) + " " + context.getString(R.string.universaltext_kmh));
                    break;
                // Unlisted modes keep the placeholder text together with the combined level icon.
                default:
                    drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_white_level, R.drawable.icon_color_overlay_false);
                    break;
            }

            imgValue.setImageDrawable(drawable);
            setIconString(txtInfoValue, R.string.universaltext_ziel_abschnitt, drawable);
            txtValue.setText(mySpannableStringBuilder(text.toString(), ' ', 0.3f));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Step counter. Hula-hoop trainers get a counter caption and icon, and both kinds read the
     * value from getStrokes().
     */
    private void updateAsSteps() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            if (hometrainer.isHulaHoop()) {
                imgValue.setImageResource(R.drawable.icon_color_rpm_counter_hula);

                setIconString(txtInfoValue, R.string.universaltext_counter, R.drawable.icon_color_rpm_counter_hula);
            } else {
                imgValue.setImageResource(R.drawable.icon_color_steps);

                setIconString(txtInfoValue, R.string.universaltext_schritte, R.drawable.icon_color_steps);
            }

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            txtValue.setText(String.valueOf(sportData.getStrokes()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Level from sportData. Trainers that report hasLevelKommaStelle show one decimal, the others
     * the truncated integer; for example 7.5 shows as one decimal or as 7.
     */
    private void updateAsLevel() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_white_level);

            setIconString(txtInfoValue, R.string.universaltext_level, R.drawable.icon_white_level);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            if (hometrainer.hasLevelKommaStelle()) {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getLevel()));
            } else {
                txtValue.setText(String.valueOf((int) sportData.getLevel()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Gear display. Trainers with a decimal level show it like updateAsLevel. Otherwise, when rear
     * gears are configured, the level is mapped to a front/rear pair; without them the truncated
     * level is shown.
     */
    private void updateAsGears() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_white_level);

            setIconString(txtInfoValue, R.string.universaltext_gear, R.drawable.icon_white_level);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            if (hometrainer.hasLevelKommaStelle()) {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getLevel()));
            } else {
                String gear = String.valueOf((int) sportData.getLevel());
                if (hometrainer.getGearsRear() != null) {
                    // The gear index is level × step level, rounded. For example level 3 with a
                    // step level of 1 picks index 3 and shows front[3]/rear[3].
                    int gearsPos = Math.round(sportData.getLevel() * hometrainer.getStepLevel());
                    StringBuilder gearStr = new StringBuilder();

                    // Indices at or beyond the rear-gear count print "?" on each side, so an
                    // out-of-range level shows as ?/?.
                    if (gearsPos < hometrainer.getGearsRear().length)
                        gearStr.append(hometrainer.getGearsFront()[gearsPos]);
                    else
                        gearStr.append("?");
                    gearStr.append("/");
                    if (gearsPos < hometrainer.getGearsRear().length)
                        gearStr.append(hometrainer.getGearsRear()[gearsPos]);
                    else
                        gearStr.append("?");
                    txtValue.setText(gearStr.toString());
                } else {
                    txtValue.setText(gear);
                }
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Incline from sportData, with one decimal when the trainer reports hasInclineKommaStelle,
     * otherwise truncated to an integer.
     */
    private void updateAsIncline() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_incline);

            setIconString(txtInfoValue, R.string.universaltext_incline, R.drawable.icon_color_incline);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }
            if (hometrainer.hasInclineKommaStelle()) {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getIncline()));
            } else {
                txtValue.setText(String.valueOf((int) sportData.getIncline()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }


    /**
     * The value of getSpeed() goes unchanged into the seconds-based minute–second formatter; no
     * conversion happens in this renderer.
     */
    private void updateAsAvgTime500() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));


            imgValue.setImageResource(R.drawable.icon_color_duration_1);

            setIconString(txtInfoValue, R.string.universaltext_avgtime500, R.drawable.icon_color_duration_1);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            MyValueFormatter_Minute_Sekunde_fromSek minuteSekundeFormater = new MyValueFormatter_Minute_Sekunde_fromSek();
            txtValue.setText(minuteSekundeFormater.getFormattedValue(sportData.getSpeed()));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Converts speed into pace as seconds per distance unit: 3600 / speed. For example a speed of
     * 10 gives 6 minutes, which is 360 s. Zero or negative speed gives a pace of 0.
     */
    private void updateAsPace() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));


            imgValue.setImageResource(R.drawable.icon_color_duration_1);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_0);
                return;
            }

            float paceInSecond = 0;

            // The check guards against dividing by zero or by a negative speed.
            if (sportData.getSpeed() > 0) {
                float paceInMinute = 60f / sportData.getSpeed();
                paceInSecond = 60f * paceInMinute;
            }
            setIconString(txtInfoValue, R.string.universaltext_pace, R.drawable.icon_color_duration_1);

            // Paces above 3599 s are capped as text. This happens whenever the speed is below
            // about 1.0003; for example 0.5 gives 7200 s and shows >59:59.
            if (paceInSecond > 3599) {
                txtValue.setText(">59:59");
            } else {
                MyValueFormatter_Minute_Sekunde_fromSek minuteSekundeFormater = new MyValueFormatter_Minute_Sekunde_fromSek();
                txtValue.setText(minuteSekundeFormater.getFormattedValue(paceInSecond));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Elevation of the track point just after the current program position, truncated to whole
     * metres with a reduced-size unit. Any missing program or empty track shows the placeholder.
     */
    private void updateAsAltitude() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_altitude);

            setIconString(txtInfoValue, R.string.universaltext_altitude, R.drawable.icon_color_altitude);


            if (sportData == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || sportData.getSportTarget().getProgram().getProgramDataTrack() == null || sportData.getSportTarget().getProgram().getProgramDataTrack().isEmpty()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }


            // The next track point is used and clamped to the last one. For example, with 50
            // points and program position 49, index 50 is clamped to 49.
            int trackPos = sportData.getProgramPos() + 1;
            if (trackPos >= sportData.getSportTarget().getProgram().getProgramDataTrack().size())
                trackPos = sportData.getSportTarget().getProgram().getProgramDataTrack().size() - 1;

            int altitude = (int) sportData.getSportTarget().getProgram().getProgramDataTrack().get(trackPos).getElevation();

            StringBuilder value = new StringBuilder(altitude + " " + context.getString(R.string.universaltext_m));
            txtValue.setText(mySpannableStringBuilder(value.toString(), ' ', 0.3f));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Gradient in percent at the same next track point that updateAsAltitude uses. When the target
     * enables slope colouring, the text takes a colour from getColorForSteigung.
     */
    private void updateAsSlopePercent() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_slope);

            setIconString(txtInfoValue, R.string.universaltext_slope_percent, R.drawable.icon_color_slope);

            if (sportData == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || sportData.getSportTarget().getProgram().getProgramDataTrack() == null || sportData.getSportTarget().getProgram().getProgramDataTrack().isEmpty()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            // Same next-point selection as in updateAsAltitude, including clamping to the last
            // point.
            int trackPos = sportData.getProgramPos() + 1;
            if (trackPos >= sportData.getSportTarget().getProgram().getProgramDataTrack().size())
                trackPos = sportData.getSportTarget().getProgram().getProgramDataTrack().size() - 1;

            // The colour input is truncated toward zero, while the text is rounded. For example
            // 3.5 % shows 4 but is coloured as 3.
            int slope = (int) sportData.getSportTarget().getProgram().getProgramDataTrack().get(trackPos).getSteigungInProzent();

            // Rounded half up to whole percent, so 3.5 gives 4 and -2.7 gives -3.
            StringBuilder value = new StringBuilder(((int) Math.round(sportData.getSportTarget().getProgram().getProgramDataTrack().get(trackPos).getSteigungInProzent())) + " " + context.getString(R.string.universaltext_percent));
            txtValue.setText(value.toString());

            if (sportData.getSportTarget().isMapSlopeLinColorAktiv())
                txtValue.setTextColor(getColorForSteigung(slope));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Gradient in degrees, shown with one decimal, at the next track point. The colour, when
     * enabled, still comes from the percent value truncated to an integer.
     */
    private void updateAsSlope() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_angle);

            setIconString(txtInfoValue, R.string.universaltext_slope_grad, R.drawable.icon_color_angle);


            if (sportData == null || sportData.getSportTarget() == null || sportData.getSportTarget().getProgram() == null || sportData.getSportTarget().getProgram().getProgramDataTrack() == null || sportData.getSportTarget().getProgram().getProgramDataTrack().isEmpty()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            int trackPos = sportData.getProgramPos() + 1;
            if (trackPos >= sportData.getSportTarget().getProgram().getProgramDataTrack().size())
                trackPos = sportData.getSportTarget().getProgram().getProgramDataTrack().size() - 1;

            int slope = (int) sportData.getSportTarget().getProgram().getProgramDataTrack().get(trackPos).getSteigungInProzent();

            // The degree value is rounded to one decimal first and then passed through the
            // one-decimal formatter.
            StringBuilder value = new StringBuilder(new MyValueFormatter_Decimal_1Komma().getFormattedValue(Utils.floatRound((float) sportData.getSportTarget().getProgram().getProgramDataTrack().get(trackPos).getSteigungInGrad(), 1)) + " " + context.getString(R.string.universaltext_grad_symbol));
            txtValue.setText(value.toString());

            if (sportData.getSportTarget().isMapSlopeLinColorAktiv())
                txtValue.setTextColor(getColorForSteigung(slope));
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Blood-oxygen tile. The badge is allowed only in the larger layouts and shows signal quality.
     * The value text is written only for the CL_837 sensor type; payloads of other types leave the
     * previous text in place.
     */
    private void updateAsSpO2() {
        try {
            if (layout_selection == LayoutTyp.SMALL || layout_selection == LayoutTyp.FLOAT) {
                imgValue_Signal.setVisibility(View.GONE);
            } else {
                imgValue_Signal.setVisibility(View.VISIBLE);
            }
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            Drawable drawable;
            // A missing sensor gives the icon with the "absent" overlay; otherwise the overlay
            // reflects the connection state.
            Sensor sensor = hometrainer.findSensorForFeatureSupportSpO2();
            if (sensor != null) {
                drawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_blood_oxygen);
            } else {
                drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_color_blood_oxygen, R.drawable.icon_color_overlay_false);
            }
            imgValue.setImageDrawable(drawable);

            setIconString(txtInfoValue, R.string.universaltext_spo2, drawable);

            if (sensorData == null || sensor == null) {
                imgValue_Signal.setVisibility(View.GONE);

                txtValue.setText(R.string.universaltext_3_lines);
                return;
            } else if (sensorData.getSensorType() == SensorType.BT_BLOOD_OXYGEN_CL_837) {

                // Only 4-element payloads are interpreted. Any other length hides the badge and
                // shows the placeholder.
                if (sensorData.getDataArray().length == 4) {
                    boolean signalValid = false;
                    if ((int) sensorData.getDataArray()[1] == 1) {
                        signalValid = true;
                    }

                    // Element 0 equal to 0 shows the contact message. Element 1 equal to 0 shows
                    // the face-up message. Otherwise element 3 is shown with a reduced-size
                    // percent unit.
                    if ((int) sensorData.getDataArray()[0] == 0) {
                        txtValue.setText(R.string.universaltext_contact);
                    } else if ((int) sensorData.getDataArray()[1] == 0) {
                        txtValue.setText(R.string.universaltext_face_up);
                    } else {
                        StringBuilder value = new StringBuilder(((int) sensorData.getDataArray()[3]) + " " + context.getString(R.string.universaltext_percent));
                        txtValue.setText(mySpannableStringBuilder(value.toString(), ' ', 0.3f));
                    }

                    int signal = (int) sensorData.getDataArray()[3];
                    // The signal badge is drawn only when element 1 is 1; any other value there
                    // shows the error badge. Element 3 is banded as 0, 1–4, 5–9, 10–14 and 15 or
                    // more; for example 12 selects the 075 badge.
                    if (signalValid) {
                        if (signal == 0) {
                            imgValue_Signal.setImageResource(R.drawable.icon_black_signal_000);
                        } else if (signal < 5) {
                            imgValue_Signal.setImageResource(R.drawable.icon_black_signal_025);
                        } else if (signal < 10) {
                            imgValue_Signal.setImageResource(R.drawable.icon_black_signal_050);
                        } else if (signal < 15) {
                            imgValue_Signal.setImageResource(R.drawable.icon_black_signal_075);
                        } else {
                            imgValue_Signal.setImageResource(R.drawable.icon_black_signal_100);
                        }
                    } else {
                        imgValue_Signal.setImageResource(R.drawable.icon_black_signal_err);
                    }
                } else {
                    imgValue_Signal.setVisibility(View.GONE);
                    txtValue.setText(R.string.universaltext_3_lines);
                }
            }

        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * HRV tile for Bluetooth or ANT+ RR-interval payloads. It shows the last element of the array
     * in milliseconds and remembers it. When that element is 0, it shows the remembered value with
     * an asterisk.
     */
    private void updateAsHRV() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            Drawable drawable;
            Sensor sensor = hometrainer.findSensorForFeatureSupportHRV();
            if (sensor != null) {
                drawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_hrv);
            } else {
                drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_color_hrv, R.drawable.icon_color_overlay_false);
            }
            imgValue.setImageDrawable(drawable);
            setIconString(txtInfoValue, R.string.universaltext_hrv, drawable);

            // With no sensor or no payload yet, the placeholder is shown. Payloads of other sensor
            // types leave the text unchanged.
            if (sensorData == null || sensor == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            } else if (sensorData.getSensorType() == SensorType.BT_RR_INTERVAL || sensorData.getSensorType() == SensorType.ANT_PLUS_RR_INTERVAL) {
                if (sensorData.getDataArray().length < 1) {
                    txtValue.setText(R.string.universaltext_3_lines);
                    return;
                }

                int hrv;
                StringBuilder txtHRV;
                if (sensorData.getDataArray() != null && sensorData.getDataArray().length != 0) {
                    // Example: a packet of [800, 812] shows 812 and stores it. A following packet
                    // of [0] shows 812 with the asterisk marker.
                    hrv = (int) sensorData.getDataArray()[sensorData.getDataArray().length - 1];

                    if (hrv == 0) {
                        txtHRV = new StringBuilder(lastHRV + " *" + context.getString(R.string.universaltext_ms));
                    } else {
                        lastHRV = hrv;
                        txtHRV = new StringBuilder(hrv + "  " + context.getString(R.string.universaltext_ms));
                    }
                } else {
                    txtHRV = new StringBuilder(lastHRV + " *" + context.getString(R.string.universaltext_ms));
                }
                // The reduced-size span starts at the first space, so the asterisk and the unit
                // are both drawn small.
                txtValue.setText(mySpannableStringBuilder(txtHRV.toString(), ' ', 0.3f));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Temperature tile. It accepts only 3-element payloads of the wrist/body temperature type and
     * shows element 2 rounded to one decimal with a reduced-size °C unit.
     */
    private void updateAsTemp() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            Drawable drawable;
            Sensor sensor = hometrainer.findSensorForFeatureSupportTemp();
            if (sensor != null) {
                drawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_temp);
            } else {
                drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_color_temp, R.drawable.icon_color_overlay_false);
            }
            imgValue.setImageDrawable(drawable);
            setIconString(txtInfoValue, R.string.universaltext_temp, drawable);

            if (sensorData == null || sensor == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            } else if (sensorData.getSensorType() == SensorType.BT_TEMP_ENVIRONMENT_WRIST_BODY) {
                // Any other array length shows the placeholder, even when the sensor type matches.
                if (sensorData.getDataArray().length != 3) {
                    txtValue.setText(R.string.universaltext_3_lines);
                    return;
                }

                StringBuilder value = new StringBuilder(new MyValueFormatter_Decimal_1Komma().getFormattedValue(Utils.floatRound(sensorData.getDataArray()[2], 1)) + " " + context.getString(R.string.universaltext_grad_celcius));
                txtValue.setText(mySpannableStringBuilder(value.toString(), ' ', 0.3f));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }


    /**
     * ECG trace. The value text is swapped for the chart, and each Polar ECG packet is appended as
     * time-stamped samples. The view scrolls to keep about the newest 400 samples in sight, and
     * the data is trimmed to 600 samples.
     */
    private void updateAsECG() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            Drawable drawable;
            Sensor sensor = hometrainer.findSensorForFeatureSupportECG();
            if (sensor != null) {
                drawable = getSensorStateDrawable(context, sensor.getConnectionState(), R.drawable.icon_color_ecg);
            } else {
                drawable = Utils.getCombinatedDrawable(context, R.drawable.icon_color_ecg, R.drawable.icon_color_overlay_false);
            }
            imgValue.setImageDrawable(drawable);
            setIconString(txtInfoValue, R.string.universaltext_ecg, drawable);

            // Without a sensor or payload the text view returns and the chart hides, so the tile
            // falls back to the placeholder.
            if (sensorData == null || sensor == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                txtValue.setVisibility(View.VISIBLE);
                chartValue.setVisibility(View.INVISIBLE);
                return;
            } else if (sensorData.getSensorType() == SensorType.BT_ECG_POLAR) {
                // At least one rate value and one sample are needed, so any payload shorter than 2
                // elements shows the placeholder.
                if (sensorData.getDataArray().length < 2) {
                    txtValue.setText(R.string.universaltext_3_lines);
                    txtValue.setVisibility(View.VISIBLE);
                    chartValue.setVisibility(View.INVISIBLE);
                    return;
                }

                txtValue.setVisibility(View.INVISIBLE);
                chartValue.setVisibility(View.VISIBLE);

                // The first packet fixes time zero, and later packet stamps are converted from
                // milliseconds to seconds relative to it.
                if (startTimeStamp == 0)
                    startTimeStamp = sensorData.getTimeStamp();
                float localTimeStamp = (sensorData.getTimeStamp() - startTimeStamp) / 1000.0f;
                // First array element is the sample rate, the rest are samples
                float cycle = 1.0f / sensorData.getDataArray()[0];
                // The last sample gets the packet time, and earlier ones step back by one sample
                // period. For example, with a rate of 130 and 5 samples at 2.0 s, x runs from
                // about 1.969 up to 2.0 in steps of about 0.0077.
                int countElements = sensorData.getDataArray().length - 1;
                float[] xValues = new float[countElements];
                for (int n = countElements - 1; n >= 0; n--) {
                    xValues[n] = localTimeStamp;
                    localTimeStamp -= cycle;
                }
                LineData lineData = chartValue.getData();
                if (lineData != null) {
                    for (int n = 0; n < countElements; n++) {
                        // x values are rounded to 4 decimals before each entry goes into dataset
                        // 0.
                        xValues[n] = Utils.floatRound(xValues[n], 4);
                        lineData.addEntry(new Entry(xValues[n], sensorData.getDataArray()[n + 1]), 0);
                    }
                    chartValue.notifyDataSetChanged();
                    // notifyDataSetChanged has to come before the view range and move calls so the
                    // chart works on the updated bounds. The visible window is capped at 3 x
                    // units.
                    chartValue.setVisibleXRangeMaximum((float) 3.0);

                    float scrollPos = 0;
                    // Example: with 650 entries the view scrolls to the x of entry 250, leaving
                    // the newest 400 in view. At 400 or fewer entries it stays at 0.
                    if (lineData.getDataSetByIndex(0).getEntryCount() > 400) {
                        int xScroll = lineData.getDataSetByIndex(0).getEntryCount() - 400;
                        scrollPos = lineData.getDataSetByIndex(0).getEntryForIndex(xScroll).getX();
                    }
                    chartValue.moveViewToAnimated(scrollPos, 0f, lineData.getDataSetByIndex(0).getAxisDependency(), 200);

                    // Trimming runs after the scroll. From 650 entries, 50 are removed from the
                    // front, leaving 600.
                    if (lineData.getDataSetByIndex(0).getEntryCount() > 600) {
                        int removeCount = lineData.getDataSetByIndex(0).getEntryCount() - 600;
                        for (int n = 0; n < removeCount; n++) {
                            lineData.getDataSetByIndex(0).removeFirst();
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Returns the icon with a connection overlay. NONE and ERROR get the error overlay.
     * CONNECTING, PROTOCOL_CONNECTING and SEARCHING get the search overlay. Any other state
     * returns the plain icon.
     */
    public static Drawable getSensorStateDrawable(Context context, StateDevice connectionState, int id) {
        // The plain icon is reset to full opacity because it is returned unchanged for any state
        // not listed in the switch.
        Drawable bluetoothDrawable = ContextCompat.getDrawable(context, id);
        if (bluetoothDrawable != null)
            bluetoothDrawable.setAlpha(255);
        switch (connectionState) {
            case NONE:
                bluetoothDrawable = Utils.getCombinatedDrawable(context, id, R.drawable.icon_color_overlay_error);
                break;
            case CONNECTING:
                bluetoothDrawable = Utils.getCombinatedDrawable(context, id, R.drawable.icon_color_overlay_search);
                break;
            case PROTOCOL_CONNECTING:
                bluetoothDrawable = Utils.getCombinatedDrawable(context, id, R.drawable.icon_color_overlay_search);
                break;
            case ERROR:
                bluetoothDrawable = Utils.getCombinatedDrawable(context, id, R.drawable.icon_color_overlay_error);
                break;
            case SEARCHING:
                bluetoothDrawable = Utils.getCombinatedDrawable(context, id, R.drawable.icon_color_overlay_search);
                break;
        }
        return bluetoothDrawable;
    }

    /**
     * Shows the gradient in degrees from the broadcast payload. Like all broadcast tiles it
     * redraws only through updateField, which first requires sportData with a target.
     */
    private void updateAsBroadcastSlope() {
        try {
            imgValue_Signal.setVisibility(View.GONE);
            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_angle);

            setIconString(txtInfoValue, R.string.universaltext_slope_grad, R.drawable.icon_color_angle);


            // The receive flag gates the value; without it the placeholder shows whatever getGrad
            // holds.
            if (sportBroadcast == null || !sportBroadcast.isReceiveGrad()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            float grad = (float) sportBroadcast.getGrad();
            StringBuilder value = new StringBuilder(new MyValueFormatter_Decimal_1Komma().getFormattedValue(Utils.floatRound(grad, 1)) + " " + context.getString(R.string.universaltext_grad_symbol));
            txtValue.setText(value.toString());
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Level from the broadcast payload, formatted with the same decimal rule as updateAsLevel, and
     * shown only when the level flag is set.
     */
    private void updateAsBroadcastLevel() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_white_level);

            setIconString(txtInfoValue, R.string.universaltext_level, R.drawable.icon_white_level);

            if (sportBroadcast == null || !sportBroadcast.isReceiveLevel()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }
            if (hometrainer.hasLevelKommaStelle()) {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportBroadcast.getLevel()));
            } else {
                txtValue.setText(String.valueOf((int) sportBroadcast.getLevel()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Incline from the broadcast payload, shown only when the incline flag is set. The decimal
     * rule follows the trainer's hasInclineKommaStelle.
     */
    private void updateAsBroadcastIncline() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_incline);

            setIconString(txtInfoValue, R.string.universaltext_incline, R.drawable.icon_color_incline);

            if (sportBroadcast == null || !sportBroadcast.isReceiveIncline()) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            if (hometrainer.hasInclineKommaStelle()) {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportBroadcast.getIncline()));
            } else {
                txtValue.setText(String.valueOf((int) sportBroadcast.getIncline()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Speed from the broadcast payload with one decimal, or the placeholder when the speed flag is
     * not set.
     */
    private void updateAsBroadcastSpeed() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtInfoValue.setContentDescription(context.getString(R.string.universaltext_geschwindigkeit));

            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_speedometer);

            setIconString(txtInfoValue, R.string.fragment_field_stroke_speed_text_2, R.drawable.icon_color_speedometer);

            if (sportBroadcast == null || !sportBroadcast.isReceiveSpeed()) {
                txtValue.setText(R.string.universaltext_3_lines);
            } else {
                txtValue.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportBroadcast.getSpeed()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Watt from the broadcast payload. Unlike the other broadcast tiles, a missing value shows "0"
     * rather than the placeholder.
     */
    private void updateAsBroadcastWatt() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));


            imgValue.setImageResource(R.drawable.icon_color_power);

            setIconString(txtInfoValue, R.string.universaltext_watt, R.drawable.icon_color_power);

            if (sportBroadcast == null || !sportBroadcast.isReceiveWatt()) {
                txtValue.setText(R.string.universaltext_0);
            } else {
                txtValue.setText(String.valueOf(sportBroadcast.getWatt()));
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Broadcast server status. The icon switches to the connected variant when a broadcast device
     * is set and non-empty. The text shows the broadcast name while broadcasting is active,
     * otherwise the "off" string.
     */
    private void updateAsBroadcastServerState() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_advertise);
            setIconString(txtInfoValue, R.string.universaltext_status, R.drawable.icon_color_advertise);

            if (hometrainer == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }
            // The icon and caption are drawn a second time here only in the connected case;
            // otherwise the plain advertise icon from above remains.
            if (hometrainer.getBroadcastDevice() != null && !hometrainer.getBroadcastDevice().isEmpty()) {
                imgValue.setImageResource(R.drawable.icon_color_advertise_connected);
                setIconString(txtInfoValue, R.string.universaltext_status, R.drawable.icon_color_advertise_connected);
            }

            StringBuilder text = new StringBuilder();

            if (hometrainer.isBroadcastAktiv()) {
                text.append(hometrainer.getBroadcastName());
            } else {
                text.append(context.getString(R.string.universaltext_aus));
            }
            txtValue.setText(text);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Play mode received over broadcast, shown only when broadcasting is active and a broadcast
     * device is set. Otherwise the placeholder string remains.
     */
    private void updateAsBroadcastPlaymode() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_color_action);
            setIconString(txtInfoValue, R.string.universaltext_receive, R.drawable.icon_color_action);

            if (sportBroadcast == null || hometrainer == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            String state = context.getString(R.string.universaltext_3_lines);
            if (hometrainer.isBroadcastAktiv() && hometrainer.getBroadcastDevice() != null) {
                // getAktiv() values map as 1 run, 2 pause and 3 start; any other value reads as
                // stop.
                switch (sportBroadcast.getAktiv()) {
                    case 1:
                        state = context.getString(R.string.universalstring_run);
                        break;
                    case 2:
                        state = context.getString(R.string.universaltext_pause);
                        break;
                    case 3:
                        state = context.getString(R.string.universaltext_start);
                        break;
                    default:
                        state = context.getString(R.string.universaltext_stop);

                }
            }
            txtValue.setText(state);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Local session state from sportData.getAktiv(): 1 is active, 2 is pause, and any other value
     * is stop.
     */
    private void updateAsBroadcastClientState() {
        try {
            imgValue_Signal.setVisibility(View.GONE);

            txtInfoValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));
            txtValue.setTextColor(context.getResources().getColor(R.color.sportActivity_TextColor_Med));

            imgValue.setImageResource(R.drawable.icon_white_setting_wire);
            setIconString(txtInfoValue, R.string.universaltext_status, R.drawable.icon_white_setting_wire);

            if (sportData == null) {
                txtValue.setText(R.string.universaltext_3_lines);
                return;
            }

            String state;
            switch (sportData.getAktiv()) {
                case 1:
                    state = context.getString(R.string.universaltext_aktiv);
                    break;
                case 2:
                    state = context.getString(R.string.universaltext_pause);
                    break;
                default:
                    state = context.getString(R.string.universaltext_stop);
            }

            txtValue.setText(state);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }


    /**
     * Maps a gradient in percent to a colour along the HSV hue range from red (0°) to green
     * (120°), at full saturation and value.
     */
    int getColorForSteigung(double steigung) {
        int color;
        float a = 1.2f;

        int b = 10;
        // f = (10 − gradient) × 5, truncated and then clamped to 0–100. A gradient of 10 gives 0,
        // 0 gives 50, 4 gives 30, and −10 gives 100.
        int f = (int) ((b - (float) steigung) * 5);
        f = Math.max(0, Math.min(100, f));

        // The hue is f × 1.2 degrees. The examples above give 0° (red), 60° (yellow), 36° and 120°
        // (green). Gradients steeper than 10 % stay red, and those below −10 % stay green.
        float v = f * a;
        color = Color.HSVToColor(new float[]{v, 1, 1});

        return color;
    }


    /**
     * Shrinks the text from the first occurrence of c to the end, to the given fraction of its
     * size. For example "12.3 km" with ' ' and 0.3 draws " km" at 30%.
     */
    private SpannableStringBuilder mySpannableStringBuilder(String text, char c, float size) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        final RelativeSizeSpan bigSizeText = new RelativeSizeSpan(size);
        // Text without the marker character comes back unstyled.
        if (text.indexOf(c) == -1) {
            return sb;
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from spreading to text inserted at its edges. It
        // makes no difference here, because the builder is used once and not edited.
        sb.setSpan(bigSizeText, text.indexOf(c), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
