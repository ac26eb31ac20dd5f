/*
 * Checks that a .zwo workout and a .mhf interval program are imported and stored correctly. Two
 * tests parse the ZWO text directly through ProgramFTPHelper. Three tests write a file into the
 * application cache, run ImportExtProgramFile or ImportZWOFile on a MainActivity started through
 * ScreenTestSupport, and then read the stored program back from the database. The outcome of each
 * import is captured by callbacks that write into one-element arrays, which the test reads after
 * the call returns. For the ZWO import, the test reads the array only after the title dialog is
 * confirmed and the main looper is idled.
 */
package com.nordabex.myhomefit.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_FTP;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A .zwo workout or a .mhf interval program file is imported, through the import classes that
 * the start screen calls for a file opened with the app. The start screen ends this version after
 * its end-of-life date, so they run here behind that check, on MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Parses to 8 items: 1 warm-up, 3 repeats of an on and an off block (6 items), and 1 steady
     * state. Power values are FTP fractions read as percent, so OnPower 1.05 becomes 105. The
     * sportType bike is swapped to run in one test to force the rejection.
     */
    static final String ZWO = "<workout_file>\n"
            + "  <author>Coach</author>\n"
            + "  <name>Over-unders</name>\n"
            + "  <description>Threshold work.</description>\n"
            + "  <sportType>bike</sportType>\n"
            + "  <workout>\n"
            + "    <Warmup Duration=\"600\" PowerLow=\"0.40\" PowerHigh=\"0.70\"/>\n"
            + "    <IntervalsT Repeat=\"3\" OnDuration=\"60\" OffDuration=\"120\" OnPower=\"1.05\" OffPower=\"0.90\"/>\n"
            + "    <SteadyState Duration=\"300\" Power=\"0.60\" Cadence=\"90\"/>\n"
            + "  </workout>\n"
            + "</workout_file>\n";

    // As Export.ExportProgramExt writes it.
    static final String MHF = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
            + "<ExtProgram>\n"
            + "    <AppName>MyHomeFIT</AppName>\n"
            + "    <AppVersion>5.0</AppVersion>\n"
            + "    <ExportDate>20260101_101010</ExportDate>\n"
            + "    <ExportVersion>1.0</ExportVersion>\n"
            + "    <ProgramName>Shared hills</ProgramName>\n"
            + "    <ProgramNotice>From a friend</ProgramNotice>\n"
            + "    <ProgramHasLevel>true</ProgramHasLevel>\n"
            + "    <ProgramHasIncline>false</ProgramHasIncline>\n"
            + "    <Program>\n"
            + "        <ProgramItem>\n"
            + "            <SectorType>Time</SectorType>\n"
            + "            <SectorValue>120.0</SectorValue>\n"
            + "            <TargetType>Level_Incline</TargetType>\n"
            + "            <TargetValue1>0.0</TargetValue1>\n"
            + "            <TargetValue2>0.0</TargetValue2>\n"
            + "            <BaseLevel>4.0</BaseLevel>\n"
            + "            <BaseIncline>0.0</BaseIncline>\n"
            + "            <BaseWatt>0.0</BaseWatt>\n"
            + "        </ProgramItem>\n"
            + "        <ProgramItem>\n"
            + "            <SectorType>Distance</SectorType>\n"
            + "            <SectorValue>500.0</SectorValue>\n"
            + "            <TargetType>Watt</TargetType>\n"
            + "            <TargetValue1>180.0</TargetValue1>\n"
            + "            <TargetValue2>180.0</TargetValue2>\n"
            + "            <BaseLevel>6.0</BaseLevel>\n"
            + "            <BaseIncline>0.0</BaseIncline>\n"
            + "            <BaseWatt>0.0</BaseWatt>\n"
            + "        </ProgramItem>\n"
            + "    </Program>\n"
            + "</ExtProgram>\n";

    /**
     * Set only by startMain, so it stays null in the two tests that only parse.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Runs before every test; the stored-row counts asserted later (1 and 0) assume no program
        // is left from an earlier test.
        TestDb.reset();
    }

    @After
    public void tearDown() {
        // Null when the test never started MainActivity, as in the parser tests.
        if (controller != null)
            controller.close();
        ScreenTestSupport.reset();
    }

    @Test
    public void zwoParserReadsBlocksAndRejectsOtherSports() throws Exception {
        Program program = ProgramFTPHelper.getProgramFTPItemsFromXML(ZWO, ProgramTyp.FTP_OWN);
        assertEquals("Over-unders", program.getName());
        assertEquals("Coach", program.getAuthor());
        ArrayList<ProgramExtProgramItem> items = program.getProgramExtItems();
        // warm-up ramp, 3 x (on, off), steady state
        assertEquals(8, items.size());
        // Item order follows the XML: item 0 is the warm-up, items 1 to 6 alternate on and off,
        // and item 7 is the steady state.
        assertEquals(ProgramZielTyp.FTP_WARMUP, items.get(0).getZielTyp());
        // Item 1 is the first on block: OnPower 1.05 gives 105.
        assertEquals(105f, items.get(1).getFTPwert1(), 0.01f);
        // Item 2 is the first off block; its OffDuration of 120 s becomes the sector value.
        assertEquals(120f, items.get(2).getBereichWert(), 0.01f);
        // Item 7 is the steady state: Power 0.60 gives 60, and Cadence 90 is kept as the first
        // monitoring value.
        assertEquals(60f, items.get(7).getFTPwert1(), 0.01f);
        assertEquals(90f, items.get(7).getMonitoringWert1(), 0.01f);

        // The AssertionError thrown inside the try is an Error, not an Exception, so it is not
        // swallowed by this catch and still fails the test if no exception occurs.
        try {
            ProgramFTPHelper.getProgramFTPItemsFromXML(ZWO.replace(">bike<", ">run<"), ProgramTyp.FTP_OWN);
            throw new AssertionError("a running workout must be rejected");
        } catch (Exception expected) {
            assertEquals("Not supported Sport Type", expected.getMessage());
        }
    }

    @Test
    public void zwoKeepsATextEventAtTheStartOfARecoveryAndReadsAnEmptyCooldownValue() throws Exception {
        // The IntervalsT element stops self-closing so it can hold a textevent at offset 60 s,
        // which equals OnDuration and so falls at the start of the first recovery. A Cooldown with
        // an empty PowerHigh is appended, which makes the last item a cooldown and the count 9.
        String zwo = ZWO.replace("OffPower=\"0.90\"/>", "OffPower=\"0.90\">\n      <textevent timeoffset=\"60\" message=\"Easy now\"/>\n    </IntervalsT>")
                .replace("  </workout>", "    <Cooldown Duration=\"300\" PowerLow=\"0.60\" PowerHigh=\"\"/>\n  </workout>");
        ArrayList<ProgramExtProgramItem> items = ProgramFTPHelper.getProgramFTPItemsFromXML(zwo, ProgramTyp.FTP_OWN).getProgramExtItems();
        // Index 2 is the first off block: it begins 60 s into the interval set, where the text
        // event sits.
        assertEquals("Easy now", items.get(2).getProgramTextEvents().get(0).getTextEvent());
        assertEquals(ProgramZielTyp.FTP_COOLDOWN, items.get(items.size() - 1).getZielTyp());
    }

    @Test
    public void mhfIsStoredAsOwnIntervalProgram() throws IOException {
        MainActivity main = startMain();
        String[] result = new String[1];
        // result[0] is asserted straight after this call, so the test expects the callback to have
        // run before readExtProgramFile returns.
        new ImportExtProgramFile(main, mhfResult(result)).readExtProgramFile(write("shared.mhf", MHF).getPath(), null);
        assertEquals("ok", result[0]);

        Database_Allgemein_Program db = new Database_Allgemein_Program(main);
        Cursor cursor = db.getAllData_Ext_Program();
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        // The row's _uid is needed to load the full program with its items through
        // getUIDData_Ext_Program.
        long uid = cursor.getLong(cursor.getColumnIndex("_uid"));
        cursor.close();
        Program program = db.getUIDData_Ext_Program(uid);
        assertEquals("Shared hills", program.getName());
        // An imported .mhf is stored as the app's own external program type.
        assertEquals(ProgramTyp.Own_Ext_Program, program.getTyp());
        assertEquals(2, program.getProgramExtItems().size());
        // The second ProgramItem maps SectorType Distance to the range type, TargetType Watt to
        // the target type, TargetValue1 180 to Zielwert1, and BaseLevel 6 to the base level.
        ProgramExtProgramItem second = program.getProgramExtItems().get(1);
        assertEquals(ProgramBereichTyp.Distance, second.getBereichTyp());
        assertEquals(ProgramZielTyp.Watt, second.getZielTyp());
        assertEquals(180f, second.getZielwert1(), 0.01f);
        assertEquals(6f, second.getBasisLevel(), 0.01f);
    }

    @Test
    public void mhfThatIsNoProgramIsRefused() throws IOException {
        MainActivity main = startMain();
        String[] result = new String[1];
        // Well-formed XML whose root is not ExtProgram: the import must report the read error and
        // store nothing.
        new ImportExtProgramFile(main, mhfResult(result)).readExtProgramFile(write("broken.mhf", "<gpx></gpx>").getPath(), null);
        assertEquals(main.getString(R.string.universaltext_error_reading_file), result[0]);
        Cursor cursor = new Database_Allgemein_Program(main).getAllData_Ext_Program();
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void zwoIsStoredAsFtpProgramWithTheEditedTitle() throws IOException {
        MainActivity main = startMain();
        boolean[] done = new boolean[1];
        // onErrorReadZwoFile throws, so any import error fails the test instead of leaving done[0]
        // false.
        new ImportZWOFile(main, new ImportZWOFile.OnImportZWOFile() {
            @Override
            public void onShowProgressBar(String message) {
            }

            @Override
            public void onSuccessReadZwoFile() {
                done[0] = true;
            }

            @Override
            public void onErrorReadZwoFile(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }).readZWOFile(write("workout.zwo", ZWO).getPath(), null);

        // The import pauses on a title dialog pre-filled with the workout's name element.
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = titleDialog.findViewById(R.id.etTitle);
        assertEquals("Over-unders", title.getText().toString());
        title.setText("My over-unders");
        // Confirming the dialog starts the save; idling the main looper runs the posted work
        // before done[0] is checked.
        titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);

        Database_Allgemein_FTP db = new Database_Allgemein_FTP(main);
        // The cursor should hold exactly the one program this import created.
        Cursor cursor = db.get_ProgramFTP(0, true);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        long uid = cursor.getLong(cursor.getColumnIndex("_uid"));
        cursor.close();
        // The stored name is the edited title, not the name from the file; the 8 items match the
        // parser result.
        assertEquals("My over-unders", db.getName_For_FTP_UID(uid));
        assertEquals(8, db.getUIDData_FTP_Program(uid).getProgramExtItems().size());
    }

    /** The hub, behind the end-of-life check: the screen the imports run on. */
    private MainActivity startMain() {
        // Kept in the field so tearDown closes the activity.
        controller = ScreenTestSupport.startMain();
        return controller.get();
    }

    /** Keeps the outcome of a .mhf import: "ok" or the error text. */
    private static ImportExtProgramFile.OnImportExtProgramFile mhfResult(String[] result) {
        // Progress messages are ignored; result[0] stays null if neither outcome callback runs.
        return new ImportExtProgramFile.OnImportExtProgramFile() {
            @Override
            public void onShowProgressBar(String message) {
            }

            @Override
            public void onSuccessReadExtProgramFile() {
                result[0] = "ok";
            }

            @Override
            public void onErrorReadExtProgramFile(String errorMessage) {
                result[0] = errorMessage;
            }
        };
    }

    private static File write(String name, String content) throws IOException {
        // FileWriter replaces any earlier file of the same name; try-with-resources closes the
        // file before its path is handed to the importer.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }
}
