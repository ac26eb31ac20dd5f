/*
 * Robolectric tests exercise the databases directly through the application context, with
 * TestDb.reset before and after each test. They cover the fixed catalog copied from the asset and
 * its version check, the UpdateDB conversion of old interval programs, users with encrypted tokens
 * and their active trainer, tracks, and events with their samples. The simulator helper builds
 * insertable trainers from the catalog's universal simulator rows, and runUpdateDB turns the
 * asynchronous upgrade into a blocking call.
 */
package com.nordabex.myhomefit.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.nordabex.myhomefit.BackgroundTask.UpdateDB;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Base;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.TestDb;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * The rules of the data core that the start and the workouts rest on: the catalog asset and
 * its version check, the one-time upgrade of old interval programs, the active trainer, the
 * encrypted account tokens and the event history.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void resetDatabases() {
        // Running before and after each test keeps database files and helpers from leaking between
        // tests.
        TestDb.reset();
    }

    @Test
    public void catalogPassesTheStartCheckAndEveryTrainerAndProgramListLoads() throws Exception {
        Database_Fixed fixed = new Database_Fixed(context);
        // PrivacyActivity stores APP_VERSION as the catalog version; AboutActivity shows this one.
        assertEquals(MyHomeFIT.APP_VERSION, fixed.getDBVersion());
        // The return value is ignored; the call only has to run without throwing on the copied
        // catalog.
        fixed.getAllPragma();

        Cursor all = fixed.getAllData_HomeTrainer();
        // The catalog must hold at least 20 trainers, and none may map to an undefined protocol.
        assertTrue(all.getCount() >= 20);
        ArrayList<Integer> ids = new ArrayList<>();
        // The ids are collected and the cursor is closed before the per-id lookups run.
        while (all.moveToNext())
            ids.add(all.getInt(all.getColumnIndex("hometrainer_id")));
        all.close();
        for (int id : ids) {
            Hometrainer ht = fixed.getData_HomeTrainer_for_ID(id);
            assertNotEquals("row " + id, HometrainerType.Undefined, ht.getProtokoll_Typ());
        }

        HometrainerType[] simulators = {HometrainerType.Bike_Simulator, HometrainerType.RowingMachine_Simulator,
                HometrainerType.SpeedBike_Simulator, HometrainerType.Laufband_Simulator};
        for (HometrainerType type : simulators) {
            // Each simulator protocol has a universal catalog row that maps back to the same type
            // and is marked as a simulator.
            int id = fixed.getHomeTrainer_Universal_ID_with_Protocol(type);
            assertEquals(type, fixed.getData_HomeTrainer_for_ID(id).getProtokoll_Typ());
            assertTrue(fixed.getData_HomeTrainer_for_ID(id).isSimulator());
        }

        Hometrainer bike = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        assertCount(fixed.getFilteredData_ProgramSTD(bike));
        assertCount(fixed.getList_FilteredDataExt(bike));
        assertCount(fixed.getData_ProgramFTP(bike));
        assertFalse(fixed.getList_OnlyFTPProgramPlan().isEmpty());
        // With -1 as the argument, exactly three FTP program folders are listed.
        assertEquals(3, fixed.getList_OnlyFTPProgramFolders(-1).size());
        assertFalse(fixed.getUIDData_FTP_Program(1).getProgramExtItems().isEmpty());
        assertFalse(fixed.getUIDData_EXT_Program(2).getProgramExtItems().isEmpty());
        fixed.closeDatabase();
    }

    @Test
    public void catalogIsCopiedAgainWhenDeletedOrOlder() {
        Database_Fixed fixed = new Database_Fixed(context);
        assertEquals(MyHomeFIT.APP_VERSION, fixed.getDBVersion());

        // The rebuild of PrivacyActivity.checkFixedDatabase: delete, then the next open copies the asset.
        assertTrue(fixed.deleteDatabase());
        assertEquals(MyHomeFIT.APP_VERSION, fixed.getDBVersion());

        // At the next start a file of an older catalog version is replaced by the asset.
        TestDb.reset();
        File file = context.getDatabasePath("fixed_v2.db");
        // The copied catalog file is deleted and rebuilt by hand as an old one, with a meta row of
        // version '100' and user version 30.
        assertTrue(file.delete());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE meta (meta_last_modify_utc INTEGER, meta_app_version TEXT)");
        old.execSQL("INSERT INTO meta VALUES (1, '100')");
        old.setVersion(30);
        old.close();
        // Opening the catalog must find the older version and replace the file with the asset.
        assertEquals(MyHomeFIT.APP_VERSION, new Database_Fixed(context).getDBVersion());
    }

    @Test
    public void updateDbConvertsOldIntervalPrograms() {
        Database_Allgemein_Program dbProgram = new Database_Allgemein_Program(context);
        SQLiteDatabase db = Database_Allgemein_Base.Database_AllgemeinHelper.getInstance(context).open();
        ContentValues values = new ContentValues();
        values.put("ext_program_typ", 99);
        values.put("ext_program_name", "Old");
        values.put("ext_program_notice", "");
        values.put("ext_program_has_level", 0);
        // With the incline flag set, the 35.0 in the array is expected back as 3.5 after
        // conversion.
        values.put("ext_program_has_incline", 1);
        // Old format: the base value of incline programs was stored times ten.
        values.put("ext_program_dataarray", "[1.0, 60.0, 1.0, 0.0, 0.0, 35.0]");
        long uid = db.insert("ext_program", null, values);
        // The helper is closed before UpdateDB runs.
        Database_Allgemein_Base.Database_AllgemeinHelper.getInstance(context).close();

        runUpdateDB(200);
        Program converted = dbProgram.getUIDData_Ext_Program(uid);
        assertEquals(3.5f, converted.getProgramExtItems().get(0).getBasisLevel(), 0.001f);
    }

    @Test
    public void oneActiveTrainerPerUserAndTokensAreStoredEncrypted() {
        Database_Allgemein_User dbUser = new Database_Allgemein_User(context);
        User user = new User();
        user.setName("Tester");
        // The field holds the encrypted form, and getStravaAccessTokenAsDecrypt turns it back into
        // the plain token.
        user.setStravaAccessTokenAndEncrypt("token-123");
        user.setTrainingPeaksUpload(true);
        assertNotEquals("token-123", user.getStravaAccessToken());
        long userUid = dbUser.insertData_User(user);
        assertEquals("token-123", dbUser.getUIDData_User(userUid).getStravaAccessTokenAsDecrypt());
        assertTrue(dbUser.getUIDData_User(userUid).isTrainingPeaksUpload());

        Database_Allgemein_Equipment dbEquipment = new Database_Allgemein_Equipment(context);
        long bike = dbEquipment.insertData_HomeTrainer_in_Equipment(userUid, simulator(HometrainerType.Bike_Simulator));
        long rower = dbEquipment.insertData_HomeTrainer_in_Equipment(userUid, simulator(HometrainerType.RowingMachine_Simulator));
        // Both activations succeed, but only the last one stays active, so the rower is the user's
        // trainer.
        assertTrue(dbEquipment.setEquipment_Aktiv(userUid, bike, EquipmentType.Hometrainer));
        assertTrue(dbEquipment.setEquipment_Aktiv(userUid, rower, EquipmentType.Hometrainer));

        Hometrainer aktiv = dbEquipment.getData_HomeTrainer_Aktiv_from_Equipment(userUid);
        assertEquals(rower, aktiv.getEquipment_uid());
        assertEquals(HometrainerType.RowingMachine_Simulator, aktiv.getProtokoll_Typ());
    }

    @Test
    public void routeFiguresAreReadBackAsStored() {
        Database_Allgemein_Track dbTrack = new Database_Allgemein_Track(context);
        TrackParameter track = new TrackParameter();
        track.setName("Hill");
        track.setNotice("");
        track.setDistance(1234.5);
        track.setMaxElevation(108.7);
        // The insert returns the new uid, and the track is read straight back by it.
        TrackParameter read = dbTrack.getUIDData_Track(dbTrack.insertData_Track(track));
        assertEquals(1234.5, read.getDistance(), 0.01);
        assertEquals(108.7, read.getMaxElevation(), 0.01);
    }

    @Test
    public void eventAndItsSamplesAreWrittenAndReadBack() {
        Database_Fixed fixed = new Database_Fixed(context);
        Program program = fixed.getUIDData_ProgramSTD(1);
        SportTarget target = new SportTarget();
        target.setSportTargetMode(SportTargetMode.Target_Time);
        target.setProgram(program);
        SportData total = new SportData();
        total.setSportTarget(target);
        total.setDistanceInMeter(1200);
        User user = new User();
        user.setUid(1);

        Database_Event dbEvent = new Database_Event(context);
        DateTime start = new DateTime(2026, 1, 2, 10, 0);
        // The event runs 20 minutes and uses the catalog's standard program 1 as its target.
        long eventUid = dbEvent.insertData_Event(start, start.plusMinutes(20), user,
                simulator(HometrainerType.Bike_Simulator), target, total);
        assertTrue(eventUid > 0);

        SportData sample = new SportData();
        sample.setWatt(150);
        sample.setRpm(85);
        sample.setDistanceInMeter(600);
        dbEvent.insertData_SportData(eventUid, sample);

        ArrayList<SportData> read = dbEvent.getAllSportDataForEvent_UID_SportData(eventUid);
        assertEquals(1, read.size());
        assertEquals(150, read.get(0).getWatt());
        assertEquals(85, read.get(0).getRpm());
        // The trainer type stored with the event comes back as the bike simulator.
        assertEquals(HometrainerType.Bike_Simulator, dbEvent.getHomeTrainerTyp_For_UID_Event(eventUid));
    }

    /**
     * Takes the catalog's universal row for the type, then sets the equipment type and a
     * BluetoothInfo so the trainer can be stored as equipment or with an event.
     */
    private Hometrainer simulator(HometrainerType type) {
        Database_Fixed fixed = new Database_Fixed(context);
        Hometrainer ht = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(type));
        ht.setEquipment_Type(EquipmentType.Hometrainer);
        ht.setBluetoothInfo(new BluetoothInfo(ht.getBezeichnung(), "00:00:00:00:00:00", 0, 0, null));
        return ht;
    }

    private void runUpdateDB(int oldVersion) {
        // A one-element array lets the callback lambda set the flag, which a local boolean cannot
        // be.
        final boolean[] finished = {false};
        new UpdateDB(context, oldVersion, () -> finished[0] = true).execute();
        // UpdateDB runs asynchronously. The loop idles the main looper so its finish callback can
        // run, gives up after 10 s, and the assertion below then fails.
        long end = System.currentTimeMillis() + 10000;
        while (!finished[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("UpdateDB did not finish", finished[0]);
    }

    /**
     * The cursor must be non-null and have at least one row, and it is closed afterwards.
     */
    private static void assertCount(Cursor cursor) {
        assertNotNull(cursor);
        assertTrue(cursor.getCount() > 0);
        cursor.close();
    }
}
