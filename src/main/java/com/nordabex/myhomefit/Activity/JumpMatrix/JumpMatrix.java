/*
 * Builds, for each level of a hometrainer, a straight-line model of watt over RPM from recorded
 * sport data, and offers static lookups against those models. execute() starts a background pass
 * whose first step condenses the database rows into median points per run of equal level and RPM.
 * Its second step fits a slope and intercept per level from those points. The models are stored on
 * the Hometrainer, and the listener gets the outcome on the main thread together with a minimum
 * RPM. The static methods read only the models stored on the Hometrainer, so they return -1 or 0
 * until a run has stored models.
 */
package com.nordabex.myhomefit.Activity.JumpMatrix;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JumpMatrix {

    /**
     * Filled anew by each run of step 1 with one median point per group of rows; the getter
     * returns this same list object.
     */
    private ArrayList<JumpMatrixValue> jumpMatrixValues_FromDevice; // Alle Datenpunkte in der Datenbak Median
    private final JumpMatrixInterface listener;
    /**
     * Reset to 0 at the start of each run and set by step 2 to the largest minimum RPM over all
     * level models plus one; passed to onFinished.
     */
    private int MIN_RPM;
    /**
     * True from the start of execute() until the result callback has run on the main thread.
     */
    private boolean aktiv;
    private final Context context;
    private Hometrainer hometrainer;

    /**
     * A group of rows with equal level and RPM must hold at least this many rows before step 1
     * turns it into a point; set it before execute() for it to apply.
     */
    private int minCountValues_ForMedian = 10;

    public ArrayList<JumpMatrixValue> getMatrixValues_FromDevice() {
        return jumpMatrixValues_FromDevice;
    }


    public void setMinCountValues_ForMedian(int minCountValues_ForMedian) {
        this.minCountValues_ForMedian = minCountValues_ForMedian;
    }

    public int getMinCountValues_ForMedian() {
        return minCountValues_ForMedian;
    }

    public JumpMatrix(Context context, Hometrainer hometrainer, JumpMatrixInterface listener) {

        this.context = context;
        this.hometrainer = hometrainer;
        this.listener = listener;
    }

    /**
     * Step 2 runs only if step 1 succeeded, since it works on the list step 1 fills. Each call
     * creates its own single-thread executor.
     */
    public void execute() {

        aktiv = true;
        MIN_RPM = 0;
        listener.onProgress(context.getString(R.string.jumpmatrix_analyse_database));
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            boolean backFromAnalyse = false;

            boolean erfolgreich = analyse_Step_1_median(hometrainer);
            if (erfolgreich) {
                // This progress message is sent from the worker thread, while the first one comes
                // from the calling thread and the final null one from the main thread.
                listener.onProgress(context.getString(R.string.jumpmatrix_intrpolate_data));
                backFromAnalyse = analyse_Step_2();
            }

            // Copied into a final local so the posted lambda can read it; backFromAnalyse itself
            // is assigned more than once.
            final boolean backFromAnalyse_Final = backFromAnalyse;

            // Progress is cleared with null before onFinished or onError, and aktiv drops only
            // after that callback.
            handler.post(() -> {

                listener.onProgress(null);
                if (backFromAnalyse_Final) {
                    listener.onFinished(MIN_RPM);
                } else {
                    listener.onError();
                }
                aktiv = false;
            });
        });
        // shutdown() stops the executor from taking new tasks but lets the submitted analysis run
        // to its end.
        executor.shutdown();
    }


    /**
     * Sorts in place by level, then RPM, then watt, all ascending; step 2 relies on this so that
     * its point pairs run from low to high RPM.
     */
    private static void orderLevelRpmWatt(ArrayList<JumpMatrixValue> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                int erg = Float.valueOf(((JumpMatrixValue) o).getLevel()).compareTo(((JumpMatrixValue) o1).getLevel());
                if (erg != 0) {
                    return erg;
                }
                erg = Integer.valueOf(((JumpMatrixValue) o).getRpm()).compareTo(((JumpMatrixValue) o1).getRpm());
                if (erg != 0) {
                    return erg;
                }
                return Integer.valueOf(((JumpMatrixValue) o).getWatt()).compareTo(((JumpMatrixValue) o1).getWatt());
            }
        });
    }

    /**
     * Finds the model whose level equals the given one exactly as a float and asks it for the watt
     * at the given RPM. If several models share that level, the last one in the list wins. Returns
     * -1 when no models are stored, no level matches, or the watt is zero or less.
     */
    public static int getWattFromInterpolatedForLevelRPM(float level, float rpm, Hometrainer hometrainer) {

        if ((hometrainer.getJumpMatrixCalculated_List_forLevel_x() == null) || hometrainer.getJumpMatrixCalculated_List_forLevel_x().isEmpty()) {
            return -1;
        }

        // Integer.MAX_VALUE marks that no model matched.
        int returnWatt = Integer.MAX_VALUE;
        for (JumpMatrixCalculated_ForLevel_X jumpMatrix : hometrainer.getJumpMatrixCalculated_List_forLevel_x()) {
            if (jumpMatrix.getLevel() == level) {
                returnWatt = jumpMatrix.getInterpolatedWattfromRPM(rpm);
            }
        }
        if (returnWatt == Integer.MAX_VALUE || returnWatt <= 0) {
            return -1;
        } else {
            return returnWatt;
        }
    }

    /**
     * Returns the level whose model gives the watt closest to pWatt at pRPM. Each model yields a
     * watt array over pRPM_Start to pRPM_Ende, and the entry at pRPM minus pRPM_Start is taken,
     * clamped to the array's ends. A level's watt is stored only if it is higher than every watt
     * stored before it in list order, so other levels keep their slot unset.
     */
    public static int getLevelFromInterpolatedWattRPM(int pWatt, int pRPM, int pRPM_Start, int pRPM_Ende, Hometrainer hometrainer) {

        if ((hometrainer.getJumpMatrixCalculated_List_forLevel_x() == null) || hometrainer.getJumpMatrixCalculated_List_forLevel_x().isEmpty()) {
            return -1;
        }

        // Slot count is the rounded minimum plus the rounded maximum level, e.g. min 1 and max 16
        // give 17 slots; unset slots stay at Integer.MAX_VALUE.
        int LEVEL_ANZAHL = Math.round(hometrainer.getMinLevel()) + Math.round(hometrainer.getMaxLevel());
        int dataWatt[] = new int[LEVEL_ANZAHL];
        Arrays.fill(dataWatt, Integer.MAX_VALUE);

        int maxWatt = 0;
        for (JumpMatrixCalculated_ForLevel_X jumpMatrixCalculated_forLevel_x : hometrainer.getJumpMatrixCalculated_List_forLevel_x()) {

            int interpolatedWatt[] = jumpMatrixCalculated_forLevel_x.getInterpolatedWattfromRPM(pRPM_Start, pRPM_Ende);
            int position = pRPM - pRPM_Start;
            if (interpolatedWatt != null) {

                if (position < 0) position = 0;
                if (position >= interpolatedWatt.length) position = interpolatedWatt.length - 1;

                int watt = interpolatedWatt[position];
                if (watt > maxWatt) {
                    // Rounded level 3 goes to slot 2; levels that round outside the array are put
                    // into the first or last slot.
                    int levelPosition = Math.round(jumpMatrixCalculated_forLevel_x.getLevel()) - 1;

                    if (levelPosition < 0) levelPosition = 0;
                    if (levelPosition >= LEVEL_ANZAHL) levelPosition = LEVEL_ANZAHL - 1;

                    dataWatt[levelPosition] = watt;
                    maxWatt = watt;
                }
            }
        }
        if (LEVEL_ANZAHL == 0) {
            return -1;
        }

        int returnLevel = pWatt; // Startwert wenn nichts gefunden wird

        int differenz = Integer.MAX_VALUE;
        // Example: slots [120, unset, 150] and pWatt 140 give distances 20, nearly
        // Integer.MAX_VALUE and 10, so slot 2 wins and level 3 is returned.
        for (int level = 0; level < LEVEL_ANZAHL; level++) {

            int differenz_New = Math.abs(dataWatt[level] - pWatt);
            if (differenz_New < differenz) { // wenn es ein neuen Wert gibt mit geringer Diffenz

                // de Wert mit der niderigsten Distanz ist der beste Level
                differenz = differenz_New;
                // Slot i holds rounded level i + 1, so the level is the slot plus one. On equal
                // distance the lower slot wins. pWatt itself comes back only if no slot lies
                // closer than Integer.MAX_VALUE.
                returnLevel = level + 1;

            }
        }
        return returnLevel;
    }

    /**
     * Returns the share of levels that have a model, as a rounded percent: the level count is max
     * minus min plus one, each level is worth 100 divided by that count. With levels 1 to 20 each
     * is worth 5, and 12 stored models give 60.
     */
    public static int getQualitaetAnalyse(Hometrainer hometrainer) {

        if ((hometrainer.getJumpMatrixCalculated_List_forLevel_x() == null) || hometrainer.getJumpMatrixCalculated_List_forLevel_x().isEmpty()) {
            return 0;
        }

        float levelAnzhal = hometrainer.getMaxLevel() - hometrainer.getMinLevel() + 1;
        float qualitaet_Prozent_per_Level = 100 / levelAnzhal;
        return Math.round(qualitaet_Prozent_per_Level * hometrainer.getJumpMatrixCalculated_List_forLevel_x().size());
    }


    /**
     * Reads all rows of level, RPM and watt for this hometrainer and groups consecutive rows with
     * equal level and RPM. Each group of at least minCountValues_ForMedian rows becomes one point
     * with the group size, the level, and the RPM and watt of the middle row in cursor order (mean
     * of the two middle rows for even sizes), rounded. Returns true only if the cursor had rows
     * and at least one point came out.
     */
    private boolean analyse_Step_1_median(Hometrainer hometrainer) {

        MyLog.info("");
        jumpMatrixValues_FromDevice = new ArrayList<>();
        ArrayList<JumpMatrixValue> listGleichData = new ArrayList<>();

        // read the data from the Database
        Database_Event db_event = new Database_Event(context);
        Cursor sportdata_from_DB = db_event.getAllDataForMatrix_DeviceID(hometrainer.getHometrainer_id());
        boolean returnResult = false;

        if (sportdata_from_DB != null) {
            if (sportdata_from_DB.moveToFirst()) { // wenn mindestens 1 Wert vorhanden sind
                returnResult = true;
                // One extra pass after the last row uses a pair that matches no row, so the last
                // group is closed as well.
                boolean gruppeAbschliessen = false;

                // In the loop condition, once moveToNext() fails the assignment sets
                // gruppeAbschliessen and yields true, giving one extra pass; on the next check
                // both sides are false and the loop ends. That pass reads no columns, as the
                // cursor is past its end.
                do {
                    int sportdata_level = gruppeAbschliessen ? Integer.MIN_VALUE : sportdata_from_DB.getInt(sportdata_from_DB.getColumnIndex("sportdata_level"));
                    int sportdata_RPM = gruppeAbschliessen ? 0 : sportdata_from_DB.getInt(sportdata_from_DB.getColumnIndex("sportdata_rpm"));
                    int sportdata_watt = gruppeAbschliessen ? 0 : sportdata_from_DB.getInt(sportdata_from_DB.getColumnIndex("sportdata_watt"));

                    if (listGleichData.isEmpty()) {
                        listGleichData.add(new JumpMatrixValue(0, sportdata_level, sportdata_RPM, sportdata_watt));
                    } else {

                        // A row with the same level and RPM as the group's first row joins the
                        // group; any other row closes the group and starts a new one.
                        if ((listGleichData.get(0).getLevel() == sportdata_level) && ((listGleichData.get(0).getRpm() == sportdata_RPM))) {
                            listGleichData.add(new JumpMatrixValue(0, sportdata_level, sportdata_RPM, sportdata_watt));
                        } else {

                            // listGleichData ist voll mit Daten
                            // Median Daten in jumpMatrixValues_FromDevice einfügen
                            if (!listGleichData.isEmpty() && listGleichData.size() >= minCountValues_ForMedian) {
                                float median_rpm = 0;
                                float median_watt = 0;
                                int size = listGleichData.size();
                                // For an even size, size is lowered by one so size/2 and size/2+1
                                // are the two middle indices: 10 rows give indices 4 and 5, while
                                // 11 rows take index 5 alone.
                                if (listGleichData.size() % 2 == 0) { //Even

                                    size--;
                                    median_rpm = (listGleichData.get(size / 2).getRpm() + listGleichData.get(size / 2 + 1).getRpm()) / 2F;
                                    median_watt = (listGleichData.get(size / 2).getWatt() + listGleichData.get(size / 2 + 1).getWatt()) / 2F;
                                } else { // Unevem
                                    median_rpm = listGleichData.get(size / 2).getRpm();
                                    median_watt = listGleichData.get(size / 2).getWatt();
                                }

                                // The group size is kept as the count so that equal points from
                                // different groups can be weighed against each other.
                                JumpMatrixValue values_to_add = new JumpMatrixValue(listGleichData.size(),
                                        listGleichData.get(0).getLevel(),
                                        Math.round(median_rpm),
                                        Math.round(median_watt));

                                // IstValue und MedianValue (ADD) sind gleich??
                                int positionFound = -1;
                                // The same level and RPM can form several groups when their rows
                                // are not adjacent in the cursor. A point equal in level, RPM and
                                // watt to a stored one replaces it only if its group is larger;
                                // otherwise it is dropped.
                                for (JumpMatrixValue value : jumpMatrixValues_FromDevice) {
                                    if (values_to_add.getLevel() == value.getLevel() &&
                                            values_to_add.getRpm() == value.getRpm() &&
                                            values_to_add.getWatt() == value.getWatt()) {

                                        positionFound = jumpMatrixValues_FromDevice.indexOf(value);
                                        break;
                                    }
                                }

                                if (positionFound == -1) {
                                    jumpMatrixValues_FromDevice.add(values_to_add);
                                } else {

                                    // welche Daten haben mehr Einträge?
                                    if (jumpMatrixValues_FromDevice.get(positionFound).getCountValues() < values_to_add.getCountValues()) {
                                        MyLog.info("replace" +
                                                " Istcount: " + jumpMatrixValues_FromDevice.get(positionFound).getCountValues() +
                                                " Neu: " + values_to_add.getCountValues());
                                        jumpMatrixValues_FromDevice.set(positionFound, values_to_add);
                                    }
                                }
                            }
                            // The current row starts the next group; in the extra pass this is the
                            // marker row, which is never used afterwards.
                            listGleichData.clear();
                            listGleichData.add(new JumpMatrixValue(0, sportdata_level, sportdata_RPM, sportdata_watt));
                        }
                    }
                } while (sportdata_from_DB.moveToNext() || (!gruppeAbschliessen && (gruppeAbschliessen = true)));

            } else {
                returnResult = false;
                MyLog.warn("cursor empty");
            }
        } else {
            returnResult = false;
            MyLog.warn("cursor==null");
        }

        // Cursor and database are closed on every path before the result list is sorted and
        // logged.
        if (sportdata_from_DB != null) {
            try {
                sportdata_from_DB.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        db_event.closeDatabase();

        String string = "";

        // An empty list means no group reached the minimum size, so the step fails even though
        // rows existed.
        if (!jumpMatrixValues_FromDevice.isEmpty()) {

            orderLevelRpmWatt(jumpMatrixValues_FromDevice);
            for (JumpMatrixValue d : jumpMatrixValues_FromDevice) {
                string += d.toString() + " -> " + jumpMatrixValues_FromDevice.indexOf(d) + "\n";
            }
            MyLog.info(string);

        } else {
            returnResult = false;
            MyLog.info("Nichts gefunden");
        }
        return returnResult;

    }


    /**
     * For each level from min to max in steps of the step level, fits watt = m * rpm + b from that
     * level's points. Every pair in sorted order whose RPM and watt both rise gives a slope and
     * intercept; pairs whose slope reaches level plus 2 are skipped, and m and b are the plain
     * means over the kept pairs. Levels with fewer than two usable points or no kept pair get no
     * model.
     */
    private boolean analyse_Step_2() {

        if (jumpMatrixValues_FromDevice.isEmpty()) {
            return false;
        }

        ArrayList<JumpMatrixCalculated_ForLevel_X> lineareRegressionHoldings = new ArrayList<>();

        // The float level is stepped by addition and matched to point levels with ==, so only
        // point levels hit exactly by the stepped value are used.
        for (float level = hometrainer.getMinLevel(); level <= hometrainer.getMaxLevel(); level += hometrainer.getStepLevel()) {

            ArrayList<JumpMatrixValue> jumpMatrixValuesLevel = new ArrayList<>();

            for (JumpMatrixValue jumpMatrix : jumpMatrixValues_FromDevice) {
                if (jumpMatrix.getLevel() == level) {
                    // Points with zero or negative RPM or watt are left out of the fit.
                    if ((jumpMatrix.getRpm() > 0) && (jumpMatrix.getWatt() > 0)) {
                        jumpMatrixValuesLevel.add(jumpMatrix);
                    }
                }
            }

            if (jumpMatrixValuesLevel.size() <= 1) {
                continue; // den nächste Level
            }

            orderLevelRpmWatt(jumpMatrixValuesLevel);

            double m_sum = 0; // Summe der Steigungen
            double b_sum = 0; // Summe der Achsenabschnitte

            int anzahlZeilen = 0;

            for (int matrixValue_0_Pos = 0; matrixValue_0_Pos < jumpMatrixValuesLevel.size(); matrixValue_0_Pos++) {
                for (int matrixValue_1_Pos = matrixValue_0_Pos; matrixValue_1_Pos < jumpMatrixValuesLevel.size(); matrixValue_1_Pos++) {

                    if (matrixValue_0_Pos == matrixValue_1_Pos) {
                        continue;
                    }

                    JumpMatrixValue matrixValue_0 = jumpMatrixValuesLevel.get(matrixValue_0_Pos);
                    JumpMatrixValue matrixValue_1 = jumpMatrixValuesLevel.get(matrixValue_1_Pos);

                    double x0 = matrixValue_0.getRpm();
                    double y0 = matrixValue_0.getWatt();
                    double x1 = matrixValue_1.getRpm();
                    double y1 = matrixValue_1.getWatt();

                    // muss steigen
                    if (!(x1 > x0) || !(y1 > y0)) {
                        continue;
                    }

                    // Example for level 5: (60, 100) and (80, 140) give m = 40 / 20 = 2 and b =
                    // 100 - 2 * 60 = -20; 2 is below 5 + 2, so the pair is kept.
                    double m = (y1 - y0) / (x1 - x0);
                    double b = y0 - m * x0;

                    // wenn die geradde steiler wird als der Level
                    if (m >= (matrixValue_0.getLevel() + 2)) {
                        continue;
                    }

                    anzahlZeilen++;  // OK gütige Zahl

                    MyLog.info("matrixValue: (x0|y0): " + x0 + "|" + y0 + " (x1|y1): " + x1 + "|" + y1 + " m: " + Utils.doubleRound(m, 2) + " b: " + Utils.doubleRound(b, 2));

                    m_sum += m;
                    b_sum += b;
                }
            }

            // einen m und b für den Level errechnen

            if (anzahlZeilen > 0) {
                double m = m_sum / anzahlZeilen;
                double b = b_sum / anzahlZeilen;

                lineareRegressionHoldings.add(new JumpMatrixCalculated_ForLevel_X(jumpMatrixValuesLevel.get(0).getLevel(), m, b));
                MyLog.info("matrixLevel: " + "m_sum: " + m_sum + " b_sum: " + b_sum + "m: " + m + " b: " + b);

            } else {
                MyLog.warn("matrixLevel: Zu wenige Daten level: " + level);
            }
        }

        // With no model the stored list becomes null, which makes the static lookups return -1 and
        // the quality 0.
        if (lineareRegressionHoldings.isEmpty()) {
            hometrainer.setJumpMatrixCalculated_List_forLevel_x(null);
            return false;
        }

        // Orders the models by level, then by intercept b.
        Collections.sort(lineareRegressionHoldings, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                int erg = Float.valueOf(((JumpMatrixCalculated_ForLevel_X) o).getLevel()).compareTo(((JumpMatrixCalculated_ForLevel_X) o1).getLevel());
                if (erg != 0) {
                    return erg;
                }
                erg = Double.valueOf(((JumpMatrixCalculated_ForLevel_X) o).getGerade_b()).compareTo(((JumpMatrixCalculated_ForLevel_X) o1).getGerade_b());
                if (erg != 0) {
                    return erg;
                }
                return Double.valueOf(((JumpMatrixCalculated_ForLevel_X) o).getGerade_b()).compareTo(((JumpMatrixCalculated_ForLevel_X) o1).getGerade_b());
            }
        });

        // größte Mindest-RPM aller Level finden
        MIN_RPM = 0;
        // The largest per-model minimum RPM is taken and then raised by one: minimums 28, 35 and
        // 31 give MIN_RPM 36.
        for (JumpMatrixCalculated_ForLevel_X holding_x : lineareRegressionHoldings) {
            int rpm = holding_x.getMinRPM();
            if (rpm > MIN_RPM) {
                MIN_RPM = rpm;
            }
        }

        MyLog.info("MIN_RPM: " + MIN_RPM);

        MIN_RPM++;

        // The new models replace the stored list on the Hometrainer, done from the worker thread.
        hometrainer.setJumpMatrixCalculated_List_forLevel_x(lineareRegressionHoldings);
        return true;
    }

    public boolean isAktiv() {
        return aktiv;
    }
}
