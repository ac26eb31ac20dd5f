/*
 * Converts lists of program items to and from flat arrays with six numbers per item, and answers
 * questions about which types and base values a list contains. getProgramData writes each item as
 * BereichTyp id, BereichWert, ZielTyp id, Zielwert1, BasisIncline and BasisLevel. The two
 * getProgramExtItems methods read that same slot order back into new items with LAYOUT_NORMAL.
 * setProgramExtItems_BereichUndefiniert rewrites the items of a list in place. The query methods
 * keep no state and only read the list.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;

public class ProgramExtHelper {

    /**
     * A null or empty list gives null, not an empty array. Item x fills slots x*6 to x*6+5, so two
     * items give 12 floats and the second item starts at index 6. The type enums are stored by
     * their id.
     */
    public static float[] getProgramData(ArrayList<ProgramExtProgramItem> programItems) {
        if (programItems == null) {
            MyLog.info("programExtItems==null");
            return null;
        }
        MyLog.info("programExtItems.size = " + programItems.size());


        if (programItems.isEmpty()) {
            MyLog.info("programExtItems ist leer");
            return null;
        }

        float[] liste = new float[programItems.size() * 6]; // 6 daten pro ProgrammItem

        int x = 0;
        for (ProgramExtProgramItem item : programItems) {
            // x=itemnummer; item...= mein ProgrammItem
            liste[0 + x * 6] = item.getBereichTyp().id();
            liste[1 + x * 6] = item.getBereichWert();
            liste[2 + x * 6] = item.getZielTyp().id();
            liste[3 + x * 6] = item.getZielwert1();
            liste[4 + x * 6] = item.getBasisIncline();
            liste[5 + x * 6] = item.getBasisLevel();
            x++;
        }

        return liste;
    }

    /**
     * Reads the array six slots at a time and passes them to the constructor in array order. Any
     * exception discards the items already built and returns null. For example, with length 7 the
     * pass at x=6 reads liste[7], which throws an out-of-bounds error.
     */
    public static ArrayList<ProgramExtProgramItem> getProgramExtItemsInt(int[] liste) {
        if (liste == null || liste.length < 1) {
            return null;
        }

        ArrayList<ProgramExtProgramItem> programExtTeile = new ArrayList<ProgramExtProgramItem>();
        try {
            for (int x = 0; x < liste.length; x = x + 6) {
                ProgramExtProgramItem item = new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL,
                        ProgramBereichTyp.fromId(liste[0 + x]),
                        liste[1 + x],
                        ProgramZielTyp.fromId(liste[2 + x]),
                        liste[3 + x],
                        liste[4 + x],
                        liste[5 + x],
                        0);
                programExtTeile.add(item);
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }
        return programExtTeile;
    }

    /**
     * Wandelt je 6 Daten in ein ProgrammItem um
     */
    public static ArrayList<ProgramExtProgramItem> getProgramExtItemsFloat(float[] liste) {
        if (liste == null || liste.length < 1) {
            return null;
        }


        ArrayList<ProgramExtProgramItem> programExtTeile = new ArrayList<ProgramExtProgramItem>();
        try {
            for (int x = 0; x < liste.length; x = x + 6) {
                ProgramExtProgramItem item = new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL,
                        ProgramBereichTyp.fromId((int) liste[0 + x]),
                        liste[1 + x],
                        ProgramZielTyp.fromId((int) liste[2 + x]),
                        Utils.floatRound(liste[3 + x], 1),
                        Utils.floatRound(liste[4 + x], 1),
                        Utils.floatRound(liste[5 + x], 1),
                        0);
                programExtTeile.add(item);
            }

        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }
        return programExtTeile;
    }

    /**
     * programExtItems must not be null. Each step rounds the remaining time divided by the
     * remaining item count, so the rounded parts sum to exactly zielTime: 10 over 3 items gives 3
     * (10/3), then 4 (7/2), then 3 (3/1). After the last item the count is 0, and the float
     * division gives NaN, which is never used. An empty list changes nothing.
     */
    public static void setProgramExtItems_BereichUndefiniert(final ProgramBereichTyp bereichTyp, int zielTime, ArrayList<ProgramExtProgramItem> programExtItems) {


        // Uebernimm bereichs Typ und verteilt die Zeit gleichmaessig auf die Items
        int anzahl = programExtItems.size();
        int anzahlRest = zielTime;
        float algo = ((float) anzahlRest / (float) anzahl);

        for (ProgramExtProgramItem item : programExtItems) {
            //Typ und Wert neu setzen
            item.setBereichTyp(bereichTyp);
            item.setBereichWert(Math.round(algo));
            anzahl = anzahl - 1;
            anzahlRest = anzahlRest - Math.round(algo);
            algo = ((float) anzahlRest / (float) anzahl);
        }
    }

    /**
     * Gibt true zurueck wenn alle Bereiche undefiniert sind, sonst false
     */
    public static boolean isBereichTyp_OnlyUndefiniert(ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        // A null or empty list returns false, not a vacuous true.
        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getBereichTyp() != ProgramBereichTyp.Undefiniert) {
                return false;
            }
        }
        // Ende erreicht, also nur undefiniert
        return true;
    }

    /**
     * Gibt true zurueck wenn bestimmter typ FEHLEN
     */
    public static boolean isBereichTyp_WithOut(final ProgramBereichTyp bereichTyp, ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        // Unlike isZielTyp_WithOut, a null or empty list gives false here.
        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getBereichTyp() == bereichTyp) {
                return false;
            }
        }
        // Ende erreicht
        return true;
    }

    /**
     * Gibt true zurueck wenn bestimmter typ VORHANDEN ist
     */
    public static boolean isBereichTyp_With(final ProgramBereichTyp bereichTyp, ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getBereichTyp() == bereichTyp) {
                return true;
            }
        }
        // Ende erreicht
        return false;
    }

    /**
     * Returns the BereichWert, truncated to int, of the first item whose ZielTyp is WarmUp. It
     * returns 0 when no such item exists or the list is null or empty, so 0 also stands for no
     * warm-up.
     */
    public static int getZielTyp_WarmUpTime(ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        if (programExtItems == null || programExtItems.isEmpty()) {
            return 0;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getZielTyp() == ProgramZielTyp.WarmUp) {
                return (int) item.getBereichWert();
            }
        }

        // Ende erreicht
        return 0;
    }

    /**
     * Same lookup as the warm-up version, for the first CoolDown item. It returns 0 when none is
     * found.
     */
    public static int getZielTyp_CoolDownTime(ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        if (programExtItems == null || programExtItems.isEmpty()) {
            return 0;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getZielTyp() == ProgramZielTyp.CoolDown) {
                return (int) item.getBereichWert();
            }
        }

        // Ende erreicht
        return 0;
    }

    /**
     * Gibt true zurueck wenn bestimmter typ FEHLEN
     */
    public static boolean isZielTyp_WithOut(final ProgramZielTyp zielTyp, ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");
        // A null or empty list counts as lacking the type and returns true.
        if (programExtItems == null || programExtItems.isEmpty()) {
            return true;
        }


        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getZielTyp() == zielTyp) {
                return false;
            }
        }
        // Ende erreicht
        return true;
    }

    /**
     * Gibt true zurueck wenn bestimmter typ VORHANDEN ist
     */
    public static boolean isZielTyp_With(final ProgramZielTyp zielTyp, ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");

        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getZielTyp() == zielTyp) {
                return true;
            }
        }
        // Ende erreicht
        return false;
    }

    /**
     * Returns true as soon as one item has a base level above 0. Zero or negative values count as
     * unset.
     */
    public static boolean isBasisLevel_With(ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");
        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getBasisLevel() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule for base incline: only a value above 0 counts.
     */
    public static boolean isBasisIncline_With(ArrayList<ProgramExtProgramItem> programExtItems) {
        MyLog.info("");
        if (programExtItems == null || programExtItems.isEmpty()) {
            return false;
        }

        for (ProgramExtProgramItem item : programExtItems) {
            if (item.getBasisIncline() > 0) {
                return true;
            }
        }
        return false;
    }


}
