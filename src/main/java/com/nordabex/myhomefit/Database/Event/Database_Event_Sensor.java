/*
 * Stores sensor readings as rows of a "sensor" table and reads them back by time range. On insert,
 * the reading's float array is packed into a blob with ByteUtiles; on read, each blob is unpacked
 * back into a float array and rebuilt into a SensorData. Both methods open the event database
 * through the inherited helper, keep it in the inherited db field, and close the helper before
 * returning.
 */
package com.nordabex.myhomefit.Database.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.Arrays;

public class Database_Event_Sensor extends Database_Event_Base {

    public Database_Event_Sensor(Context context) {
        super(context);
    }

    public void insertDataArray_Sensor(SensorData item) {
        if (item == null) {
            return;
        }

        // A reading without a data array is dropped silently, so no row is written and updateMeta
        // is not called.
        if (item.getDataArray() == null) {
            return;
        }

        db = databaseEventHelper.open();

        ContentValues values = new ContentValues();

        values.put("sensor_type", item.getSensorType().id());
        values.put("sensor_timestamp", item.getTimeStamp());
        values.put("sensor_data", ByteUtiles.toByteArray(item.getDataArray()));

        MyLog.info(item.getSensorType().getName() + " - " + item.getTimeStamp() + Arrays.toString(item.getDataArray()));

        db.insert("sensor", null, values);
        // updateMeta runs only after the insert call has been made, so it follows every stored
        // reading.
        updateMeta(true);
        databaseEventHelper.close();
    }


    public ArrayList<SensorData> getAllSensorData_Between_TimeStamps(long from, long to) {
        db = databaseEventHelper.open();

        // BETWEEN includes both ends: with from=1000 and to=2000, rows stamped exactly 1000 and
        // 2000 are returned. If from is greater than to, no row matches.
        String SQL = "SELECT * FROM sensor WHERE sensor_timestamp BETWEEN " + from + " AND " + to;

        MyLog.debug("SQL: " + SQL);

        Cursor data = db.rawQuery(SQL, null);

        ArrayList<SensorData> items = new ArrayList<>();

        // When no rows match, the method returns an empty list, never null.
        if (data != null) {
            if (data.moveToFirst()) {
                do {

                    SensorType sensorType = SensorType.fromId(data.getInt(data.getColumnIndex("sensor_type")));
                    long time = data.getLong(data.getColumnIndex("sensor_timestamp"));

                    byte[] dataField = data.getBlob(data.getColumnIndex("sensor_data"));
                    float[] dataArray = ByteUtiles.byteArraytoFloatArray(dataField);

                    items.add(new SensorData(sensorType, time, dataArray));

                } while (data.moveToNext());
            }
            data.close();
        }

        databaseEventHelper.close();

        return items;
    }


}
