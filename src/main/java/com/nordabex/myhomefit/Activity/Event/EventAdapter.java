/*
 * Turns a list of EventItem records into RecyclerView rows of many kinds: titles, plain and lap
 * values, several styles of CombinedChart, images, a route map, a read-only self-evaluation
 * (smiley plus RPE slider) and text. setData stores the list and asks for a full refresh. The
 * item's type number then serves as the view type: onCreateViewHolder picks a layout and a holder
 * class for it, and each holder's constructor applies the fixed styling for that row kind.
 * onBindViewHolder casts the holder back to that class and applies the item's values. The map
 * holder receives its GoogleMap asynchronously and shares the route with the bind step through the
 * MapView tag, so the route is drawn by whichever of the two runs last.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_Millis_fromMillis;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.hsalf.smileyrating.SmileyRating;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One number, EventItem.type, decides the view type, the layout and the holder class.
 * onCreateViewHolder and onBindViewHolder must therefore agree on which holder class each type
 * gets; if they don't, the cast in onBindViewHolder throws ClassCastException when the row is
 * bound.
 */
@SuppressWarnings("ConstantConditions")
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 and nothing is bound before setData is
     * first called.
     */
    private ArrayList<com.nordabex.myhomefit.Activity.Event.EventItem> dataSet = new ArrayList<>();

    /**
     * Keeps the caller's list by reference instead of copying it, so later changes to that list
     * are read at the next bind. After changing the list without calling this method again, the
     * caller has to notify the adapter itself; this method is the adapter's only call to a notify
     * method.
     */
    public void setData(ArrayList<com.nordabex.myhomefit.Activity.Event.EventItem> dataSet) {
        this.dataSet = dataSet;

        // A full refresh: the item count is read again and every visible row is rebound, because
        // no information about which items changed is available here.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Each known type is passed through unchanged, so the view type given to
        // onCreateViewHolder is the EventItem.type value itself. For example, an item of type
        // LAYOUT_MAPS yields view type LAYOUT_MAPS and is later given a ViewHolder_Maps.
        switch (dataSet.get(position).type) {
            case EventItem.LAYOUT_TITLE:
                return EventItem.LAYOUT_TITLE;
            case EventItem.LAYOUT_SUBTITLE_WITH_DEVIDER:
                return EventItem.LAYOUT_SUBTITLE_WITH_DEVIDER;
            case EventItem.LAYOUT_SUBTITLE_WITHOUT_DEVIDER:
                return EventItem.LAYOUT_SUBTITLE_WITHOUT_DEVIDER;
            case EventItem.LAYOUT_VALUE:
                return EventItem.LAYOUT_VALUE;
            case EventItem.LAYOUT_VALUE_LAP:
                return EventItem.LAYOUT_VALUE_LAP;
            case EventItem.LAYOUT_CHART:
                return EventItem.LAYOUT_CHART;
            case EventItem.LAYOUT_IMAGE:
                return EventItem.LAYOUT_IMAGE;
            case EventItem.LAYOUT_MAPS:
                return EventItem.LAYOUT_MAPS;
            case EventItem.LAYOUT_CHART_WITH_XAXIS:
                return EventItem.LAYOUT_CHART_WITH_XAXIS;
            case EventItem.LAYOUT_CHART_WITH_YAXISASTIME:
                return EventItem.LAYOUT_CHART_WITH_YAXISASTIME;
            case EventItem.LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS:
                return EventItem.LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS;
            case EventItem.LAYOUT_CHART_MID_WITH_YAXISASTIME:
                return EventItem.LAYOUT_CHART_MID_WITH_YAXISASTIME;
            case EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME:
                return EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME;
            case EventItem.LAYOUT_BOTTOM:
                return EventItem.LAYOUT_BOTTOM;
            case EventItem.LAYOUT_SELF_EVALUATION:
                return EventItem.LAYOUT_SELF_EVALUATION;
            case EventItem.LAYOUT_TEXT:
                return EventItem.LAYOUT_TEXT;
        }

        // A type value not listed above yields -1, which matches no case in onCreateViewHolder.
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false because RecyclerView adds the row to the
        // parent itself. The parent is still passed so that the layout parameters of the XML root
        // element are applied.
        switch (viewType) {
            case EventItem.LAYOUT_TITLE:
                View view_title = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_title, parent, false);
                return new ViewHolder_Title(view_title);
            // The three title-like types share ViewHolder_Title but use different layouts. Each of
            // those layouts must contain the three view ids that ViewHolder_Title looks up.
            case EventItem.LAYOUT_SUBTITLE_WITH_DEVIDER:
                View view_subtitle = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_subtitle, parent, false);
                return new ViewHolder_Title(view_subtitle);
            case EventItem.LAYOUT_SUBTITLE_WITHOUT_DEVIDER:
                View view_subtext = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_subtext, parent, false);
                return new ViewHolder_Title(view_subtext);
            case EventItem.LAYOUT_VALUE:
                View view_value = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_value, parent, false);
                return new ViewHolder_Value(view_value);
            case EventItem.LAYOUT_VALUE_LAP:
                View view_value_lap = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_value_lap, parent, false);
                return new ViewHolder_Lap_Value(view_value_lap);
            // listitem_layout_chart is also inflated for LAYOUT_CHART_WITH_XAXIS,
            // LAYOUT_CHART_WITH_YAXISASTIME and LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS. These four
            // types differ only in the holder constructor that styles the chart and in their
            // branch of onBindViewHolder.
            case EventItem.LAYOUT_CHART:
                View view_chart = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart, parent, false);
                return new ViewHolder_Chart(view_chart);
            case EventItem.LAYOUT_IMAGE:
                View view_image = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_image, parent, false);
                return new ViewHolder_Image(view_image);
            case EventItem.LAYOUT_MAPS:
                View view_maps = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_maps, parent, false);
                return new ViewHolder_Maps(view_maps);
            case EventItem.LAYOUT_CHART_WITH_XAXIS:
                View view_chart_with_axis = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart, parent, false);
                return new ViewHolder_Chart_withxAxis(view_chart_with_axis);
            case EventItem.LAYOUT_CHART_WITH_YAXISASTIME:
                View view_chart_with_axis_as_time = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart, parent, false);
                return new ViewHolder_Chart_withyAxisAsTime(view_chart_with_axis_as_time);
            case EventItem.LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS:
                View view_chart_with_axis_as_time_in_millis = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart, parent, false);
                return new ViewHolder_Chart_withyAxisAsTimeInMillis(view_chart_with_axis_as_time_in_millis);
            case EventItem.LAYOUT_CHART_MID_WITH_YAXISASTIME:
                // The mid and small chart rows use their own layouts, which must contain both a
                // chartEventitem and a txtEventitem view, because their holders and their bind
                // branches use both.
                View view_mid_chart_with_title = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart_mid, parent, false);
                return new ViewHolder_Chart_Mid_withyAxisAsTime(view_mid_chart_with_title);
            case EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME:
                View view_small_chart_without_axis_xaxis = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_chart_small, parent, false);
                return new ViewHolder_Chart_Small_withyAxisAsTime(view_small_chart_without_axis_xaxis);
            // ViewHolder_Bottom looks up no views, and onBindViewHolder has no case for this type,
            // so the row always shows its inflated layout unchanged.
            case EventItem.LAYOUT_BOTTOM:
                View view_bottom = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_bottom, parent, false);
                return new ViewHolder_Bottom(view_bottom);
            case EventItem.LAYOUT_SELF_EVALUATION:
                View view_self_evaluation = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_self_evaluation, parent, false);
                return new ViewHolder_Self_Evaluation(view_self_evaluation);
            case EventItem.LAYOUT_TEXT:
                View view_text = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_layout_text, parent, false);
                return new ViewHolder_Text(view_text);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

        // position runs from 0 to getItemCount() - 1 as long as dataSet is not replaced or shrunk
        // between the count and the bind.
        final EventItem object = dataSet.get(position);

        // The row's context supplies the strings, string arrays and resources used below. The
        // delayed callbacks in the self-evaluation case also capture it.
        Context context = viewHolder.itemView.getContext();

        // A null entry leaves the recycled row exactly as its previous bind left it.
        if (object != null) {
            // RecyclerView reuses a holder only for items of the same view type. Each property a
            // case sets on one item therefore stays on the view for the next item in that holder,
            // unless that case resets or sets it again.
            switch (object.type) {
                case EventItem.LAYOUT_TITLE:
                case EventItem.LAYOUT_SUBTITLE_WITHOUT_DEVIDER:

                    ViewHolder_Title viewHolder_title = (ViewHolder_Title) viewHolder;
                    viewHolder_title.txtEventitem_Titel.setText(object.getTitle());

                    // Hiding the icon first clears any state from a recycled row. The icon becomes
                    // visible again only if the item asks for zoom or edit.
                    viewHolder_title.imgEventitem_Edit.setVisibility(View.GONE);
                    if (object.isZoomVisible()) {
                        viewHolder_title.imgEventitem_Edit.setVisibility(View.VISIBLE);
                        viewHolder_title.imgEventitem_Edit.setImageResource(R.drawable.icon_white_lupe);
                        viewHolder_title.imgEventitem_Edit.setContentDescription(context.getString(R.string.universaltext_zoom));
                    }
                    // This is checked after zoom, so when both flags are set the edit image
                    // replaces the magnifier. The zoom content description set above stays on the
                    // view in that case.
                    if (object.isEditVisible()) {
                        viewHolder_title.imgEventitem_Edit.setVisibility(View.VISIBLE);
                        viewHolder_title.imgEventitem_Edit.setImageResource(R.drawable.icon_white_edit);
                    }

                    // A click forwards to the item's own callback. When the item has no callback,
                    // this bind sets no listener.
                    if (object.getEditZoomCallback() != null) {
                        viewHolder_title.imgEventitem_Edit.setOnClickListener(view -> object.getEditZoomCallback().onClick());
                    }

                    // A color of 0 means no color: the background keeps whatever the layout or an
                    // earlier bind gave it.
                    if (object.getColor() != 0) {
                        viewHolder_title.txtEventitem_Background.setBackgroundColor(object.getColor());
                    }
                    break;

                // Subtitle rows with a divider ignore the item's zoom, edit and callback settings.
                // Their icon is always hidden.
                case EventItem.LAYOUT_SUBTITLE_WITH_DEVIDER:
                    ViewHolder_Title viewHolder_subtitle = (ViewHolder_Title) viewHolder;
                    viewHolder_subtitle.txtEventitem_Titel.setText(object.getTitle());
                    viewHolder_subtitle.imgEventitem_Edit.setVisibility(View.GONE);
                    if (object.getColor() != 0) {
                        viewHolder_subtitle.txtEventitem_Background.setBackgroundColor(object.getColor());
                    }

                    break;


                // The name, value and unit strings are shown exactly as the item holds them; no
                // formatting happens here.
                case EventItem.LAYOUT_VALUE:
                    ViewHolder_Value viewHolder_value = (ViewHolder_Value) viewHolder;
                    viewHolder_value.txtEventitem_ValueName.setText(object.getValueName());
                    viewHolder_value.txtEventitem_Value.setText(object.getValue());
                    viewHolder_value.txtEventitem_ValueUnit.setText(object.getValueUnit());
                    break;

                case EventItem.LAYOUT_VALUE_LAP:
                    // The spoken text for value 1 is the universaltext_zeit word, a space, then
                    // the value with every colon turned into a space, so "5:30" is read as "5 30".
                    // The visible text keeps the colon.
                    String contentDescription = (context.getString(R.string.universaltext_zeit) + " " + object.getLap_1_value().replace(":", " "));

                    ViewHolder_Lap_Value viewHolder_lap_value = (ViewHolder_Lap_Value) viewHolder;
                    viewHolder_lap_value.txtEventitem_Lap_1_Value.setText(object.getLap_1_value());
                    viewHolder_lap_value.txtEventitem_Lap_1_Value.setContentDescription(contentDescription);

                    viewHolder_lap_value.txtEventitem_Lap_1_ValueUnit.setText(object.getLap_1_valueUnit());

                    // The same pattern is used for value 2 with the universaltext_meter word; the
                    // contentDescription variable is reused for each field.
                    contentDescription = (context.getString(R.string.universaltext_meter) + " " + object.getLap_2_value().replace(":", " "));
                    viewHolder_lap_value.txtEventitem_Lap_2_Value.setText(object.getLap_2_value());
                    viewHolder_lap_value.txtEventitem_Lap_2_Value.setContentDescription(contentDescription);
                    viewHolder_lap_value.txtEventitem_Lap_2_ValueUnit.setText(object.getLap_2_valueUnit());

                    // Values 3 and 4 both use the universaltext_pace word in their spoken text.
                    contentDescription = (context.getString(R.string.universaltext_pace) + " " + object.getLap_3_value().replace(":", " "));
                    viewHolder_lap_value.txtEventitem_Lap_3_Value.setText(object.getLap_3_value());
                    viewHolder_lap_value.txtEventitem_Lap_3_Value.setContentDescription(contentDescription);
                    viewHolder_lap_value.txtEventitem_Lap_3_ValueUnit.setText(object.getLap_3_valueUnit());

                    contentDescription = (context.getString(R.string.universaltext_pace) + " " + object.getLap_4_value().replace(":", " "));
                    viewHolder_lap_value.txtEventitem_Lap_4_Value.setText(object.getLap_4_value());
                    viewHolder_lap_value.txtEventitem_Lap_4_Value.setContentDescription(contentDescription);
                    viewHolder_lap_value.txtEventitem_Lap_4_ValueUnit.setText(object.getLap_4_valueUnit());

                    break;

                case EventItem.LAYOUT_CHART:
                    ViewHolder_Chart viewHolder_chart = (ViewHolder_Chart) viewHolder;
                    // Both bounds are reset before the minimum is set, so a recycled chart does
                    // not keep a maximum from its previous item. When getChartMax() is 0, the
                    // chart library then calculates the maximum from the data.
                    viewHolder_chart.chartEventitem.getAxisLeft().resetAxisMinimum();
                    viewHolder_chart.chartEventitem.getAxisLeft().resetAxisMaximum();
                    viewHolder_chart.chartEventitem.getAxisLeft().setAxisMinimum(object.getChartMin());
                    if (object.getChartMax() != 0) {
                        viewHolder_chart.chartEventitem.getAxisLeft().setAxisMaximum(object.getChartMax());
                    }
                    // The chart takes the item's data, and invalidate requests a redraw with the
                    // new bounds.
                    viewHolder_chart.chartEventitem.setData(object.getChartData());
                    viewHolder_chart.chartEventitem.invalidate();
                    break;

                case EventItem.LAYOUT_IMAGE:
                    ViewHolder_Image viewHolder_image = (ViewHolder_Image) viewHolder;
                    viewHolder_image.imageEventitem.setImageDrawable(object.getDrawable());
                    break;

                case EventItem.LAYOUT_MAPS:
                    ViewHolder_Maps viewHolder_maps = (ViewHolder_Maps) viewHolder;
                    viewHolder_maps.bindView(position,object.getLatLngs());
                    break;


                case EventItem.LAYOUT_CHART_WITH_XAXIS:
                    ViewHolder_Chart_withxAxis viewHolder_with_Axis = (ViewHolder_Chart_withxAxis) viewHolder;
                    viewHolder_with_Axis.chartEventitem.getAxisLeft().resetAxisMinimum();
                    viewHolder_with_Axis.chartEventitem.getAxisLeft().resetAxisMaximum();
                    // The minimum is applied only after the reset above, so a recycled chart does
                    // not keep the previous item's minimum.
                    viewHolder_with_Axis.chartEventitem.getAxisLeft().setAxisMinimum(object.getChartMin());

                    // X labels are looked up by index in the item's list: values 2.0 and 2.9 both
                    // show element 2. A value equal to or greater than the list size shows an
                    // empty label.
                    viewHolder_with_Axis.chartEventitem.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            int int_value = (int) value;
                            if (int_value < object.getList_xAchse().size())
                                return object.getList_xAchse().get(int_value);
                            else
                                return "";
                        }
                    });

                    if (object.getChartMax() != 0) {
                        viewHolder_with_Axis.chartEventitem.getAxisLeft().setAxisMaximum(object.getChartMax());
                    }

                    // With isyAxisKommastelle, the label shows one decimal place taken from the
                    // last digit. Value 470 with getyAxisTeiler() 2 gives 235, which is shown as
                    // "23" + "." + "5" = "23.5". Both parts are truncated, not rounded, so 235.9
                    // also shows "23.5".
                    if (object.isyAxisKommastelle()) {
                        viewHolder_with_Axis.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return ((int) (value / object.getyAxisTeiler() / 10)) + "." + ((int) ((value / object.getyAxisTeiler()) % 10));
                            }
                        });
                    } else {
                        // Without a decimal place, the value is divided and then truncated: 130
                        // with a divisor of 60 shows "2".
                        viewHolder_with_Axis.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.valueOf((int) (value / object.getyAxisTeiler()));
                            }
                        });
                    }


                    viewHolder_with_Axis.chartEventitem.setData(object.getChartData());
                    viewHolder_with_Axis.chartEventitem.invalidate();
                    break;

                case EventItem.LAYOUT_CHART_WITH_YAXISASTIME:

                    ViewHolder_Chart_withyAxisAsTime viewHolder_chart_AsTime = (ViewHolder_Chart_withyAxisAsTime) viewHolder;
                    // The minimum always comes from the item. The maximum is set only when the
                    // item gives a nonzero value.
                    viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setAxisMinimum(object.getChartMin());

                    if (object.getChartMax() != 0) {
                        viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setAxisMaximum(object.getChartMax());
                    }

                    if (object.isyAxisKommastelle()) {
                        viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return ((int) (value / object.getyAxisTeiler() / 10)) + "." + ((int) ((value / object.getyAxisTeiler()) % 10));
                            }
                        });
                    } else {
                        viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.valueOf((int) (value / object.getyAxisTeiler()));
                            }
                        });
                    }

                    // Set after the number formatters above and replacing them, so the left axis
                    // shows time.
                    viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // A new MyValueFormatter_Minute_Sekunde_fromSek is created for each
                            // label and given the raw axis value, so getyAxisTeiler() plays no
                            // part in the labels that are shown.
                            return new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value);
                        }
                    });

                    viewHolder_chart_AsTime.chartEventitem.setData(object.getChartData());
                    viewHolder_chart_AsTime.chartEventitem.invalidate();
                    break;

                case EventItem.LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS:

                    ViewHolder_Chart_withyAxisAsTimeInMillis viewHolder_chart_AsTimeInMillis = (ViewHolder_Chart_withyAxisAsTimeInMillis) viewHolder;
                    // The legend is turned on or off for each item, which overrides the disabled
                    // legend set in the holder's constructor. The legend's look (circle form,
                    // centred, text color) still comes from the constructor.
                    viewHolder_chart_AsTimeInMillis.chartEventitem.getLegend().setEnabled(object.isWithLegend());


                    viewHolder_chart_AsTimeInMillis.chartEventitem.getAxisLeft().setAxisMinimum(object.getChartMin());

                    if (object.getChartMax() != 0) {
                        viewHolder_chart_AsTimeInMillis.chartEventitem.getAxisLeft().setAxisMaximum(object.getChartMax());
                    }

                    if (object.isyAxisKommastelle()) {
                        viewHolder_chart_AsTimeInMillis.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return ((int) (value / object.getyAxisTeiler() / 10)) + "." + ((int) ((value / object.getyAxisTeiler()) % 10));
                            }
                        });
                    } else {
                        viewHolder_chart_AsTimeInMillis.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.valueOf((int) (value / object.getyAxisTeiler()));
                            }
                        });
                    }

                    // Set after the number formatters above and replacing them, so the left axis
                    // shows time.
                    viewHolder_chart_AsTimeInMillis.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Same pattern as the seconds chart, but each left label goes through
                            // a new MyValueFormatter_Minute_Sekunde_Millis_fromMillis instead.
                            return new MyValueFormatter_Minute_Sekunde_Millis_fromMillis().getFormattedValue(value);
                        }
                    });

                    viewHolder_chart_AsTimeInMillis.chartEventitem.setData(object.getChartData());
                    viewHolder_chart_AsTimeInMillis.chartEventitem.invalidate();

                    break;

                case EventItem.LAYOUT_CHART_MID_WITH_YAXISASTIME:

                    ViewHolder_Chart_Mid_withyAxisAsTime mid_with_title_viewHolder_chart_AsTime = (ViewHolder_Chart_Mid_withyAxisAsTime) viewHolder;

                    // The title text and its color both come from the item. Unlike the title rows,
                    // a color of 0 is applied here as well, which gives fully transparent text.
                    mid_with_title_viewHolder_chart_AsTime.txtEventitem.setText(object.getTitle());
                    mid_with_title_viewHolder_chart_AsTime.txtEventitem.setTextColor(object.getColor());

                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().resetAxisMinimum();
                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().resetAxisMaximum();
                    // After the reset only the minimum is fixed, at 0, so for this row kind the
                    // maximum always follows the data, whatever getChartMax() holds.
                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setAxisMinimum(0);

                    // This replaces the mm:ss x formatter set in the holder constructor and is
                    // installed again on every bind.
                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value);
                        }
                    });

                    // The left labels use the item's divisor and decimal setting in the same way
                    // as in the x-axis chart case, for example 470 / 2 shown as "23.5".
                    if (object.isyAxisKommastelle()) {
                        mid_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return ((int) (value / object.getyAxisTeiler() / 10)) + "." + ((int) ((value / object.getyAxisTeiler()) % 10));
                            }
                        });
                    } else {
                        mid_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.valueOf((int) (value / object.getyAxisTeiler()));
                            }
                        });
                    }


                    // setData and invalidate come after all formatters and bounds, so the redraw
                    // uses the settings of this item.
                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.setData(object.getChartData());
                    mid_with_title_viewHolder_chart_AsTime.chartEventitem.invalidate();

                    break;

                case EventItem.LAYOUT_CHART_SMALL_WITH_YAXISASTIME:

                    ViewHolder_Chart_Small_withyAxisAsTime small_with_title_viewHolder_chart_AsTime = (ViewHolder_Chart_Small_withyAxisAsTime) viewHolder;

                    small_with_title_viewHolder_chart_AsTime.txtEventitem.setText(object.getTitle());
                    small_with_title_viewHolder_chart_AsTime.txtEventitem.setTextColor(object.getColor());

                    // Small charts fix the minimum at 0 and force exactly five evenly spaced left
                    // labels from the minimum to the maximum. Because the top one is not drawn,
                    // four labels appear.
                    small_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setAxisMinimum(0);
                    small_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setLabelCount(5, true);
                    small_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setDrawTopYLabelEntry(false);

                    small_with_title_viewHolder_chart_AsTime.chartEventitem.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(value);
                        }
                    });

                    // Same decimal or whole-number labelling as the mid chart, based on the item's
                    // divisor.
                    if (object.isyAxisKommastelle()) {
                        small_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return ((int) (value / object.getyAxisTeiler() / 10)) + "." + ((int) ((value / object.getyAxisTeiler()) % 10));
                            }
                        });
                    } else {
                        small_with_title_viewHolder_chart_AsTime.chartEventitem.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                return String.valueOf((int) (value / object.getyAxisTeiler()));
                            }
                        });
                    }


                    small_with_title_viewHolder_chart_AsTime.chartEventitem.setData(object.getChartData());
                    small_with_title_viewHolder_chart_AsTime.chartEventitem.invalidate();

                    break;


                case EventItem.LAYOUT_SELF_EVALUATION:


                    // The smiley and the slider only display a stored rating. The holder
                    // constructor blocks selection and touch, so only the code below changes what
                    // they show.
                    ViewHolder_Self_Evaluation viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;

                    // The listener only writes the chosen type to the log.
                    viewHolder_self_evaluation.smilieFeelEventitem.setSmileySelectedListener(type -> MyLog.info("Selected" + type));

                    // A feel value of -1 means no rating. A clear is posted only while the widget
                    // still shows a smiley, for example after a rated item was bound to this
                    // recycled holder. If the widget already shows NONE, the else branch runs and
                    // its switch falls through to the not-selected text.
                    if (object.getFeel() == -1 && viewHolder_self_evaluation.smilieFeelEventitem.getSelectedSmiley() != SmileyRating.Type.NONE) {
                        // Handler() with no argument uses the looper of the calling thread, so the
                        // lambda runs 500 ms later on that thread, after this bind has returned.
                        // It uses the holder, item and context captured from this bind.
                        new Handler().postDelayed(() -> {
                            MyLog.info("Feel Clear: " + object.getFeel());
                            ViewHolder_Self_Evaluation current_viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;
                            current_viewHolder_self_evaluation.smilieFeelEventitem.setRating(SmileyRating.Type.NONE, false);

                            // The spoken text is the question string followed by the not-selected
                            // string.
                            String description = context.getString(R.string.event_activity_eventtext_how_do_you_feel) + " " + context.getString(R.string.universaltext_not_selected);
                            current_viewHolder_self_evaluation.smilieFeelEventitem.setContentDescription(description);
                        }, 500);


                    } else {
                        new Handler().postDelayed(() -> {
                            MyLog.info("Feel: " + object.getFeel());
                            String feel_text;
                            // Only the exact values 0, 25, 50, 75 and 100 select a smiley. Any
                            // other value, such as 60, sets no rating and is described as not
                            // selected. For example, feel 75 selects GOOD and uses the
                            // event_activity_eventtext_strong text.
                            switch (object.getFeel()) {
                                case 0:
                                    ((ViewHolder_Self_Evaluation) viewHolder).smilieFeelEventitem.setRating(SmileyRating.Type.TERRIBLE, true);
                                    feel_text = context.getString(R.string.event_activity_eventtext_very_weak);
                                    break;
                                case 25:
                                    ((ViewHolder_Self_Evaluation) viewHolder).smilieFeelEventitem.setRating(SmileyRating.Type.BAD, true);
                                    feel_text = context.getString(R.string.event_activity_eventtext_weak);
                                    break;
                                case 50:
                                    ((ViewHolder_Self_Evaluation) viewHolder).smilieFeelEventitem.setRating(SmileyRating.Type.OKAY, true);
                                    feel_text = context.getString(R.string.event_activity_eventtext_normal);
                                    break;
                                case 75:
                                    ((ViewHolder_Self_Evaluation) viewHolder).smilieFeelEventitem.setRating(SmileyRating.Type.GOOD, true);
                                    feel_text = context.getString(R.string.event_activity_eventtext_strong);
                                    break;
                                case 100:
                                    ((ViewHolder_Self_Evaluation) viewHolder).smilieFeelEventitem.setRating(SmileyRating.Type.GREAT, true);
                                    feel_text = context.getString(R.string.event_activity_eventtext_very_strong);
                                    break;
                                default:
                                    feel_text = context.getString(R.string.universaltext_not_selected);
                            }
                            // The question plus the answer becomes the label view's spoken text,
                            // while the smiley widget itself gets only the answer text.
                            String description = context.getString(R.string.event_activity_eventtext_how_do_you_feel) + " " + feel_text;
                            ViewHolder_Self_Evaluation current_viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;
                            current_viewHolder_self_evaluation.smilieFeelEventitem_text.setContentDescription(description);
                            current_viewHolder_self_evaluation.smilieFeelEventitem.setContentDescription(feel_text);

                        }, 500);
                    }

                    // The RPE step is (int) (getRpe() * 0.1F). For example, rpe 55 gives step 5,
                    // which is shown as "5/10" with the name rpe_text[4] and slider position 4.
                    // Rpe 9 gives step 0, which uses rpe_text[0] and position 0, the same as step
                    // 1.
                    String contentDescription_RPEText;
                    String contentDescription_RPENumber;
                    String[] rpe_text;

                    contentDescription_RPEText = context.getString(R.string.universaltext_not_selected);
                    // The RPE names are indexed by step minus 1, so step 1 uses element 0 and step
                    // 10 uses element 9.
                    rpe_text = context.getResources().getStringArray(R.array.rpe_name);

                    // Slider positions 0 to 9 correspond to steps 1 to 10 after subtracting 1.
                    viewHolder_self_evaluation.sliderRpeEventitem.setMaxPosition(9);

                    // An RPE of -1 means no rating. The bar switches to the gray color seeds, is
                    // moved to position 0 after the same 500 ms delay, and the row shows "-/10"
                    // with the not-selected text.
                    if (object.getRpe() == -1) {
                        viewHolder_self_evaluation.sliderRpeEventitem.setColorSeeds(R.array.gray_colors);
                        viewHolder_self_evaluation.sliderRpeEventitem.setColor(R.color.textColorPrimary_Medium);


                        new Handler().postDelayed(() -> {
                            ViewHolder_Self_Evaluation current_viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;
                            current_viewHolder_self_evaluation.sliderRpeEventitem.setColorBarPosition(0);
                        }, 500);

                        viewHolder_self_evaluation.rpeTextEventitem.setText(R.string.universaltext_not_selected);
                        contentDescription_RPENumber = "-";

                    } else {
                        // A rated item switches back to the gradient seeds. This matters for
                        // recycled rows that were last bound with gray seeds.
                        viewHolder_self_evaluation.sliderRpeEventitem.setColorSeeds(R.array.gradient_colors);
                        viewHolder_self_evaluation.sliderRpeEventitem.setColor(R.color.textColorPrimary_Medium);

                        // The name and slider position are set twice with the same values: once
                        // right away below, and again 500 ms later through this posted lambda.
                        new Handler().postDelayed(() -> {
                            if ((int) (object.getRpe() * 0.1F) < 1) {
                                ViewHolder_Self_Evaluation current_viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;
                                current_viewHolder_self_evaluation.rpeTextEventitem.setText(rpe_text[0]);
                                current_viewHolder_self_evaluation.sliderRpeEventitem.setColorBarPosition(0);
                            } else {
                                ViewHolder_Self_Evaluation current_viewHolder_self_evaluation = (ViewHolder_Self_Evaluation) viewHolder;
                                current_viewHolder_self_evaluation.rpeTextEventitem.setText(rpe_text[(int) (object.getRpe() * 0.1F) - 1]);
                                current_viewHolder_self_evaluation.sliderRpeEventitem.setColorBarPosition((int) (object.getRpe() * 0.1F) - 1);
                            }
                        }, 500);

                        // The visible number and the spoken text both use the truncated step. For
                        // example, rpe 55 is spoken as "5 von 10".
                        contentDescription_RPENumber = (String.valueOf((int) (object.getRpe() * 0.1F)));
                        contentDescription_RPEText = contentDescription_RPENumber + " von 10";
                        if ((int) (object.getRpe() * 0.1F) < 1) {
                            viewHolder_self_evaluation.rpeTextEventitem.setText(rpe_text[0]);
                            viewHolder_self_evaluation.sliderRpeEventitem.setColorBarPosition(0);
                        } else {
                            viewHolder_self_evaluation.rpeTextEventitem.setText(rpe_text[(int) (object.getRpe() * 0.1F) - 1]);
                            viewHolder_self_evaluation.sliderRpeEventitem.setColorBarPosition((int) (object.getRpe() * 0.1F) - 1);
                        }
                    }
                    // The visible text is the step plus "/10", so rpe 55 shows "5/10" and a
                    // missing rating shows "-/10".
                    viewHolder_self_evaluation.rpeEventitem.setText(contentDescription_RPENumber + "/10");
                    viewHolder_self_evaluation.rpeEventitem.setContentDescription(contentDescription_RPEText);
                    break;

                case EventItem.LAYOUT_TEXT:

                    ViewHolder_Text viewHolder_text = (ViewHolder_Text) viewHolder;

                    viewHolder_text.txtEventitem_Text.setText(object.getText());
                    // A color of 0 keeps the text color from the layout or from an earlier bind.
                    if (object.getColor() != 0) {
                        viewHolder_text.txtEventitem_Text.setTextColor(object.getColor());
                    }

                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public int getItemCount() {
        // The count comes straight from the stored list, so it changes as soon as the caller
        // changes that list.
        return dataSet.size();
    }

    /**
     * Shared by the title, subtitle-with-divider and subtitle-without-divider rows. Each of their
     * layouts must provide all three ids looked up below.
     */
    public static class ViewHolder_Title extends RecyclerView.ViewHolder {
        public AppCompatTextView txtEventitem_Titel;
        public AppCompatImageView imgEventitem_Edit;
        public LinearLayout txtEventitem_Background;

        public ViewHolder_Title(View itemView) {
            super(itemView);

            this.txtEventitem_Background = itemView.findViewById(R.id.txtEventitem_Background);
            this.txtEventitem_Titel = itemView.findViewById(R.id.txtEventitem_Titel);
            this.imgEventitem_Edit = itemView.findViewById(R.id.imgEventitem_Edit);
        }
    }

    /**
     * Holds the smiley and RPE views. Their fixed setup runs once per holder here, while the
     * item's values are applied in onBindViewHolder.
     */
    public static class ViewHolder_Self_Evaluation extends RecyclerView.ViewHolder {
        private final AppCompatTextView smilieFeelEventitem_text;
        public SmileyRating smilieFeelEventitem;
        private final ColorSeekBar sliderRpeEventitem;
        private final AppCompatTextView rpeEventitem;
        private final AppCompatTextView rpeTextEventitem;

        public ViewHolder_Self_Evaluation(View itemView) {
            super(itemView);

            this.smilieFeelEventitem_text = itemView.findViewById(R.id.smilieFeelEventitem_text);

            this.smilieFeelEventitem = itemView.findViewById(R.id.smilieFeelEventitem);

            // The five titles go from TERRIBLE to GREAT and use the same strings that the bind
            // uses to describe feel values 0 to 100.
            this.smilieFeelEventitem.setTitle(SmileyRating.Type.TERRIBLE, itemView.getContext().getString(R.string.event_activity_eventtext_very_weak), false);
            this.smilieFeelEventitem.setTitle(SmileyRating.Type.BAD, itemView.getContext().getString(R.string.event_activity_eventtext_weak), false);
            this.smilieFeelEventitem.setTitle(SmileyRating.Type.OKAY, itemView.getContext().getString(R.string.event_activity_eventtext_normal), false);
            this.smilieFeelEventitem.setTitle(SmileyRating.Type.GOOD, itemView.getContext().getString(R.string.event_activity_eventtext_strong), false);
            this.smilieFeelEventitem.setTitle(SmileyRating.Type.GREAT, itemView.getContext().getString(R.string.event_activity_eventtext_very_strong), false);

            // The widget starts with no smiley shown and with selection disallowed. The rating is
            // then set only by setRating in the bind.
            this.smilieFeelEventitem.resetSmiley();
            this.smilieFeelEventitem.invalidate2();
            this.smilieFeelEventitem.disallowSelection(true);


            this.sliderRpeEventitem = (ColorSeekBar) itemView.findViewById(R.id.sliderRpeEventitem);
            // Returning true consumes every touch, so the bar's own touch handling never runs and
            // the user cannot drag it. Its position changes only through setColorBarPosition in
            // the bind.
            this.sliderRpeEventitem.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            this.rpeEventitem = (AppCompatTextView) itemView.findViewById(R.id.rpeEventitem);
            this.rpeTextEventitem = (AppCompatTextView) itemView.findViewById(R.id.rpeTextEventitem);
        }
    }

    public static class ViewHolder_Value extends RecyclerView.ViewHolder {
        public AppCompatTextView txtEventitem_ValueName;
        public AppCompatTextView txtEventitem_Value;
        public AppCompatTextView txtEventitem_ValueUnit;

        public ViewHolder_Value(View itemView) {
            super(itemView);

            this.txtEventitem_ValueName = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_ValueName);
            this.txtEventitem_Value = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Value);
            this.txtEventitem_ValueUnit = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_ValueUnit);
        }
    }

    /**
     * Four value-and-unit pairs, filled in by the LAYOUT_VALUE_LAP case. Their spoken texts are
     * set in the bind, not here.
     */
    public static class ViewHolder_Lap_Value extends RecyclerView.ViewHolder {
        public AppCompatTextView txtEventitem_Lap_1_Value;
        public AppCompatTextView txtEventitem_Lap_1_ValueUnit;
        public AppCompatTextView txtEventitem_Lap_2_Value;
        public AppCompatTextView txtEventitem_Lap_2_ValueUnit;
        public AppCompatTextView txtEventitem_Lap_3_Value;
        public AppCompatTextView txtEventitem_Lap_3_ValueUnit;
        public AppCompatTextView txtEventitem_Lap_4_Value;
        public AppCompatTextView txtEventitem_Lap_4_ValueUnit;


        public ViewHolder_Lap_Value(View itemView) {
            super(itemView);

            this.txtEventitem_Lap_1_Value = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_1_Value);
            this.txtEventitem_Lap_1_ValueUnit = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_1_ValueUnit);
            this.txtEventitem_Lap_2_Value = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_2_Value);
            this.txtEventitem_Lap_2_ValueUnit = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_2_ValueUnit);
            this.txtEventitem_Lap_3_Value = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_3_Value);
            this.txtEventitem_Lap_3_ValueUnit = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_3_ValueUnit);
            this.txtEventitem_Lap_4_Value = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_4_Value);
            this.txtEventitem_Lap_4_ValueUnit = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Lap_4_ValueUnit);

        }
    }

    /**
     * Styles the chart for LAYOUT_CHART rows once per holder. The bind changes only the left axis
     * bounds and the data.
     */
    public static class ViewHolder_Chart extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;

        public ViewHolder_Chart(View itemView) {
            super(itemView);

            this.chartEventitem = (CombinedChart) itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                // With touch disabled, the chart does not react to scrolling, zooming or
                // highlighting.
                chartEventitem.setTouchEnabled(false);


                // The legend is configured but disabled; no bind for this row kind turns it back
                // on.
                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);
                l.setDrawInside(false);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                l.setWordWrapEnabled(false);
                l.setForm(Legend.LegendForm.CIRCLE);
                l.setTextColor(itemView.getContext().getResources().getColor(R.color.textColorPrimary_Medium));

                chartEventitem.setHighlightFullBarEnabled(true);
                // Bars are drawn first and lines on top of them.
                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                // The right axis gets a fixed range of 0 to 240 and is then disabled, so it draws
                // neither a line nor labels.
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setAxisMinimum(0f);
                rightAxis.setAxisMaximum(240f);
                rightAxis.setEnabled(false);
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);

                // The left axis carries the labels and the zero line. Its bounds and formatter are
                // left to the bind.
                YAxis leftAxis = chartEventitem.getAxisLeft();

                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(true);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);

                // Resetting the x bounds lets the chart library derive them from the data.
                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                // With granularity 1, labels are never placed closer together than one x unit.
                xAxis.setGranularity(1);

                // Each x value is truncated to whole seconds and formatted as mm:ss of a Date that
                // many milliseconds after the epoch, in the default time zone. In UTC, 125.7 shows
                // "02:05". Because mm covers only the minutes within an hour, 3725 seconds also
                // shows "02:05".
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        long millis = TimeUnit.SECONDS.toMillis((long) value);

                        return mFormat.format(new Date(millis));
                    }
                });
            }
        }
    }

    /**
     * Same styling as ViewHolder_Chart. Its bind also switches the legend for each item and sets a
     * millisecond time formatter on the left axis.
     */
    public static class ViewHolder_Chart_withyAxisAsTimeInMillis extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;

        public ViewHolder_Chart_withyAxisAsTimeInMillis(View itemView) {
            super(itemView);

            this.chartEventitem = itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                chartEventitem.setTouchEnabled(false);


                // This legend setup is used when the bind enables the legend through isWithLegend.
                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);
                l.setDrawInside(false);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                l.setWordWrapEnabled(false);
                l.setForm(Legend.LegendForm.CIRCLE);
                l.setTextColor(itemView.getContext().getResources().getColor(R.color.textColorPrimary_Medium));

                chartEventitem.setHighlightFullBarEnabled(true);
                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setAxisMinimum(0f);
                rightAxis.setAxisMaximum(240f);
                rightAxis.setEnabled(false);
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);

                YAxis leftAxis = chartEventitem.getAxisLeft();

                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(true);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);

                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                xAxis.setGranularity(1);

                // The x axis uses the same seconds-to-mm:ss conversion as ViewHolder_Chart, for
                // example 125 shown as "02:05" in UTC.
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        long millis = TimeUnit.SECONDS.toMillis((long) value);

                        return mFormat.format(new Date(millis));
                    }
                });
            }

        }
    }

    /**
     * Has no views to look up; the bottom row is fixed content from its layout.
     */
    public static class ViewHolder_Bottom extends RecyclerView.ViewHolder {
        public ViewHolder_Bottom(View itemView) {
            super(itemView);

        }
    }


    /**
     * Shows the item's drawable in a single ImageView.
     */
    public static class ViewHolder_Image extends RecyclerView.ViewHolder {
        public ImageView imageEventitem;

        public ViewHolder_Image(View itemView) {
            super(itemView);

            this.imageEventitem = itemView.findViewById(R.id.imageEventitem);
        }
    }


    /**
     * Same chart styling as ViewHolder_Chart, but with no x formatter set here. The bind installs
     * an index-to-label formatter that reads the item's x-axis list.
     */
    public static class ViewHolder_Chart_withxAxis extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;

        public ViewHolder_Chart_withxAxis(View itemView) {
            super(itemView);

            this.chartEventitem = (CombinedChart) itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                chartEventitem.setTouchEnabled(false);


                // Only the legend's enabled flag is set, and it is off; no bind for this row kind
                // turns it back on.
                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);

                chartEventitem.setHighlightFullBarEnabled(true);
                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setAxisMinimum(0f);
                rightAxis.setAxisMaximum(240f);
                rightAxis.setEnabled(false);
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);

                YAxis leftAxis = chartEventitem.getAxisLeft();
                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(true);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);

                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                // With granularity 1, each whole index can get at most one label, which matches
                // the list lookup the bind installs.
                xAxis.setGranularity(1);
            }
        }
    }

    /**
     * Same chart styling as ViewHolder_Chart. The bind adds a left-axis formatter that shows
     * seconds as time.
     */
    public static class ViewHolder_Chart_withyAxisAsTime extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;

        public ViewHolder_Chart_withyAxisAsTime(View itemView) {
            super(itemView);

            this.chartEventitem = itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                chartEventitem.setTouchEnabled(false);


                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);
                l.setDrawInside(false);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
                l.setWordWrapEnabled(false);
                l.setForm(Legend.LegendForm.CIRCLE);
                l.setTextColor(itemView.getContext().getResources().getColor(R.color.textColorPrimary_Medium));

                chartEventitem.setHighlightFullBarEnabled(true);
                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setAxisMinimum(0f);
                rightAxis.setAxisMaximum(240f);
                rightAxis.setEnabled(false);
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);

                YAxis leftAxis = chartEventitem.getAxisLeft();

                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(true);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);

                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                xAxis.setGranularity(1);

                // The same seconds-to-mm:ss conversion as the other chart holders, for example 90
                // shown as "01:30" in UTC.
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        long millis = TimeUnit.SECONDS.toMillis((long) value);

                        return mFormat.format(new Date(millis));
                    }
                });
            }

        }
    }

    /**
     * Chart with a title row above it. Fixed viewport offsets keep the plotting area the same size
     * for every item.
     */
    public static class ViewHolder_Chart_Mid_withyAxisAsTime extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;
        private AppCompatTextView txtEventitem;

        public ViewHolder_Chart_Mid_withyAxisAsTime(View itemView) {
            super(itemView);

            this.txtEventitem = itemView.findViewById(R.id.txtEventitem);
            this.chartEventitem = itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                chartEventitem.setTouchEnabled(false);


                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);

                chartEventitem.setHighlightFullBarEnabled(true);

                // The margins are fixed, so axis labels must fit inside them. The left margin is
                // 32 dp, the right margin is 20 px, there is no top margin, and the bottom margin
                // is 20 dp.
                int left_space = Utils.convertDpToPx(32,itemView.getContext());
                int bottom_space = Utils.convertDpToPx(20,itemView.getContext());
                // Arguments are left, top, right, bottom.
                chartEventitem.setViewPortOffsets(left_space,0, 20,bottom_space);

                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                // The right axis is enabled, but its labels are off and its formatter returns an
                // empty string, so no value text appears on the right side.
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);
                rightAxis.setTextSize(10);
                rightAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return "";
                    }
                });
                rightAxis.setEnabled(true);

                // The left axis has no zero line and uses size 10 text. Its bounds and formatter
                // are set in the bind.
                YAxis leftAxis = chartEventitem.getAxisLeft();

                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(false);
                leftAxis.setTextSize(10);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                xAxis.setDrawLabels(true);
                xAxis.setEnabled(true);

                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                xAxis.setGranularity(1);
                xAxis.setTextSize(10);

                // This mm:ss formatter is replaced in every bind by
                // MyValueFormatter_Minute_Sekunde_fromSek.
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        long millis = TimeUnit.SECONDS.toMillis((long) value);

                        return mFormat.format(new Date(millis));
                    }
                });
            }

        }
    }

    /**
     * Small variant of the mid chart: same right-axis setup, a 12 dp bottom offset, and no x
     * labels.
     */
    public static class ViewHolder_Chart_Small_withyAxisAsTime extends RecyclerView.ViewHolder {
        public CombinedChart chartEventitem;
        private AppCompatTextView txtEventitem;

        public ViewHolder_Chart_Small_withyAxisAsTime(View itemView) {
            super(itemView);

            this.txtEventitem = itemView.findViewById(R.id.txtEventitem);
            this.chartEventitem = itemView.findViewById(R.id.chartEventitem);

            {   // // Chart Style // //

                chartEventitem.getDescription().setEnabled(false);

                chartEventitem.setDrawGridBackground(false);
                chartEventitem.setDrawBarShadow(false);

                chartEventitem.setTouchEnabled(false);


                Legend l = chartEventitem.getLegend();
                l.setEnabled(false);

                chartEventitem.setHighlightFullBarEnabled(true);

                // The offsets are 32 dp on the left, 0 on top, 20 px on the right and 12 dp at the
                // bottom; the bottom is smaller than the mid chart's 20 dp.
                int left_space = Utils.convertDpToPx(32,itemView.getContext());
                int bottom_space = Utils.convertDpToPx(12,itemView.getContext());
                chartEventitem.setViewPortOffsets(left_space,0, 20,bottom_space);

                chartEventitem.setDrawOrder(new CombinedChart.DrawOrder[]{
                        CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
                });
            }

            {   // // Y-Chart // //
                YAxis rightAxis = chartEventitem.getAxisRight();
                rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

                rightAxis.setDrawLabels(false);
                rightAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                rightAxis.setDrawGridLines(false);
                rightAxis.setGranularityEnabled(false);
                rightAxis.setDrawZeroLine(false);
                rightAxis.setTextSize(10);
                rightAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return "";
                    }
                });
                rightAxis.setEnabled(true);

                YAxis leftAxis = chartEventitem.getAxisLeft();

                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                leftAxis.setDrawLabels(true);
                leftAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);
                leftAxis.setDrawZeroLine(false);
                leftAxis.setEnabled(true);
            }

            {   // // X-Chart // //

                XAxis xAxis = chartEventitem.getXAxis();

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(itemView.getContext().getResources().getColor(R.color.textColor));
                xAxis.setDrawAxisLine(true);
                // X labels are off, so only the axis line appears along the bottom.
                xAxis.setDrawLabels(false);
                xAxis.setEnabled(true);

                xAxis.resetAxisMinimum();
                xAxis.resetAxisMaximum();

                xAxis.setGranularity(1);

                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        long millis = TimeUnit.SECONDS.toMillis((long) value);

                        return mFormat.format(new Date(millis));
                    }
                });
            }

        }
    }

    /**
     * The GoogleMap arrives asynchronously after construction, while the route arrives with each
     * bind. Both paths call setMapLocation, and the route is drawn by the second of the two calls.
     */
    public static class ViewHolder_Maps extends RecyclerView.ViewHolder implements OnMapReadyCallback {

        /**
         * The MapView also serves as storage for the route: bindView puts the item's list in its
         * tag.
         */
        MapView mapViewEventItem;
        /**
         * Stays null until onMapReady runs; setMapLocation uses null as the sign that the map is
         * not ready yet.
         */
        GoogleMap map;
        /**
         * The row's root view, used for the context in onMapReady and tagged with this holder in
         * bindView.
         */
        View layout;

        private ViewHolder_Maps(View view) {
            super(view);

            layout = view;

            mapViewEventItem = view.findViewById(R.id.lite_listrow_map);

            if (mapViewEventItem != null) {
                // Initialise the MapView
                mapViewEventItem.setClickable(false);
                // A MapView must receive onCreate before it can work; null means there is no saved
                // state to restore.
                mapViewEventItem.onCreate(null);

                // Set the map ready callback to receive the GoogleMap object
                mapViewEventItem.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Initialises the Maps SDK with the row's context before the map and the camera
            // factory are used.
            MapsInitializer.initialize(layout.getContext());
            map = googleMap;
            map.setBuildingsEnabled(false);
            map.setIndoorEnabled(false);
            map.setTrafficEnabled(false);

            // All gestures and on-map controls are turned off, so the map behaves as a still
            // picture inside the list.
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);

            // Clearing the click listeners means taps on the map or on markers trigger nothing.
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);

            // Draws the route at once if bindView stored it in the tag before the map was ready.
            setMapLocation();
        }

        /**
         * Needs both the map from onMapReady and the list from bindView. If either is missing it
         * returns without drawing, and the later of the two calls draws instead.
         */
        private void setMapLocation() {
            if (map == null) return;


            // The tag is set only in bindView, with the item's list of points.
            ArrayList<LatLng> latLngList = (ArrayList<LatLng>) mapViewEventItem.getTag();

            // A missing list or one of fewer than two points draws nothing. For the bounds step,
            // the list must still hold at least one point after the last one is removed, because
            // LatLngBounds.Builder.build() needs at least one included point.
            if (latLngList == null || latLngList.size() < 2) return;

            // Letzten Punkt entfernen

            latLngList = new ArrayList<>(latLngList.subList(0, latLngList.size()-1));

            // The last point is dropped from a copy, so both the polyline and the bounds leave it
            // out while the list held in the mapView tag keeps every point for the next bind.
            PolylineOptions options = new PolylineOptions()
                    .addAll(latLngList)
                    .color(Color.RED)
                    .width(4);
            // Each call adds a red polyline 4 px wide through the copied points.
            map.addPolyline(options);

            // The first bounds cover every point that is kept, so their corners are the outermost
            // latitudes and longitudes of the route.
            LatLngBounds.Builder latlngbuilder = new LatLngBounds.Builder();

            for (int i = 0; i < latLngList.size(); i++) {
                latlngbuilder.include(latLngList.get(i));
            }

            LatLngBounds latlngboundry = latlngbuilder.build();

            double swLat = latlngboundry.southwest.latitude;
            double swLon = latlngboundry.southwest.longitude;

            double neLat = latlngboundry.northeast.latitude;
            double neLon = latlngboundry.northeast.longitude;

            // Damit keine Karte mit max-Zoom genutzt wird

            double neLat_var = 0.002;
            double neLon_var = 0.002;

            // Example: latitudes from 50.0000 to 50.0010 span 0.001, which is less than 0.002, so
            // the north edge moves to 50.0030. A span of 0.002 or more is left unchanged.
            if ((neLat - swLat) < neLat_var) {
                MyLog.info("Erweitere Lat");
                neLat = neLat + neLat_var;
            }
            // Longitude follows the same rule. Only the north-east corner moves, so a short route
            // sits in the south-west part of the widened box.
            if ((neLon - swLon) < neLon_var) {
                MyLog.info("Erweitere Lng");
                neLon = neLon + neLon_var;
            }

            // The second bounds span just two corners: the original south-west corner and the
            // north-east corner, possibly moved.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(swLat, swLon));
            builder.include(new LatLng(neLat, neLon));

            LatLngBounds latlngboundry2 = builder.build();

            // The camera fits the bounds with 2 px of padding; moveCamera jumps there without
            // animation.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latlngboundry2, 2);
            map.moveCamera(cameraUpdate);


            // The satellite type is set only after a route has been drawn; maps that returned
            // early above keep their earlier type.
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }

        /**
         * Puts this bind's route in the MapView tag and then tries to draw it. If the map is not
         * ready yet, onMapReady draws it later from the same tag.
         */
        private void bindView(int pos, ArrayList<LatLng> latLngList) {

            // Store a reference of the ViewHolder object in the layout.
            layout.setTag(this);

            // Store a reference to the item in the mapView's tag. We use it to get the
            // coordinate of a location, when setting the map location.
            mapViewEventItem.setTag(latLngList);

            setMapLocation();
        }
    }

    /**
     * A single text row. The item's text and, when nonzero, its color are applied in the bind.
     */
    public static class ViewHolder_Text extends RecyclerView.ViewHolder {
        public AppCompatTextView txtEventitem_Text;
        public LinearLayout txtEventitem_Background;

        public ViewHolder_Text(View itemView) {
            super(itemView);

            this.txtEventitem_Background = itemView.findViewById(R.id.txtEventitem_Background);

            this.txtEventitem_Text = (AppCompatTextView) itemView.findViewById(R.id.txtEventitem_Text);
        }
    }
}
