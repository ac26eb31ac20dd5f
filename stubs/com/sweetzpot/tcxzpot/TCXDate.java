// Stand-in for TCXZpot (not served here): a point in time, written as an ISO-8601 UTC time (yyyy-MM-ddTHH:mm:ss.SSSZ).
package com.sweetzpot.tcxzpot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TCXDate implements TCXSerializable {
    private final Date mDate;

    public TCXDate(Date date) {
        mDate = date;
    }

    /** From UTC fields; month counts from 0 (January) to 11. */
    public static TCXDate tcxDate(int day, int month, int year, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return new TCXDate(c.getTime());
    }

    public String toISO8601() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(mDate);
    }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print(toISO8601());
    }
}
