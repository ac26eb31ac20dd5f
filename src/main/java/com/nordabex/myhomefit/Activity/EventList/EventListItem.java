/*
 * Builds a display-ready summary of one stored workout event from a cursor row. fromCursor reads
 * the event row, then looks up the newest sport-data sample for the event's _uid and, where one
 * exists, prefers its duration, strokes and distance over the event's own totals. It resolves the
 * home trainer from Database_Fixed, falling back first to a universal trainer for the event's
 * protocol and then to an empty Hometrainer. It then overwrites that trainer's level and incline
 * limits with the values stored on the event. Most results are kept as preformatted strings, next
 * to raw arrays and heart-rate figures.
 */
package com.nordabex.myhomefit.Activity.EventList;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Integer;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventListItem {

	/**
	 * Reads only the row mCursor is already positioned on and never moves it. Opens and closes its
	 * own Database_Event for the sample lookup.
	 */
	public static EventListItem fromCursor(Context context, Cursor mCursor) {
		EventListItem mData = new EventListItem();

		Database_Event mDBEvent = new Database_Event(context);
		Cursor mLastSportData_Cursor = mDBEvent.getLastEntry_SportData_For_EventUID(mCursor
				.getLong(mCursor.getColumnIndex("_uid")));


        // -1 marks "no sample found"; each formatting branch below compares against it to decide
        // whether to fall back to the event row's columns.
        int latest_meter = -1;
        int latest_kalory = -1;
        int latest_strokes = -1;
        int latest_dateUTC = -1;
        int latest_Minutes = -1;
        int latest_Secounds = -1;

		// An empty result leaves every sentinel at -1, so all three displayed values come from the
		// event row instead.
		if (mLastSportData_Cursor.moveToFirst()) {

            latest_meter = mLastSportData_Cursor
					.getInt(mLastSportData_Cursor
							.getColumnIndex("sportdata_distance_in_meter"));
            latest_kalory = mLastSportData_Cursor.getInt(mLastSportData_Cursor
                    .getColumnIndex("sportdata_calory"));
            latest_strokes = mLastSportData_Cursor.getInt(mLastSportData_Cursor
                    .getColumnIndex("sportdata_strokes"));
            latest_dateUTC = (int) mLastSportData_Cursor.getLong(mLastSportData_Cursor
                    .getColumnIndex("sportdata_startdateutc"));
            latest_Minutes = mLastSportData_Cursor.getInt(mLastSportData_Cursor
                    .getColumnIndex("sportdata_timeminute"));
            latest_Secounds = mLastSportData_Cursor.getInt(mLastSportData_Cursor
                    .getColumnIndex("sportdata_timesecond"));

            // Folds minutes into seconds so one total feeds the formatter, e.g. 12 min 30 s gives
            // 30 + 12*60 = 750.
            latest_Secounds = latest_Secounds + (latest_Minutes * 60);
		} else {
            MyLog.error("Kein letzter SportData Eintrag");
        }
		// Safe to close here because every needed value has already been copied into locals.
		mLastSportData_Cursor.close();
		mDBEvent.closeDatabase();

		// If reading or converting the start time throws, the date stays null, setDate is skipped
		// and mDate remains null.
		LocalDateTime aktuelles_Datum = null;
		try {
            Date mTemp_Date = new Date();
            // The column is used as epoch milliseconds, which is what Date.setTime expects.
            mTemp_Date.setTime(mCursor.getLong(mCursor.getColumnIndex("event_startdateutc")));

            aktuelles_Datum = LocalDateTime.fromDateFields(mTemp_Date);
		} catch (Exception e2) {
            MyLog.error(e2.getMessage());
		}

		DateTimeFormatter fmt = DateTimeFormat.mediumDateTime();

		// Converts back through the device's default time zone and renders with Joda's medium
		// date-time style for the default locale.
		if (aktuelles_Datum != null)
			mData.setDate(aktuelles_Datum.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).toString(fmt));

		mData.setEvent_type(SportTargetMode.fromId(mCursor.getInt(mCursor.getColumnIndex("event_target_mode"))));

		int temp_hometrainer_id = mCursor.getInt(mCursor
				.getColumnIndex("event_hometrainer_id"));
		Database_Fixed mDBFixed = new Database_Fixed(context);
		mData.setHomeTrainer(mDBFixed
				.getData_HomeTrainer_for_ID(temp_hometrainer_id));

        // Fallback chain: exact trainer id, then the universal trainer for the stored protocol,
        // then a blank Hometrainer.
        if (mData.getHomeTrainer() == null) {
            MyLog.error("Kein Hometrainer f\u00fcr ID: " + temp_hometrainer_id);
            HometrainerType temp_Home_protokoll = HometrainerType.fromId(mCursor.getInt(mCursor
                    .getColumnIndex("event_hometrainer_typ")));

            int hometrainer_id = mDBFixed.getHomeTrainer_Universal_ID_with_Protocol(temp_Home_protokoll);
            mData.setHomeTrainer(mDBFixed.getData_HomeTrainer_for_ID(hometrainer_id));

            if (mData.getHomeTrainer() == null){
                MyLog.error("Kein Hometrainer f\u00fcr Protokoll: " + temp_Home_protokoll.getProtokollString());
                Toast.makeText(context, R.string.event_activity_toast_error, Toast.LENGTH_LONG).show();
                // Guarantees a non-null trainer so the setter calls below cannot fail on a missing
                // lookup result.
                mData.setHomeTrainer(new Hometrainer());

            }
        }

        // The event's stored settings override whatever the lookup returned; the returned trainer
        // object is mutated in place.
        mData.getHomeTrainer().setProtokoll_Typ(HometrainerType.fromId(mCursor
                .getInt(mCursor.getColumnIndex("event_hometrainer_typ"))));
        mData.getHomeTrainer().setMinLevel(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_minlevel")));
        mData.getHomeTrainer().setMaxLevel(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_maxlevel")));
        mData.getHomeTrainer().setStepLevel(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_steplevel")));
        mData.getHomeTrainer().setMinIncline(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_minincline")));
        mData.getHomeTrainer().setMaxIncline(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_maxincline")));
        mData.getHomeTrainer().setStepIncline(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_stepincline")));
        mData.getHomeTrainer().setOverride_Upload_As_FakeType(HometrainerFake.fromId(mCursor
                .getInt(mCursor.getColumnIndex("event_hometrainer_upload_as"))));

        // Repeats the protocol write from above on the same trainer object and also copies the
        // level and incline maxima into this item's own fields.
        mData.setHomeTrainer_Typ(HometrainerType.fromId(mCursor
                .getInt(mCursor.getColumnIndex("event_hometrainer_typ"))));
        mData.setMaxLevel(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_maxlevel")));
        mData.setMaxIncline(mCursor.getFloat(mCursor
                .getColumnIndex("event_hometrainer_maxincline")));



		// With a sample, shows its total seconds; otherwise event_duration goes to the same
		// seconds-based formatter.
		if (latest_Secounds != -1) {
			MyValueFormatter_Minute_Sekunde_fromSek mTimeFormatter = new MyValueFormatter_Minute_Sekunde_fromSek();
			mData.setDuration(mTimeFormatter.getFormattedValue(latest_Secounds));
		} else {
			MyValueFormatter_Minute_Sekunde_fromSek mTimeFormatter = new MyValueFormatter_Minute_Sekunde_fromSek();
			mData.setDuration(mTimeFormatter.getFormattedValue(mCursor.getInt(mCursor.getColumnIndex("event_duration"))));

		}

		// Prefers the latest sample's stroke count, else the event's stored total.
		if (latest_strokes != -1) {
			MyValueFormatter_Integer mIntegerFormatter = new MyValueFormatter_Integer();
			mData.setStroke(mIntegerFormatter.getFormattedValue(latest_strokes));

		} else {
			MyValueFormatter_Integer mIntegerFormatter = new MyValueFormatter_Integer();
			mData.setStroke(mIntegerFormatter.getFormattedValue(mCursor.getInt(mCursor.getColumnIndex("event_strokes"))));
		}
        // HR
        int mHR_Start = mCursor.getInt(mCursor.getColumnIndex("event_hrc_start"));
        int mHR_Stop = mCursor.getInt(mCursor.getColumnIndex("event_hrc_stop"));
        mData.setStopHRMessen(mHR_Stop);
        // Drop between start and stop pulse, clamped at 0, e.g. start 150 and stop 120 give 30,
        // while a stop above the start gives 0.
        int mDiff = mHR_Start - mData.getStopHRMessen();
        mData.setDiffHRMessen( mDiff < 0 ? 0 : mDiff);
        // The drop in tenths of the start pulse, e.g. 30*10/150 = 2.0, so the grade is 6 - 2.0 =
        // 4.0. A start of 0 makes the float division yield infinity or NaN rather than throwing.
        float prozent = ((float) mHR_Start - (float) mHR_Stop) * 10 / mHR_Start;
        float note = 6 - prozent;
        mData.setNoteHRMessen(note);


		if (latest_meter != -1) {
			MyValueFormatter_Decimal_2Komma mDecimalFormatter = new MyValueFormatter_Decimal_2Komma();
			// Converts metres to kilometres before formatting, e.g. 2345 m is passed as 2.345.
			mData.setDistance(mDecimalFormatter.getFormattedValue((float) latest_meter / 1000));
		} else {

			MyValueFormatter_Decimal_2Komma mDecimalFormatter = new MyValueFormatter_Decimal_2Komma();
			mData.setDistance( mDecimalFormatter.getFormattedValue(mCursor.getInt(mCursor.getColumnIndex("event_distance_in_meter")) / 1000.0f));
		}

        // Both program arrays are parsed from their stored string form by
        // Utils.stringToFloatArray.
        mData.setProgramDataLevel(Utils.stringToFloatArray(mCursor.getString(mCursor.getColumnIndex("event_program_levelarray"))));
        mData.setProgramDataIncline(Utils.stringToFloatArray(mCursor.getString(mCursor.getColumnIndex("event_program_inclinearray"))));
        mData.setProgramName(mCursor.getString(mCursor.getColumnIndex("event_program_name")));
        mData.setMapsName(mCursor.getString(mCursor.getColumnIndex("EVENT_MAPS_NAME")));

		return mData;

	}

	// Normal
	private String mDate;
	/**
	 * Duration, distance and stroke hold already formatted text, not numbers.
	 */
	private String Duration;
	private String Distance;
	private String Stroke;
	private float[] programDataLevel;
	private float[] programDataIncline;

    private SportTargetMode event_type;
    private String programName;
    private String mapsName;

	/**
	 * Raw stop pulse from event_hrc_stop; the difference and grade below are derived from it and
	 * the start pulse.
	 */
	private int stopHRMessen;
	private int diffHRMessen;
	private float noteHRMessen;

	/**
	 * Placeholder instance; fromCursor replaces it with the looked-up or fallback trainer.
	 */
	private Hometrainer homeTrainer = new Hometrainer();

    // Hometrainer Details
	private float maxLevel;
	private float maxIncline;

    public String getStroke() {
        return Stroke;
    }

    public void setStroke(String stroke) {
        Stroke = stroke;
    }


	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

    public String getDuration() {
        return Duration;
    }

    public void setDuration(String duration) {
        Duration = duration;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public float[] getProgramDataLevel() {
		return programDataLevel;
	}

	public void setProgramDataLevel(float[] programDataLevel) {
		this.programDataLevel = programDataLevel;
	}

	public SportTargetMode getEvent_type() {
		return event_type;
	}

	public void setEvent_type(SportTargetMode event_type) {
		this.event_type = event_type;
	}

	public float[] getProgramDataIncline() {
		return programDataIncline;
	}

	public void setProgramDataIncline(float[] programDataIncline) {
		this.programDataIncline = programDataIncline;
	}

	public Hometrainer getHomeTrainer() {
		return homeTrainer;
	}

	/**
	 * Only changes the protocol on the current trainer object; called before setHomeTrainer, the
	 * write would be lost when that object is replaced.
	 */
	public void setHomeTrainer_Typ(HometrainerType homeTrainer) {
		this.homeTrainer.setProtokoll_Typ(homeTrainer);
	}

	public void setStopHRMessen(int stopHRMessen) {
		this.stopHRMessen = stopHRMessen;
	}

	public int getStopHRMessen() {
		return stopHRMessen;
	}

	public int getDiffHRMessen() {
		return diffHRMessen;
	}

	public void setDiffHRMessen(int diffHRMessen) {
		this.diffHRMessen = diffHRMessen;
	}

	public float getNoteHRMessen() {
		return noteHRMessen;
	}

	public void setNoteHRMessen(float noteHRMessen) {
		this.noteHRMessen = noteHRMessen;
	}

	public float getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(float maxLevel) {
		this.maxLevel = maxLevel;
	}

	public float getMaxIncline() {
		return maxIncline;
	}

	public void setMaxIncline(float maxIncline) {
		this.maxIncline = maxIncline;
	}

    public String getMapsName() {
        return mapsName;
    }

    public void setMapsName(String mapsName) {
        this.mapsName = mapsName;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Swaps the whole trainer object, so settings applied to the previous instance are not carried
     * over.
     */
    public void setHomeTrainer(Hometrainer homeTrainer) {
        this.homeTrainer = homeTrainer;
    }
}
