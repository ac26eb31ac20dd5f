package com.nordabex.myhomefit;

import android.database.sqlite.SQLiteOpenHelper;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Base;
import com.nordabex.myhomefit.Database.DatabaseSQLiteManager;
import com.nordabex.myhomefit.Database.Event.Database_Event_Base;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed_Base;

import java.lang.reflect.Field;

/**
 * The database helpers are process singletons that keep the first test's context. Call reset() in
 * an @After so that each test gets helpers of its own application.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void reset() {
        reset(Database_Allgemein_Base.Database_AllgemeinHelper.class);
        reset(Database_Event_Base.Database_EventHelper.class);
        reset(Database_Fixed_Base.Database_FixedHelper.class);
    }

    private static void reset(Class<? extends SQLiteOpenHelper> helperClass) {
        try {
            Field field = helperClass.getDeclaredField("mInstance");
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
            if (helper instanceof DatabaseSQLiteManager) {
                // DatabaseSQLiteManager counts open() calls: close until it is really closed.
                while (((DatabaseSQLiteManager) helper).isOpen())
                    helper.close();
            }
            if (helper != null)
                helper.close();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
