/*
 * Holds the data for one row of the event detail list, with an int type code that names the row's
 * layout. Each constructor sets that type code and only the fields its layout uses; every other
 * field keeps its Java default of null, 0 or false. The constructors are told apart only by their
 * parameter lists, so the row layout comes from which one is called, and some of them pick among
 * several codes from boolean flags. A consumer reads type and then the getters for that layout,
 * for example getValueName, getValue and getValueUnit for LAYOUT_VALUE rows.
 */
package com.nordabex.myhomefit.Activity.Event;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.CombinedData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class EventItem {

    /**
     * Layout codes are the distinct values 0 to 15; every constructor stores one of them in type
     * except the free-layout chart constructor, which stores whatever int it is given.
     */
    public static final int LAYOUT_TITLE=0;
    public static final int LAYOUT_SUBTITLE_WITH_DEVIDER=1;
    public static final int LAYOUT_SUBTITLE_WITHOUT_DEVIDER=2;
    public static final int LAYOUT_VALUE=3;
    public static final int LAYOUT_VALUE_LAP=4;
    public static final int LAYOUT_CHART=5;
    public static final int LAYOUT_IMAGE=6;
    public static final int LAYOUT_MAPS =7;
    public static final int LAYOUT_CHART_WITH_XAXIS=8;
    public static final int LAYOUT_CHART_WITH_YAXISASTIME=9;
    public static final int LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS=10;
    public static final int LAYOUT_CHART_MID_WITH_YAXISASTIME=11;
    public static final int LAYOUT_CHART_SMALL_WITH_YAXISASTIME=12;

    public static final int LAYOUT_BOTTOM=13;

    public static final int LAYOUT_SELF_EVALUATION=14;
    public static final int LAYOUT_TEXT=15;
    /**
     * Public and non-final, so code outside the class can change the layout of a row after it is
     * built.
     */
    public int type;

    private String title;

    private CombinedData chartData;
    private String valueName;
    private String value;
    private String valueUnit;
    private Drawable drawable;
    private float chartMin;
    private float chartMax;
    private String lap_1_value;
    private String lap_1_valueUnit;
    private String lap_2_value;
    private String lap_2_valueUnit;
    private String lap_3_value;
    private String lap_3_valueUnit;
    private String lap_4_value;
    private String lap_4_valueUnit;
    /**
     * The title constructors set this to 0, the text constructor stores the caller's value, and
     * the free-layout chart constructor stores its colour argument here as well.
     */
    private int color;
    private ArrayList<LatLng> latLngs;
    private ArrayList<String> list_xAchse;
    /**
     * The free-layout chart constructor sets this to 1; the other chart constructors take it from
     * their caller.
     */
    private float yAxisTeiler;
    private boolean yAxisKommastelle;
    private boolean editVisible;
    private boolean zoomVisible;
    private EventItemEditZoomCallback editZoomCallback;
    private int feel;
    private int rpe;
    private String text;
    private boolean withLegend;

    // Bottom-Layout
    public EventItem() {
        this.type = LAYOUT_BOTTOM;
    }

    // Titel
    public EventItem(String title) {
        this.type = LAYOUT_TITLE;
        this.title = title;
        this.color=0;
    }

    // Titel mit Edit/Zoom Icon
    public EventItem(String title, boolean editVisible, boolean zoomVisible, EventItemEditZoomCallback editZoomCallback) {
        // Uses the same LAYOUT_TITLE code as the plain title, so only the two flags and the
        // callback tell the two kinds of title apart.
        this.type = LAYOUT_TITLE;
        this.title = title;
        this.editVisible = editVisible;
        this.zoomVisible = zoomVisible;
        this.editZoomCallback = editZoomCallback;
        this.color=0;
    }

    // Unterüberschrift mit Edit Icon
    public EventItem(String title, boolean showLine, boolean editVisible, boolean zoomVisible, EventItemEditZoomCallback editZoomCallback){
        // showLine picks between the two subtitle codes; the route fragment uses this with
        // showLine true and no callback for the route name.
        if(showLine) this.type = LAYOUT_SUBTITLE_WITH_DEVIDER;
        else this.type = LAYOUT_SUBTITLE_WITHOUT_DEVIDER;
        this.title=title;
        this.editVisible = editVisible;
        this.zoomVisible = zoomVisible;
        this.editZoomCallback = editZoomCallback;
        this.color=0;
    }

    // Text mit Color
    public EventItem(String text, int color){
        this.type = LAYOUT_TEXT;
        this.text=text;
        this.color=color;
    }

    // Wert
    public EventItem(String name, String value, String einheit) {
        // The route fragment passes an empty unit for date and duration rows.
        this.type = LAYOUT_VALUE;
        this.valueName = name;
        this.value = value;
        this.valueUnit = einheit;
    }

    // Rundenwerte
    public EventItem(String runde1Value, String runde1Unit, String runde2Value, String runde2Unit, String runde3Value, String runde3Unit, String runde4Value, String runde4Unit){
        // Holds four value and unit pairs for one row of the LAYOUT_VALUE_LAP layout.
        this.type = LAYOUT_VALUE_LAP;
        this.lap_1_value = runde1Value;
        this.lap_1_valueUnit = runde1Unit;
        this.lap_2_value = runde2Value;
        this.lap_2_valueUnit = runde2Unit;
        this.lap_3_value = runde3Value;
        this.lap_3_valueUnit = runde3Unit;
        this.lap_4_value = runde4Value;
        this.lap_4_valueUnit = runde4Unit;
    }

    // Chart mit frei wählbarem Layout
    public EventItem(int layout_Type, CombinedData chartData, String title, int color, boolean yKomma) {
        // The type is not checked against the layout codes, and chartMin and chartMax are reset to
        // 0 here.
        this.type = layout_Type;
        this.chartData = chartData;
        this.title = title;
        this.color = color;
        this.chartMin = 0;
        this.chartMax = 0;
        this.yAxisTeiler = 1;
        this.yAxisKommastelle = yKomma;
    }

    // Chart, optional mit Zeit als Y-Achse
    public EventItem(CombinedData chartData, float min, float max, float yTeiler, boolean yKomma, boolean timeasValue) {
        // timeasValue true gives LAYOUT_CHART_WITH_YAXISASTIME, false gives LAYOUT_CHART.
        if(timeasValue) this.type = LAYOUT_CHART_WITH_YAXISASTIME;
        else this.type = LAYOUT_CHART;
        this.chartData = chartData;
        this.chartMin = min;
        this.chartMax = max;
        this.yAxisTeiler = yTeiler;
        this.yAxisKommastelle = yKomma;
    }

    public EventItem(CombinedData chartData, float min, float max, float yTeiler, boolean yKomma, boolean timeasValue,boolean inMillis,boolean withLegend) {
        // The final else belongs to the outer if because the inner if-else is already complete:
        // timeasValue true with inMillis true gives code 10, true with false gives 9, and false
        // gives LAYOUT_CHART whatever inMillis is.
        if(timeasValue)
            if(inMillis) this.type = LAYOUT_CHART_WITH_YAXISASTIMEINMILLIS;
            else this.type = LAYOUT_CHART_WITH_YAXISASTIME;
        else this.type = LAYOUT_CHART;
        this.chartData = chartData;
        this.chartMin = min;
        this.chartMax = max;
        this.yAxisTeiler = yTeiler;
        this.yAxisKommastelle = yKomma;
        this.withLegend = withLegend;
    }


    public EventItem(CombinedData chartData, float min, float max, float yTeiler, boolean yKomma, ArrayList<String> list_xAchse) {
        this.type = LAYOUT_CHART_WITH_XAXIS;
        this.chartData = chartData;
        this.chartMin = min;
        this.chartMax = max;
        this.yAxisTeiler = yTeiler;
        this.yAxisKommastelle = yKomma;
        // Stores the caller's list itself, so later changes to that list show up through
        // getList_xAchse.
        this.list_xAchse = list_xAchse;
    }

    // Google Maps
    public EventItem(ArrayList<LatLng> latLngs) {
        this.type = LAYOUT_MAPS;
        // The coordinate list is kept by reference in the same way.
        this.latLngs = latLngs;
    }

    // Werte für Auswertung Gefühl/RPE
    public EventItem(int feel, int rpe) {
        // Only this constructor sets feel and rpe; for every other layout both stay 0.
        this.type = LAYOUT_SELF_EVALUATION;
        this.feel = feel;
        this.rpe = rpe;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CombinedData getChartData() {
        return chartData;
    }

    public void setChartData(CombinedData chartData) {
        this.chartData = chartData;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public float getChartMin() {
        return chartMin;
    }

    public float getChartMax() {
        return chartMax;
    }

    public String getLap_1_value() {
        return lap_1_value;
    }

    public String getLap_1_valueUnit() {
        return lap_1_valueUnit;
    }

    public String getLap_2_value() {
        return lap_2_value;
    }

    public String getLap_2_valueUnit() {
        return lap_2_valueUnit;
    }

    public String getLap_3_value() {
        return lap_3_value;
    }

    public String getLap_3_valueUnit() {
        return lap_3_valueUnit;
    }

    public String getLap_4_value() {
        return lap_4_value;
    }

    public String getLap_4_valueUnit() {
        return lap_4_valueUnit;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns the stored list itself, so changes made through it change this item.
     */
    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }

    public void setLatLngs(ArrayList<LatLng> latLngs) {
        this.latLngs = latLngs;
    }

    public ArrayList<String> getList_xAchse() {
        return list_xAchse;
    }

    public float getyAxisTeiler() {
        return yAxisTeiler;
    }

    public boolean isyAxisKommastelle() {
        return yAxisKommastelle;
    }

    public boolean isEditVisible() {
        return editVisible;
    }

    public boolean isZoomVisible() {
        return zoomVisible;
    }

    public EventItemEditZoomCallback getEditZoomCallback() {
        return editZoomCallback;
    }

    public int getFeel() {
        return feel;
    }

    public int getRpe() {
        return rpe;
    }

    /**
     * Only the text-with-colour constructor sets this; for every other layout it returns null.
     */
    public String getText() {
        return text;
    }

    public boolean isWithLegend() {
        return withLegend;
    }

    public void setWithLegend(boolean withLegend) {
        this.withLegend = withLegend;
    }
}
