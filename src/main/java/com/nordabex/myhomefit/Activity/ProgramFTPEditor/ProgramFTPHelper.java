/*
 * Static helpers for FTP-based workouts, with no shared state between calls. FTP percentages map
 * to zone colours through five thresholds. Program items give a total duration and a planned TSS,
 * while recorded SportData gives normalized power, which feeds getIF and then getTSSWorkout in
 * that order. Other helpers parse ZWO XML into a Program through ZwoParser, rewrite item target
 * values from a factor, find the start and end seconds of the FTP test segment, and estimate FTP
 * as 95 % of the mean recorded power.
 */
package com.nordabex.myhomefit.Activity.ProgramFTPEditor;

import android.content.Context;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.ZwoParser.ZwoParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgramFTPHelper {

    /**
     * Zone thresholds in percent of FTP. The colour methods treat each lower bound as inclusive
     * and each upper bound as exclusive.
     */
    public static final float FTP_ACTIVE_RECOVERY = 55f;
    public static final float FTP_ENDURANCE = 75f;
    public static final float FTP_TEMPO = 90f;
    public static final float FTP_LACTATE_THRESHOLD = 105f;
    public static final float FTP_VO2_MAX = 120f;

    //********************************************************************
    // Returns
    //********************************************************************
    public static int getColorFTP(Context context, float FTPWert){
        // Picks the bar colour band by band. For example, 100 fails the checks below 90 and then
        // falls in [90, 105), so it gets the Lactate_Threshold colour. Exactly 120 reaches the
        // last branch. NaN fails every comparison and also lands in the last branch.
        int backgroundColor;
        if (FTPWert < FTP_ACTIVE_RECOVERY) {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_Active_Recovery);
        } else if (FTPWert >= FTP_ACTIVE_RECOVERY && FTPWert < FTP_ENDURANCE) {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_Endurance);
        } else if (FTPWert >= FTP_ENDURANCE && FTPWert < FTP_TEMPO) {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_Tempo);
        } else if (FTPWert >= FTP_TEMPO && FTPWert < FTP_LACTATE_THRESHOLD) {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_Lactate_Threshold);
        } else if (FTPWert >= FTP_LACTATE_THRESHOLD && FTPWert < FTP_VO2_MAX) {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_VO2_Max);
        } else {
            backgroundColor = context.getResources().getColor(R.color.chart_BarColor_Anaerobic_Capacity);
        }
        return backgroundColor;
    }

    public static int getColorFTPText(Context context, float FTPWert){
        // Only the band from 90 up to below 105 gets textColorDisabled. Every other value,
        // including NaN, gets textColorPrimary_High.
        int textColor;
        if (FTPWert < FTP_ACTIVE_RECOVERY) {
            textColor = context.getResources().getColor(R.color.textColorPrimary_High);
        } else if (FTPWert >= FTP_ACTIVE_RECOVERY && FTPWert < FTP_ENDURANCE) {
            textColor = context.getResources().getColor(R.color.textColorPrimary_High);
        } else if (FTPWert >= FTP_ENDURANCE && FTPWert < FTP_TEMPO) {
            textColor = context.getResources().getColor(R.color.textColorPrimary_High);
        } else if (FTPWert >= FTP_TEMPO && FTPWert < FTP_LACTATE_THRESHOLD) {
            textColor = context.getResources().getColor(R.color.textColorDisabled);
        } else if (FTPWert >= FTP_LACTATE_THRESHOLD && FTPWert < FTP_VO2_MAX) {
            textColor = context.getResources().getColor(R.color.textColorPrimary_High);
        } else {
            textColor = context.getResources().getColor(R.color.textColorPrimary_High);
        }
        return textColor;
    }

    //********************************************************************
    // Get Program FTP Items
    //********************************************************************
    public static int getProgramTime(ArrayList<ProgramExtProgramItem> programExtProgramItems){
        // The list must not be null, because the for-each loop throws NullPointerException on
        // null. The compound += casts back to int after each item, so fractions are dropped per
        // item. For example, two items of 30.7 give 30 and then 60, not 61.
        int ProgramTime = 0;

        for (ProgramExtProgramItem item : programExtProgramItems){
            ProgramTime += item.getBereichWert();
        }
        return ProgramTime;
    }

    //********************************************************************
    // Get Trainings Parameter
    //********************************************************************

    //********************************************************************
    // Get NP
    //********************************************************************
    public static double getNP(ArrayList<SportData> sportDatas) {

        // Schritt 1 - Berechne die 30-Sekunden-Zyklen
        double result = 0;
        // Null input gives 0. An empty list, or one without Sport entries, also gives 0, because
        // no blocks are formed and the fourth root of 0 is 0.
        if(sportDatas == null) return result;


        // Holds the fourth power of each block's average watt.
        List<Double> ZyklenList = new ArrayList<>();
        List<SportData> ls30Sekunden = null;

        for (SportData sportDatasRdPart : sportDatas) {

            // Only Sport entries count. Blocks are 30 entries by count, not by timestamp.
            if (sportDatasRdPart.getSportDataTyp() == SportDataTyp.Sport) {

                if(ls30Sekunden == null)
                    ls30Sekunden = new ArrayList<>();

                ls30Sekunden.add(sportDatasRdPart);
                // A full block is averaged and then raised to the fourth power.
                if (ls30Sekunden.size() >= 30) {
                    // Berechne den Durchschnitt der letzten 30 Sekunden
                    double wattSum = 0;

                    for (SportData sportDatasWattPart : ls30Sekunden) {
                        wattSum += (double) sportDatasWattPart.getWatt();
                    }
                    if (wattSum > 0) {
                        wattSum = wattSum / ls30Sekunden.size();
                    }

                    // Berechne 30 sec^4
                    ZyklenList.add(Math.pow(wattSum, 4));
                    // Resetting to null starts the next block, which is created lazily on the next
                    // Sport entry. The check below uses this null to detect a partial tail block.
                    ls30Sekunden = null;
                }
            }
        }

        // die restlichen Zwischendaten (<30 Sekunden)
        if(ls30Sekunden != null) {
            // Berechne den Durchschnitt der <30 Sekunden
            double wattSum = 0;

            // A leftover block shorter than 30 entries counts as one full block in the mean, with
            // its own average.
            for (SportData sportDatasWattPart : ls30Sekunden) {
                wattSum += (double) sportDatasWattPart.getWatt();
            }
            if (wattSum > 0) {
                wattSum = wattSum / ls30Sekunden.size();
            }

            // Berechne 30 sec^4
            ZyklenList.add(Math.pow(wattSum, 4));
        }

        // Schritt 2 - Durchschnitt aller 30-Sekunden-Zyklen bestimmen
        double zyklenSum = 0;
        // Example: 60 entries, 30 at 200 W and then 30 at 100 W, give 1.6e9 and 1.0e8. Their mean
        // is 8.5e8, and the fourth root of that is about 170.7 W.
        for (double zyklenWert : ZyklenList){
            zyklenSum += zyklenWert;
        }

        // The guard skips the division when no blocks exist, which would otherwise compute 0/0 and
        // give NaN.
        if(zyklenSum > 0){
            zyklenSum = zyklenSum / ZyklenList.size();
        }

        // Schritt 3: Nimm die vierte Wurzel des Ergebnisses von Schritt 2
        result = Math.pow(zyklenSum, 1 / 4d);
        return result;
    }

    //********************************************************************
    // Get IF
    //********************************************************************
    public static double getIF(double NP, double FTP) {
        // Returns 0 unless both inputs are positive. For example, NP 200 and FTP 250 give 0.8.
        double result = 0;
        if(NP > 0 && FTP > 0) {
            result = NP / FTP;
        }
        return result;
    }

    //********************************************************************
    // Get TSS
    //********************************************************************

    /*  Training Stress Score Formel
    TSS = (t × NP × IF) / (FTP × 3600.0) × 100
    t – Zeit in Sekunden
    NP – normalisierte Leistung
    IF – Intensitätsfaktor
    FTP - FTP
    */
    public static double getTSSWorkout(int ProgramTimeInSec, double NP, double IF, double FTP){

        // Returns 0 unless all four inputs are positive. For example, 3600 s, NP 200, IF 0.8 and
        // FTP 250 give 3600·200·0.8 / (250·3600) · 100 = 64.
        double result = 0d;
        if(ProgramTimeInSec > 0 &&
           NP > 0 &&
           IF > 0 &&
           FTP > 0
        ) {
            result = (ProgramTimeInSec * NP * IF) / (FTP * 3600d) * 100d;
        }
        return result;
    }

    public static int getTSSProgram(ArrayList<ProgramExtProgramItem> programExtProgramItems, float FTP){
        // Returns 0 for a null list. Because NP is FTP·IF, each item's value reduces to
        // seconds·IF²/36, so FTP cancels out when it is nonzero.
        int TSS = 0;

        if(programExtProgramItems == null) return TSS;

        float SummeTSS = 0f;
        for (ProgramExtProgramItem programItem : programExtProgramItems){

            float watt;
            float NP;
            float IF;

            // Berechne den Watt-Wert und die normalisierte Leistung
            switch (programItem.getZielTyp()){
                // Constant target: 600 s at 100 gives IF 1.0 and 600/36 ≈ 16.67.
                case FTP_FIX:
                    watt    = FTP * (programItem.getFTPwert1() * 0.01f);
                    NP      = watt; // NP -> IF -> TSS !!!
                    IF      = programItem.getFTPwert1() * 0.01f;
                    break;
                // Ramps use the midpoint of the two percentages, and equal values stay unchanged.
                // For example, 50→100 gives 75, so 1200 s gives 1200·0.5625/36 = 18.75.
                case FTP_RAMP:
                case FTP_WARMUP:
                case FTP_COOLDOWN:
                    float FTPWert1 = programItem.getFTPwert1();
                    float FTPWert2 = programItem.getFTPwert2();

                    if(FTPWert1 < FTPWert2){
                        FTPWert1 = FTPWert1 + ((FTPWert2 - FTPWert1) * 0.5f);
                    }else if(FTPWert1 > FTPWert2){
                        FTPWert1 = FTPWert2 + ((FTPWert1 - FTPWert2) * 0.5f);
                    }

                    watt    = FTP * (FTPWert1 * 0.01f);
                    NP      = watt; // NP -> IF -> TSS !!!
                    IF      = FTPWert1 * 0.01f;
                    break;
                // Items with any other target type add nothing to the sum.
                default:
                    continue;
            }

            float timeInSec = programItem.getBereichWert();
            float TSSItem = (timeInSec * NP * IF) / (FTP * 3600f) * 100f;
            SummeTSS += TSSItem;
        }

        // Rounding happens once on the float sum, not per item, so 16.67 + 18.75 = 35.42 gives 35.
        TSS = Math.round(SummeTSS);
        return TSS;
    }

    //********************************************************************
    // ZWO Funktionen
    //********************************************************************
    public static Program getProgramFTPItemsFromXML(String Xml, ProgramTyp programTyp) throws Exception {
        Program updatedProgram = null;
        // The parser is created and configured before the input check. Factory or parser
        // exceptions propagate to the caller even when the XML is empty.
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        XmlPullParser myParser = xmlFactoryObject.newPullParser();
        myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Null or empty XML returns null without parsing.
        if(Xml != null && !Xml.isEmpty()) {
            myParser.setInput(new StringReader(Xml));
            updatedProgram = new ZwoParser().readFile(myParser, programTyp);
        }
        return updatedProgram;
    }

    /**
     * Mutates the items in place. Each target value is computed from the unchanged FTPwert values,
     * so repeated calls overwrite rather than compound. For example, FTPwert1 80 with percent 250
     * gives Zielwert1 200. Negative results are clamped to 0.
     */
    public static void setWattInProgramFTPItems(Program program, float percent){

        if( (program != null) &&
            (program.getProgramExtItems() != null)){

            ArrayList<ProgramExtProgramItem> items = program.getProgramExtItems();

            for (ProgramExtProgramItem item : items){
                float newFTPWert1 = item.getFTPwert1() * (percent / 100);
                if(newFTPWert1 < 0){
                    newFTPWert1 = 0;
                }

                float newFTPWert2 = item.getFTPwert2() * (percent / 100);
                if(newFTPWert2 < 0){
                    newFTPWert2 = 0;
                }


                item.setZielwert1(newFTPWert1);
                item.setZielwert2(newFTPWert2);
            }
        }
    }


    // Without an FTP test item the total program time is returned
    public static int findFTPTest_StartTimInSec(Program program) {
        // Returns -1 for a null program or item list. Otherwise it sums BereichWert over the items
        // before the first one with ftpTestTyp 1. For items of 300, 600 (test) and 300, the result
        // is 300. The int += truncates fractions per item.
        int result = -1;

        if( (program != null) &&
            (program.getProgramExtItems() != null)){

            ArrayList<ProgramExtProgramItem> items = program.getProgramExtItems();

            int TimeSumInSec = 0;
            for (ProgramExtProgramItem item : items){

                if(item.getFtpTestTyp() == 1){
                    break;
                }

                TimeSumInSec += item.getBereichWert();
            }
            result = TimeSumInSec;
        }

        return result;
    }

    // Without an FTP test item the total program time is returned
    public static int findFTPTest_EndTimInSec(Program program) {
        // Like the start search, but adds the test item's own time before stopping, so the same
        // example gives 900. Without a test item, both searches return the full total.
        int result = -1;

        if( (program != null) &&
            (program.getProgramExtItems() != null)){

            ArrayList<ProgramExtProgramItem> items = program.getProgramExtItems();

            int TimeSumInSec = 0;

            for (ProgramExtProgramItem item : items){

                TimeSumInSec += item.getBereichWert();

                if(item.getFtpTestTyp() == 1){
                    break;
                }
            }
            result = TimeSumInSec;
        }

        return result;
    }

    public static int getFTP_95_FromSportDatas(ArrayList<SportData> sportDatas) {

        // A null list throws at size(). Fewer than two entries log a warning and return -1.
        int result = -1;

        if(sportDatas.size() < 2){
            MyLog.warn("Keine SporDatas -> abbruch");
            return -1;
        }
        // The first and last timestamps define the window. The divisor is its length in seconds,
        // not the number of samples.
        int allTimeInSecondStart = sportDatas.get(0).getAllTimeInSecond();
        int allTimeInSecondEnd =  sportDatas.get(sportDatas.size() - 1).getAllTimeInSecond();

        float MatrixAreaS = allTimeInSecondEnd - allTimeInSecondStart;

        float Power_Sum =0;

        int lAllTimeInSecond = -1;
        for (int i = 0; i < sportDatas.size(); i++) {
            SportData Item = sportDatas.get(i);

            // Only the first of consecutive entries with the same second is kept.
            if(lAllTimeInSecond  ==  Item.getAllTimeInSecond()){
                // Datensatz verwerfen: Pause
                MyLog.warn("Verwerfe Datensatz (Pause) -> TimeStamp: " + Item.getSystemTime());
                continue;
            }else if((lAllTimeInSecond > 0) &&  (Item.getAllTimeInSecond() < lAllTimeInSecond)){
                // Datensatz verwerfen: Ungültig
                MyLog.warn("Verwerfe Datensatz (Ungueltig) -> TimeStamp: " + Item.getSystemTime());
                continue;

            }else {
                lAllTimeInSecond = Item.getAllTimeInSecond();
            }

            // Nur Datensätze zwischen Start und Ende summieren
            if(lAllTimeInSecond  >= allTimeInSecondStart){
                if(lAllTimeInSecond < allTimeInSecondEnd) {
                    Power_Sum += (float) Item.getWatt();
                }
            }
        }

        // Mittelwert Power![Watt]!
        float Mittelwert_PowerMaxMax = Power_Sum / MatrixAreaS;

        // 250 W becomes 237.5, which Math.round turns into 238. If the first and last times are
        // equal, nothing is summed, 0/0 gives NaN, and the result is 0.
        Mittelwert_PowerMaxMax = Mittelwert_PowerMaxMax * 0.95f;

        // Ergebnis Power![Watt]!
        result = Math.round(Mittelwert_PowerMaxMax);

        return result;


    }
}
