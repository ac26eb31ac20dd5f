/*
 * Builds filled line datasets for an MPAndroidChart chart of a workout program, one or more per
 * row, placed end to end along X. generateLineData reads each row's width and its start and end
 * values (FTP or target, chosen by the ftp flag), and cuts any ramp into straight pieces at the
 * zone boundaries. The triangle helpers size each piece so the pieces keep the ramp's slope. Each
 * piece becomes a two-point LineDataSet whose fill colour comes from getColorFTPZone, so a ramp
 * crossing several zones shows several colours.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.core.graphics.ColorUtils;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.R;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class ProgramFTPChartHelper {

    /**
     * Used only for resource lookups: the zone colours and the dataset label.
     */
    private final Context context;

    /**
     * Zone boundaries in ascending order on the row value scale; the limit helpers split ramps
     * exactly at these values, and getColorFTPZone treats them as half-open bands that include
     * their lower bound.
     */
    private static final float FTP_ACTIVE_RECOVERY = 55f;
    private static final float FTP_ENDURANCE = 75f;
    private static final float FTP_TEMPO = 90f;
    private static final float FTP_LACTATE_THRESHOLD = 105f;
    private static final float FTP_VO2_MAX = 120f;

    public ProgramFTPChartHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the X width of one piece of a rising ramp: with alpha the ramp angle, the result is
     * ywert1 * cot(alpha), which equals ywert1 * intervalWidth / ywert2. Each piece therefore
     * takes the share of the width that its rise takes of the total rise. Example: width 60, total
     * rise 40 and step 10 give sin(alpha) = 40/72.11 and 10/sin(alpha) = 18.03, so the width is
     * sqrt(325 - 100) = 15. A zero step, or a step equal to the whole rise, returns the full
     * width.
     */
    private double calcNewWidth_TrianglePositiv(double intervalWidth, double ywert2, double ywert1) {

//        rechnung für positive Rampe
        // wenn ywerte gleich sind keine Rampe darstellen
        if (ywert1 == 0)
            return intervalWidth;

        if (ywert2 == ywert1)
            return intervalWidth;

        // Hypotenuse of the whole ramp; sin(alpha) is then ywert2 / hyp.
        double hyp = Math.sqrt(Math.pow(ywert2, 2.0) + Math.pow(intervalWidth, 2.0));
        double alpha = Math.asin(ywert2 / hyp);
        //hyp = Gegenkathete/sin(alpha)
        return Math.sqrt(Math.pow(ywert1 / Math.sin(alpha), 2.0) - Math.pow(ywert1, 2.0));
    }

    /**
     * Falling counterpart, with ywert2 the total drop and ywert1 the drop of one piece; beta plays
     * the role of alpha, so the result is again ywert1 * intervalWidth / ywert2. A step equal to
     * the whole drop returns the full width, and a zero step with a non-zero drop gives 0.
     */
    private double calcNewWidth_TriangleNegativ(double intervalWidth, double ywert2, double ywert1) {

//        rechnung für negative Rampe

        if (ywert1 == ywert2)
            return intervalWidth;

        // wenn ywerte gleich sind keine Rampe darstellen
        double hyp = Math.sqrt(Math.pow(ywert2, 2.0) + Math.pow(intervalWidth, 2.0));
        double alpha = Math.asin(intervalWidth / hyp);
        double beta = Math.asin(ywert2 / hyp);
        //hyp = Gegenkathete/sin(beta)
        return Math.sqrt(Math.pow(ywert1 / Math.sin(beta), 2.0) - Math.pow(ywert1, 2.0));
    }

    /**
     * Negative values pick the free-ride colour (FTP_FREE rows pass -1 for this). Values of 120
     * and above get the last colour. Example: 90 gives the lactate threshold colour and 89.9 the
     * tempo colour.
     */
    private int getColorFTPZone(double y) {
        int farbe;

        if (y < 0)
            farbe = context.getResources().getColor(R.color.chart_BarColor_FreeRide);
        else if (y < FTP_ACTIVE_RECOVERY)
            farbe = context.getResources().getColor(R.color.chart_BarColor_Active_Recovery);
        else if (y >= FTP_ACTIVE_RECOVERY && y < FTP_ENDURANCE)
            farbe = context.getResources().getColor(R.color.chart_BarColor_Endurance);
        else if (y >= FTP_ENDURANCE && y < FTP_TEMPO)
            farbe = context.getResources().getColor(R.color.chart_BarColor_Tempo);
        else if (y >= FTP_TEMPO && y < FTP_LACTATE_THRESHOLD)
            farbe = context.getResources().getColor(R.color.chart_BarColor_Lactate_Threshold);
        else if (y >= FTP_LACTATE_THRESHOLD && y < FTP_VO2_MAX)
            farbe = context.getResources().getColor(R.color.chart_BarColor_VO2_Max);
        else
            farbe = context.getResources().getColor(R.color.chart_BarColor_Anaerobic_Capacity);

        return farbe;
    }


    /**
     * startValueX carries the running X offset so each row starts where the previous one ended;
     * piece X values are relative to their row and are shifted only when entries are built. An
     * empty row list gives an empty result.
     */
    public List<ILineDataSet> generateLineData(ArrayList<ProgramExtProgramItem> dataRows, boolean ftp, int lineResolution) {
        List<ILineDataSet> dataSets = new ArrayList<>();
        List<Entry> entries;


        float startValueX = 0f;
        double intervalWidth;
        double widthOfRamp = 0f;

        for (int i = 0; i < dataRows.size(); i++) {
            double startValueY;
            final double percent;
            intervalWidth = dataRows.get(i).getBereichWert();

            // Scales values for the colour lookup only (100 / lineResolution, e.g. 1 for a
            // resolution of 100); the zone splitting below uses the unscaled values.
            percent = (1 / (double) lineResolution) * 100;

            if (ftp) {
                startValueY = dataRows.get(i).getFTPwert1();
            } else {
                startValueY = dataRows.get(i).getZielwert1();
            }


            double endValueY;
            if (ftp) {
                endValueY = dataRows.get(i).getFTPwert2();
            } else {
                endValueY = dataRows.get(i).getZielwert2();
            }
            // An end value of 0 means a flat row at the start value.
            if (endValueY == 0) {
                endValueY = startValueY;
            }

            ArrayList<FTP_Ramp> rectList = new ArrayList<>();

            double nextHighLimitY;
            double nextLowLimitY;
            double startYvalue;
            double endYvalue;
            double startXvalue;
            double endXvalue;

            // Free rows are drawn flat at height 50 and get the free-ride colour further down.
            if (dataRows.get(i).getZielTyp() == ProgramZielTyp.FTP_FREE) {
                endValueY = 50;
                startValueY = 50;
            }

            // Rising ramp: each step ends at the next zone boundary reached or at the end value.
            // Example: going from 50 to 100 over width 100 gives the pieces 50-55, 55-75, 75-90
            // and 90-100, with widths 10, 40, 30 and 20, which sum to the full width.
            if (startValueY < endValueY) {
                nextHighLimitY = startValueY;

                do {
                    double xWidth;
                    startYvalue = nextHighLimitY;
                    endYvalue = getNextHighLimit(nextHighLimitY, endValueY);

                    // diffY is the whole rise of the row and stepY the rise of this piece; their
                    // ratio sets the piece width.
                    double diffY = endValueY - startValueY;
                    double stepY = endYvalue - startYvalue;

                    //set startvalue
                    if (rectList.size() == 0) {
                        startXvalue = 0;
                    } else {
                        startXvalue = rectList.get(rectList.size() - 1).endX;
                    }

                    //****Trianglerechnung
                    xWidth = calcNewWidth_TrianglePositiv(intervalWidth, diffY, stepY);
                    //*****
                    widthOfRamp = xWidth;

                    //set endvalue
                    endXvalue = startXvalue + widthOfRamp;


                    FTP_Ramp dataEntry = new FTP_Ramp();
                    dataEntry.endY = endYvalue;
                    dataEntry.startY = startYvalue;
                    dataEntry.endX = endXvalue;
                    dataEntry.startX = startXvalue;

                    rectList.add(dataEntry);

                    // getNextHighLimit always returns a value above its start here, so every pass
                    // moves up, and the loop stops once a piece reaches the end value.
                    nextHighLimitY = endYvalue;
                    startYvalue = endYvalue;

                } while (startYvalue < endValueY);
            } else if (startValueY > endValueY) {
                // Falling ramp, walked downward with getNextLowLimit; e.g. 110 to 60 splits at
                // 105, 90 and 75 into four pieces.
                nextLowLimitY = startValueY;
                do {
                    double xWidth;
                    startYvalue = nextLowLimitY;
                    endYvalue = getNextLowLimit(nextLowLimitY, endValueY);

                    double diffY = startValueY - endValueY;
                    double stepY = startYvalue - endYvalue;

                    //set startvalue
                    if (rectList.size() == 0) {
                        startXvalue = 0;
                    } else {
                        startXvalue = rectList.get(rectList.size() - 1).endX;
                    }

                    //****Trianglerechnung
                    xWidth = calcNewWidth_TriangleNegativ(intervalWidth, diffY, stepY);

                    widthOfRamp = xWidth;
                    //*****
                    //set endvalue
                    endXvalue = startXvalue + widthOfRamp;

                    FTP_Ramp dataEntry = new FTP_Ramp();
                    dataEntry.startY = startYvalue;
                    dataEntry.endY = endYvalue;
                    dataEntry.startX = startXvalue;
                    dataEntry.endX = endXvalue;
                    rectList.add(dataEntry);

                    nextLowLimitY = endYvalue;
                    startYvalue = endYvalue;

                } while (startYvalue > endValueY);

            } else {
                // Equal start and end values: one flat piece spanning the whole row width.
                FTP_Ramp dataEntry = new FTP_Ramp();
                dataEntry.startY = startValueY;
                dataEntry.endY = endValueY;
                dataEntry.startX = 0;
                dataEntry.endX = intervalWidth;
                rectList.add(dataEntry);
            }

            if (i == 0) startValueX = 0f;

            // One dataset per piece lets each piece carry its own fill colour.
            for (FTP_Ramp rectBar : rectList) {
                entries = new ArrayList<>();
                entries.add(new Entry((float) (rectBar.startX + startValueX), (float) rectBar.startY));
                entries.add(new Entry((float) (rectBar.endX + startValueX), (float) rectBar.endY));

                int endColor;
                int startColor;

                // create a dataset
                LineDataSet lineDataSet = new LineDataSet(entries, context.getString(R.string.universaltext_ftp)); // add entries to dataset

                // Colour value 0 is fully transparent in ARGB, so the outline is hidden and only
                // the fill shows.
                lineDataSet.setColor(0);

                lineDataSet.setLineWidth(2);


                // Each fill gradient runs from the zone colour at the top to that colour blended
                // halfway to black at the bottom.
                if (dataRows.get(i).getZielTyp() == ProgramZielTyp.FTP_FREE) {
                    int color_Barcolor = getColorFTPZone(-1);
                    lineDataSet.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            color_Barcolor,
                            ColorUtils.blendARGB(color_Barcolor, Color.BLACK, 0.5f)}));
                } else {
                    // The colour comes from the lower end of the segment; the gradient darkens it
                    // halfway to black towards the bottom.
                    if (rectBar.startY * percent < rectBar.endY * percent) {
//                        steigend
                        endColor = getColorFTPZone(rectBar.startY * percent);
                        int startColorBlend = ColorUtils.blendARGB(endColor, Color.BLACK, 0.5f);
                        lineDataSet.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                endColor,
                                startColorBlend}));
                    } else {
//                      fallend
                        startColor = getColorFTPZone(rectBar.endY * percent);
                        int endColorBlend = ColorUtils.blendARGB(startColor, Color.BLACK, 0.5f);
                        lineDataSet.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                startColor,
                                endColorBlend}));
                    }

                }

                lineDataSet.setDrawFilled(true);
                lineDataSet.setDrawCircles(false);

                lineDataSet.setDrawValues(false);
                // The fill is opaque for FTP values and mostly transparent for target values.
                if (ftp) {
                    lineDataSet.setFillAlpha(255);
                } else {
                    lineDataSet.setFillAlpha(30);
                }
                dataSets.add(lineDataSet);
            }

            // Adds the row's total width (the last piece's end X). rectList always holds at least
            // one piece here, since every branch adds one.
            startValueX += rectList.get(rectList.size() - 1).endX;

        }
        return dataSets;
    }

    /**
     * One straight piece of a row: start and end Y as row values, with X relative to the row's
     * start.
     */
    class FTP_Ramp {
        double startY;
        double endY;
        double startX;
        double endX;
    }

    /**
     * Returns the lowest zone boundary above startY that endY reaches, checking boundaries in
     * ascending order, or endY when none lies between them. A start exactly on a boundary moves
     * on: from 55 towards 80 the result is 75.
     */
    private double getNextHighLimit(double startY, double endY) {
        //RETURN END VALUE HIGHER THAN START VALUE FOR FILLCOLOR OF CHART

        //BETWEEN ACTIVE RECOVERY AND ENDURANCE
        if (startY < FTP_ACTIVE_RECOVERY && endY >= FTP_ACTIVE_RECOVERY) {
            return FTP_ACTIVE_RECOVERY;

            //BETWEEN ENDURANCE AND TEMPO
        } else if (startY < FTP_ENDURANCE && endY >= FTP_ENDURANCE) {
            return FTP_ENDURANCE;

            //BETWEEN TEMPO AND LACTATE_THRESHOLD
        } else if (startY < FTP_TEMPO && endY >= FTP_TEMPO) {
            return FTP_TEMPO;

            //BETWEEN LACTATE_THRESHOLD AND VO2MAX
        } else if (startY < FTP_LACTATE_THRESHOLD && endY >= FTP_LACTATE_THRESHOLD) {
            return FTP_LACTATE_THRESHOLD;

            //BETWEEN VO2MAX AND ANAEROBIC_CAPACITY
        } else if (startY < FTP_VO2_MAX && endY >= FTP_VO2_MAX) {
            return FTP_VO2_MAX;
        } else {
            return endY;
        }
    }

    /**
     * Checks boundaries in descending order and returns the highest one below startY that endY
     * reaches, else endY. Example: from 110 towards 60, successive calls return 105, 90, 75, then
     * 60.
     */
    private double getNextLowLimit(double startY, double endY) {


        //RETURN END VALUE LOWER THAN START VALUE FOR FILLCOLOR OF CHART

        //BETWEEN VO2MAX AND ANAEROBIC_CAPACITY
        if (startY > FTP_VO2_MAX && endY <= FTP_VO2_MAX) {
            return FTP_VO2_MAX;

            //BETWEEN LACTATE_THRESHOLD AND VO2MAX
        } else if (startY > FTP_LACTATE_THRESHOLD && endY <= FTP_LACTATE_THRESHOLD) {
            return FTP_LACTATE_THRESHOLD;

            //BETWEEN TEMPO AND LACTATE_THRESHOLD
        } else if (startY > FTP_TEMPO && endY <= FTP_TEMPO) {
            return FTP_TEMPO;

            //BETWEEN ENDURANCE AND TEMPO
        } else if (startY > FTP_ENDURANCE && endY <= FTP_ENDURANCE) {
            return FTP_ENDURANCE;

            //BETWEEN ACTIVE RECOVERY AND ENDURANCE
        } else if (startY > FTP_ACTIVE_RECOVERY && endY <= FTP_ACTIVE_RECOVERY) {
            return FTP_ACTIVE_RECOVERY;
        } else {
            return endY;
        }
    }
}
