/*
 * Writes one workout's analysed data as a semicolon-separated CSV file on a background thread and
 * reports the outcome to a callback. executeBuildCSVFile checks its inputs and the storage state,
 * then hands buildCSV2File to a single-thread executor and posts the result back to the main
 * looper. The file is first written to the app cache directory and then passed to
 * FilePermissionAndroid11.copyFromCacheToDirectory, whose returned name ends up in the result. The
 * file holds a header row, one row per SportData sample across all analysis sessions, then a
 * second header and one summary row for the whole event. Which columns appear depends on the
 * stroke, rpm and watt flags and on the home trainer's level and incline features.
 */
package com.nordabex.myhomefit.Export.File;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.StorageNotMountedException;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class BuildCSVFile {

    private final AnalyseData analyseData;
    private final OnExportToInterface callback;
    /**
     * Set by each executeBuildCSVFile call and read later by the background task, so it holds the
     * value given in the most recent call.
     */
    private String activityName;
    private boolean deleteCache;
    private final Context context;

    public BuildCSVFile(Context context, AnalyseData analyseData, OnExportToInterface callback) {
        this.context = context;
        this.analyseData = analyseData;
        this.callback = callback;
    }

    /**
     * Checks run in this order: analyseData, activityName, then storage. Each failure is logged
     * and reported through onError on the calling thread, and no background work is started.
     */
    public void executeBuildCSVFile(String activityName, boolean deleteCache) {
        this.activityName = activityName;
        this.deleteCache = deleteCache;
        MyLog.info("");
        if (analyseData == null) {
            MyLog.error("analyseData == null");
            if (callback != null) {
                callback.onError("analyseData == null");
            }
            return;
        }
        if (activityName == null) {
            MyLog.error("activityName == null");
            if (callback != null) {
                callback.onError("activityName == null");
            }
            return;
        }

        try {
            Utils.isExternalStorageExistOrThrowException();
        } catch (StorageNotMountedException e) {
            MyLog.error(e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(e.getLocalizedMessage());
            }
            return;
        }

        // The Handler is bound to the main looper rather than the caller's looper, so this method
        // can be called from a thread that has no looper.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            BuildToFileResult result = buildCSV2File();
            // onFinished always runs on the main looper, so callers may touch views there. A null
            // result was already reported through onError and is not handed on.
            handler.post(() -> {
                if (callback != null && result != null) {
                    callback.onFinished(result);
                }
            });
        });
        // shutdown does not cancel the task already submitted; it only lets the single worker
        // thread end once the build is done.
        executor.shutdown();
    }

    /**
     * Returns the result describing the copied file, or null after an IOException. In that case
     * the error has already been passed to onError, from this background thread rather than the
     * main looper.
     */
    private BuildToFileResult buildCSV2File() {
        MyLog.info("");

        // Event start and end millis are read as UTC instants and reduced to UTC wall-clock times;
        // the summary row prints these same values.
        LocalDateTime startLocalTime = new DateTime(analyseData.getEvent_StartDateInMillis(), DateTimeZone.UTC).toLocalDateTime();
        LocalDateTime stopLocalTime = new DateTime(analyseData.getEvent_EndDateInMillis(), DateTimeZone.UTC).toLocalDateTime();
        int seconds = Seconds.secondsBetween(startLocalTime, stopLocalTime).getSeconds();
        int timeDurationSeconds = analyseData.getEvent_timeDuration();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Attaching the default zone and then taking the local time back keeps the same wall-clock
        // fields. toDate and a formatter in the default zone then print those fields again, so the
        // filename shows UTC time: a start at 14:05:09 UTC gives a name ending in _140509.csv
        // whatever the device zone.
        DateTime startDateTimeLocal = startLocalTime.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));

        String filename = "csv_" + sdf.format(startDateTimeLocal.toLocalDateTime().toDate()) + ".csv";
        String fileTowrite = "";
        FileWriter out = null;
        try {
            // FileWriter truncates an existing cache file of the same name, so two exports with
            // the same start second overwrite each other there.
            final File outFile = new File(context.getCacheDir(), filename);
            out = new FileWriter(outFile);
            StringBuilder stringBuilder = new StringBuilder();

            // Header and data rows test the same flags in the same order, so a change to one block
            // must be mirrored in the other or the columns shift. Every field, the last one
            // included, ends with ';'.
            stringBuilder.append("minute");
            stringBuilder.append(";");
            stringBuilder.append("second");
            stringBuilder.append(";");

            // Stroke sessions get stroke and spm columns; otherwise there is a speed column, plus
            // rpm when isRpm is set. rpm is never written for stroke sessions.
            if (analyseData.isStroke()) {
                stringBuilder.append("stroke");
                stringBuilder.append(";");
                stringBuilder.append("spm");
                stringBuilder.append(";");
            } else {
                stringBuilder.append("speed");
                stringBuilder.append(";");
                if (analyseData.isRpm()) {
                    stringBuilder.append("rpm");
                    stringBuilder.append(";");
                }
            }
            stringBuilder.append("calorie");
            stringBuilder.append(";");
            stringBuilder.append("distanceInMeter");
            stringBuilder.append(";");
            stringBuilder.append("hr");
            stringBuilder.append(";");
            if (analyseData.isWatt()) {
                stringBuilder.append("watt");
                stringBuilder.append(";");
            }

            // A single level column is added if the trainer has either kind of level, electric or
            // manual.
            if (analyseData.getEvent_hometrainer().hasLevelElektrisch() || analyseData.getEvent_hometrainer().hasLevelManuell()) {
                stringBuilder.append("level");
                stringBuilder.append(";");
            }
            if (analyseData.getEvent_hometrainer().hasIncline()) {
                stringBuilder.append("incline");
                stringBuilder.append(";");
            }

            stringBuilder.append("\n");
            fileTowrite = stringBuilder.toString();
            out.write(fileTowrite);


            // Rows of all sessions are written in list order, with no separator between sessions;
            // an empty list leaves only the header before the summary.
            for (AnalyseSession analyseSession : analyseData.getAnalyseDataBlockList()) {
                for (SportData sportData : analyseSession.getSportData()) {
                    stringBuilder = new StringBuilder();

                    stringBuilder.append(sportData.getTimeMinute());
                    stringBuilder.append(";");
                    stringBuilder.append(sportData.getTimeSecond());
                    stringBuilder.append(";");
                    if (analyseData.isStroke()) {
                        stringBuilder.append(sportData.getStrokes());
                        stringBuilder.append(";");
                        stringBuilder.append(sportData.getSpm());
                        stringBuilder.append(";");
                    } else {
                        // Speed is divided by 3.6 and printed with three decimals, so 18 becomes
                        // 5.000, or 5,000 in a locale with a decimal comma. Because fields are
                        // split by ';', such a comma stays inside its field.
                        stringBuilder.append(String.format(Locale.getDefault(), "%.3f", sportData.getSpeed() / 3.6f));
                        stringBuilder.append(";");
                        if (analyseData.isRpm()) {
                            stringBuilder.append(sportData.getRpm());
                            stringBuilder.append(";");
                        }
                    }
                    stringBuilder.append(sportData.getCalorie());
                    stringBuilder.append(";");
                    stringBuilder.append(sportData.getDistanceInMeter());
                    stringBuilder.append(";");
                    stringBuilder.append(sportData.getHrc());
                    stringBuilder.append(";");
                    if (analyseData.isWatt()) {
                        stringBuilder.append(sportData.getWatt());
                        stringBuilder.append(";");
                    }

                    if (analyseData.getEvent_hometrainer().hasLevelElektrisch() || analyseData.getEvent_hometrainer().hasLevelManuell()) {
                        // Level and incline use two decimals in the default locale, so 3.5 is
                        // written as 3.50 (or 3,50).
                        stringBuilder.append(String.format(Locale.getDefault(), "%.2f", sportData.getLevel()));
                        stringBuilder.append(";");
                    }
                    if (analyseData.getEvent_hometrainer().hasIncline()) {
                        stringBuilder.append(String.format(Locale.getDefault(), "%.2f", sportData.getIncline()));
                        stringBuilder.append(";");
                    }
                    stringBuilder.append("\n");
                    fileTowrite = stringBuilder.toString();
                    out.write(fileTowrite);
                }
            }

            // A second header and a single summary row follow the samples in the same file, with
            // their own column set and order.
            stringBuilder = new StringBuilder();
            stringBuilder.append("startDateUTC");
            stringBuilder.append(";");
            stringBuilder.append("endDateUTC");
            stringBuilder.append(";");
            stringBuilder.append("DistanceInMeter");
            stringBuilder.append(";");
            stringBuilder.append("timeDuration");
            stringBuilder.append(";");
            stringBuilder.append("elapsedTime");
            stringBuilder.append(";");

            if (analyseData.isStroke()) {
                stringBuilder.append("stroke");
                stringBuilder.append(";");
                stringBuilder.append("spm");
                stringBuilder.append(";");
            } else {
                stringBuilder.append("distanceInMeter");
                stringBuilder.append(";");
                if (analyseData.isRpm()) {
                    stringBuilder.append("rpm");
                    stringBuilder.append(";");
                }
            }
            stringBuilder.append("calory");
            stringBuilder.append(";");
            if (analyseData.isWatt()) {
                stringBuilder.append("avgWatt");
                stringBuilder.append(";");
            }
            stringBuilder.append("maxHeartrate");
            stringBuilder.append(";");
            stringBuilder.append("avgHeartrate");
            stringBuilder.append(";");
            stringBuilder.append("minHeartrate");
            stringBuilder.append(";");

            stringBuilder.append("\n");
            fileTowrite = stringBuilder.toString();
            out.write(fileTowrite);

            stringBuilder = new StringBuilder();
            // LocalDateTime prints in ISO-8601 form without an offset, holding the UTC wall-clock
            // time computed above.
            stringBuilder.append(startLocalTime);
            stringBuilder.append(";");
            stringBuilder.append(stopLocalTime);
            stringBuilder.append(";");
            stringBuilder.append(analyseData.getEvent_DistanceInMeter());
            stringBuilder.append(";");
            stringBuilder.append(analyseData.getEvent_timeDuration());
            stringBuilder.append(";");
            stringBuilder.append(analyseData.getEvent_elapsedTime());
            stringBuilder.append(";");
            if (analyseData.isStroke()) {
                stringBuilder.append(analyseData.getEvent_Stroke());
                stringBuilder.append(";");
                // Average strokes per minute over the event's timeDuration: 300 strokes over 600 s
                // gives 30.000. With a duration of 0 the float division gives Infinity, or NaN for
                // 0 strokes, and that text is written.
                stringBuilder.append(String.format(Locale.getDefault(), "%.3f", (float) analyseData.getEvent_Stroke() / (float) timeDurationSeconds * 60f));
                stringBuilder.append(";");
            } else {
                stringBuilder.append(analyseData.getEvent_DistanceInMeter());
                stringBuilder.append(";");
                if (analyseData.isRpm()) {
                    stringBuilder.append(analyseData.getEvent_AvgRpm());
                    stringBuilder.append(";");
                }
            }
            stringBuilder.append(analyseData.getEvent_Calory());
            stringBuilder.append(";");
            if (analyseData.isWatt()) {
                stringBuilder.append(analyseData.getEvent_AvgWatt());
                stringBuilder.append(";");
            }
            stringBuilder.append(analyseData.getEvent_MaxHeartrate());
            stringBuilder.append(";");
            stringBuilder.append(analyseData.getEvent_AvgHeartrate());
            stringBuilder.append(";");
            stringBuilder.append(analyseData.getEvent_MinHeartrate());
            stringBuilder.append(";");

            stringBuilder.append("\n");
            fileTowrite = stringBuilder.toString();

            out.write(fileTowrite);
            // Closing here flushes everything into the cache file before it is handed to
            // copyFromCacheToDirectory.
            out.close();

            // deleteCache is passed through unchanged; the name this call returns, not the cache
            // filename, is what the result reports.
            String targetFile = FilePermissionAndroid11.copyFromCacheToDirectory(context, filename, "text/csv", deleteCache);
            MyLog.info("filename: " + targetFile);
            BuildToFileResult buildToFileResult = new BuildToFileResult();
            buildToFileResult.filename = targetFile;
            buildToFileResult.activityName = activityName;
            // The description is always empty for CSV exports.
            buildToFileResult.activityDescription = "";
            return buildToFileResult;
        } catch (IOException e) {
            MyLog.error(e.getMessage());
            // The writer may already be open when a write fails, so it is closed here; a second
            // failure while closing is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (callback != null) {
                callback.onError("analyseData == null");
            }
        }
        return null;
    }
}
