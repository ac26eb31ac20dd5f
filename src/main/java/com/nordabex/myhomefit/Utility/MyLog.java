/*
 * Static logger that filters messages by a bit mask of levels and sends each one either to an
 * installed MyLogInterface or, when none is set, to logcat and an optional log file. The
 * one-argument methods read the caller's class, file, line and method from the stack and use them
 * as tag and prefix, while the tag-taking methods use the given tag as is. File output needs open
 * to be called first: it sets the file level, size limit and on/off switch, rotates the previous
 * file and opens an appending writer that later writes reuse until close or delete.
 * extractLogToFile separately dumps the device logcat buffer into a timestamped file in the cache
 * folder.
 */
package com.nordabex.myhomefit.Utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MyLog {

	/**
	 * Levels are distinct bits so mLogLevel can hold any combination; LOG_LEVEL_ALL is 1|2|4|8|16
	 * = 31.
	 */
	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_VERBOSE = 1;
	public static final int LOG_LEVEL_DEBAG = 2;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_WARNING = 8;
	public static final int LOG_LEVEL_ERROR = 16;
	public static final int LOG_LEVEL_ALL = LOG_LEVEL_VERBOSE | LOG_LEVEL_DEBAG | LOG_LEVEL_INFO | LOG_LEVEL_WARNING | LOG_LEVEL_ERROR;
	/**
	 * Every public log method checks its level's bit here; 0 silences everything, file output
	 * included.
	 */
	private static int mLogLevel = LOG_LEVEL_ALL;
	/**
	 * When non-null it receives every message instead of logcat and the file; setting null
	 * restores the built-in output.
	 */
	private static MyLogInterface mLogger;

	public static void setLogger(MyLogInterface logger) {
		mLogger = logger;
	}

	public static void setLogLevel(int logLevel) {
		mLogLevel = logLevel;
	}

	public static int getLogLevel() {
		return mLogLevel;
	}

	/**
	 * Depth 3 skips getStackTrace, the depth overload and this method, so the frame describes the
	 * code that called error(String); a direct caller of error(int, String) would pass 2 to name
	 * itself.
	 */
	public static void error(String s) {
		error(3, s);
	}

	public static void error(int depth, String s) {
		// Null becomes the text "null" so the replaceAll calls below cannot fail.
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) {
			if (mLogger != null) {
				mLogger.error(s);
			} else {
				StackTraceElement stackTraceElement = getStackTrace(depth);

				// Logcat gets the text with every character that is neither printable nor newline,
				// carriage return or tab removed; the file write passes raw text and formatMsg
				// strips it there.
				Loge(getTag(stackTraceElement), getHead(stackTraceElement) + s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_ERROR, getTag(stackTraceElement), getHead(stackTraceElement) + s);
			}
		}
	}

	public static void error(String tag, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) {
			if (mLogger != null) {
				// The tag is folded into the text as "tag/message" because the interface takes a
				// single string.
				mLogger.error(tag + "/" + s);
			} else {
				Loge(tag, s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_ERROR, tag, s);
			}
		}
	}

	public static void warn(String s) {
		warn(3, s);
	}

	public static void warn(int depth, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_WARNING) == LOG_LEVEL_WARNING) {
			if (mLogger != null) {
				mLogger.warn(s);
			} else {
				StackTraceElement stackTraceElement = getStackTrace(depth);

				Logw(getTag(stackTraceElement), getHead(stackTraceElement) + s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_WARNING, getTag(stackTraceElement), getHead(stackTraceElement) + s);
			}
		}
	}

	public static void warn(String tag, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_WARNING) == LOG_LEVEL_WARNING) {
			if (mLogger != null) {
				mLogger.warn(tag + "/" + s);
			} else {
				Logw(tag, s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_WARNING, tag, s);
			}
		}
	}

	public static void info(String s) {
		info(3, s);
	}

	public static void info(int depth, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_INFO) == LOG_LEVEL_INFO) {
			if (mLogger != null) {
				mLogger.info(s);
			} else {

				StackTraceElement stackTraceElement = getStackTrace(depth);
				// Info, debug and verbose reach logcat only when APPLICATION_IS_DEBUG is set but
				// still go to the file; error and warn always reach logcat.
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logi(getTag(stackTraceElement), getHead(stackTraceElement) + s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_INFO, getTag(stackTraceElement), getHead(stackTraceElement) + s);
			}
		}
	}

	public static void info(String tag, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_INFO) == LOG_LEVEL_INFO) {
			if (mLogger != null) {
				mLogger.info(tag + "/" + s);
			} else {
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logi(tag, s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_INFO, tag, s);
 			}
		}
	}

	public static void debug(String s) {
		debug(3, s);
	}

	public static void debug(int depth, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_DEBAG) == LOG_LEVEL_DEBAG) {
			if (mLogger != null) {
				mLogger.debug(s);
			} else {
				
				StackTraceElement stackTraceElement = getStackTrace(depth);
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logd(getTag(stackTraceElement), getHead(stackTraceElement) + s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_DEBAG, getTag(stackTraceElement), getHead(stackTraceElement) + s);
 			}
		}
	}

	public static void debug(String tag, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_DEBAG) == LOG_LEVEL_DEBAG) {
			if (mLogger != null) {
				mLogger.debug(tag + "/" + s);
			} else {
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logd(tag, s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_DEBAG, tag, s);
			}
		}
	}

	public static void verbose(String s) {
		verbose(3, s);
	}

	public static void verbose(int depth, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_VERBOSE) == LOG_LEVEL_VERBOSE) {
			if (mLogger != null) {
				mLogger.verbose(s);
			} else {

				StackTraceElement stackTraceElement = getStackTrace(depth);
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logv(getTag(stackTraceElement), getHead(stackTraceElement) + s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_VERBOSE, getTag(stackTraceElement), getHead(stackTraceElement) + s);
			}
		}
	}

	public static void verbose(String tag, String s) {
		if (s == null)
			s = "null";
		if ((mLogLevel & LOG_LEVEL_VERBOSE) == LOG_LEVEL_VERBOSE) {
			if (mLogger != null) {
				mLogger.verbose(tag + "/" + s);
			} else {
				if (MyHomeFIT.APPLICATION_IS_DEBUG)
					Logv(tag, s.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
				writeToLogFile(LOG_LEVEL_VERBOSE, tag, s);
			}
		}
	}

	private static void Loge(String className, String log) {
		if (log == null)
			log = "null";
		// Longer messages are split after a line giving the total length: 9000 characters gives
		// chunkCount 2 and chunks 0–4000, 4000–8000 and 8000 to the end, the last one taking the
		// remainder through substring(start).
		if (log.length() > 4000) {
			Log.e(className, "sb.length = " + log.length());
			int chunkCount = log.length() / 4000;
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= log.length()) {
					Log.e(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i));
				} else {
					Log.e(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i, max));
				}
			}
		} else {
			Log.e(className, log);
		}
	}

	/**
	 * Logw, Logi, Logd and Logv repeat Loge's chunking at their own logcat priority.
	 */
	private static void Logw(String className, String log) {
		if (log == null)
			log = "null";
		if (log.length() > 4000) {
			Log.w(className, "sb.length = " + log.length());
			int chunkCount = log.length() / 4000;
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= log.length()) {
					Log.w(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i));
				} else {
					Log.w(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i, max));
				}
			}
		} else {
			Log.w(className, log);
		}
	}

	private static void Logi(String className, String log) {
		if (log == null)
			log = "null";
		if (log.length() > 4000) {
			Log.i(className, "sb.length = " + log.length());
			int chunkCount = log.length() / 4000;
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= log.length()) {
					Log.i(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i));
				} else {
					Log.i(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i, max));
				}
			}
		} else {
			Log.i(className, log);
		}
	}

	private static void Logd(String className, String log) {
		if (log == null)
			log = "null";
		if (log.length() > 4000) {
			Log.d(className, "sb.length = " + log.length());
			int chunkCount = log.length() / 4000;
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= log.length()) {
					Log.d(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i));
				} else {
					Log.d(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i, max));
				}
			}
		} else {
			Log.d(className, log);
		}
	}

	private static void Logv(String className, String log) {
		if (log == null)
			log = "null";
		if (log.length() > 4000) {
			Log.v(className, "sb.length = " + log.length());
			int chunkCount = log.length() / 4000;
			for (int i = 0; i <= chunkCount; i++) {
				int max = 4000 * (i + 1);
				if (max >= log.length()) {
					Log.v(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i));
				} else {
					Log.v(className, "chunk " + i + " of " + chunkCount + ":" + log.substring(4000 * i, max));
				}
			}
		} else {
			Log.v(className, log);
		}
	}

	/**
	 * Depth 2 skips getStackTrace and this method, so a call made inside onCreate returns
	 * "onCreate()".
	 */
	public static String m() {
		StackTraceElement stackTraceElement = getStackTrace(2);
		return stackTraceElement.getMethodName() + "()";
	}

	private static StackTraceElement getStackTrace(int depth) {
		// Index 0 of the new Throwable's stack is this method, so depth counts frames above it; a
		// depth past the end of the stack throws ArrayIndexOutOfBoundsException.
		Throwable t = new Throwable();
		StackTraceElement[] stackTraceElements = t.getStackTrace();
		return stackTraceElements[depth];
	}

	private static String getTag(StackTraceElement metaData) {
		String className;
		className = getSimpleClassName(metaData.getClassName());
		return className;
	}

	private static String getHead(StackTraceElement metaData) {
		String head;

		// Yields a prefix such as "(MainActivity.java:42) onCreate: ".
		head = String.format(Locale.GERMAN, "(%s:%d) %s: ", metaData.getFileName(), metaData.getLineNumber(), metaData.getMethodName());

		return (head);
	}

	private static String getSimpleClassName(String name) {
		// Keeps the text after the last dot, so "com.a.Foo$Bar" becomes "Foo$Bar"; a name without
		// a dot is returned unchanged.
		int lastIndex = name.lastIndexOf('.');
		if (lastIndex >= 0) {
			name = name.substring(lastIndex + 1);
		}
		return name;
	}

	/**
	 * Null until open runs with file logging on or extractLogToFile runs, since only those assign
	 * folder.
	 */
	public static File getLogFolder() {
		return folder;
	}

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String MSG_FORMAT = "%s: %s - %s";
	/**
	 * Gates all file writes; only open's createNew argument sets it.
	 */
	private static boolean sEnabled = false;
	private static File sTheLogFile;
	private static String sLogFilePath;
	private static BufferedWriter sBufferedWriterLogFile;
	/**
	 * Level value from open that writeToLogFile compares entry levels against numerically.
	 */
	private static int sCurrentPriority;
	private static int sFileSizeLimit;
	private static File folder;
	/**
	 * Limits the missing-writer warning to one logcat line per open.
	 */
	private static boolean OneWrite = false;

	public static void open(Context ctx, int logLevel, int logSize, boolean createNew) {

		// Stored before the early return, so an open with createNew false still replaces level and
		// limit and turns file logging off.
		sCurrentPriority = logLevel;
		sEnabled = createNew;
		sFileSizeLimit = logSize;

		OneWrite = false;

				if (!sEnabled) {
			return;
		}

			// The log lives in the app cache directory as MyHomeFIT.log, beside its rotated .old1
			// to .old4 copies.
			folder = ctx.getCacheDir();
			Log.e("FileLog", "FileLog set to Internal" + folder.toString());

			sLogFilePath = folder + "/MyHomeFIT.log";
			sTheLogFile = new File(sLogFilePath);
		if (!sTheLogFile.exists()) {
			try {

				sTheLogFile.createNewFile();
				// setReadable(true, false) grants read permission to all users, not only the
				// owner.
				sTheLogFile.setReadable(true, false);

			} catch (IOException e) {
				Log.e("FileLog", Log.getStackTraceString(e));
				if (MyHomeFIT.DEBUG_APPLICATION)
					Toast.makeText(ctx, "Error generate Log-File:" + sLogFilePath, Toast.LENGTH_LONG).show();
			}
		}

		// Forced rotation moves any existing log to .old1, so each open starts with an empty file.
		checkFileSizeLog(true);
		try {
			// Closes a writer left by an earlier open before replacing it; append mode keeps
			// anything already in the file.
			close();
			sBufferedWriterLogFile = new BufferedWriter(new FileWriter(sTheLogFile, true));
		} catch (IOException e) {
			Log.e("FileLog", Log.getStackTraceString(e));
		}
	}

	public static void close() {
		try {

			if (sBufferedWriterLogFile != null) {
				// A blank line marks the end of the session before closing; with no writer open
				// nothing happens.
				sBufferedWriterLogFile.newLine();
				sBufferedWriterLogFile.flush();
				sBufferedWriterLogFile.close();
				sBufferedWriterLogFile = null;
			}

		} catch (IOException e) {
			Log.e("FileLog", Log.getStackTraceString(e));
		}
	}

	public static void delete() {
		// Closing first releases the writer; only the current log is removed, the .oldN copies
		// stay, and later writes take the missing-writer path until open runs again.
		close();
		if (sTheLogFile != null) {
			sTheLogFile.delete();
		}
	}

	public static void extractLogToFile(Context context) {
		// Records an empty info entry whose head names extractLogToFile.
		info("");

		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			// A lookup failure is logged and leaves info null, which the header prints as
			// "(null)".
			info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e2) {
			error(e2.getLocalizedMessage());

		}

		String model = Build.MODEL;
		// Model "X1" from manufacturer "Maker" becomes "Maker X1"; a model already starting with
		// "Maker" is kept as is.
		if (!model.startsWith(Build.MANUFACTURER))
			model = Build.MANUFACTURER + " " + model;

		folder = context.getCacheDir();
		Log.e("FileLog", "FileLog set to Internal" + folder.toString());

		// The name has minute resolution and the FileWriter does not append, so a second dump
		// within the same minute overwrites the first.
		String str = folder + "/" + context.getString(R.string.app_name) + "_"
				+ DateTime.now().toString(DateTimeFormat.forPattern("yyyyMMddHHmm")) + ".log";

		File file = new File(str);
		FileWriter out = null;
		InputStreamReader reader = null;
		Process process = null;

		try {
			// logcat -d prints the buffer and exits, letting the read loop end; on SDK 15 and
			// lower only the MyHomeFIT, dalvikvm and System.err tags are kept at verbose and *:s
			// silences the rest.
			String cmd = (Build.VERSION.SDK_INT <= 15) ? "logcat -d -v time MyHomeFIT:v dalvikvm:v System.err:v *:s"
					: "logcat -d -v time";

			process = Runtime.getRuntime().exec(cmd);
			reader = new InputStreamReader(process.getInputStream());
			out = new FileWriter(file);
			out.write("Android version: " + Build.VERSION.SDK_INT + "\n");
			out.write("Device: " + model + "\n");
			out.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

			// Copies the process output in blocks of up to 10000 characters until read returns -1
			// at end of stream.
			char[] buffer = new char[10000];
			do {
				int n = reader.read(buffer, 0, buffer.length);
				if (n == -1)
					break;
				out.write(buffer, 0, n);
			} while (true);
			reader.close();
			out.close();
		} catch (IOException e) {
			Log.e("FileLog", Log.getStackTraceString(e));
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					error(e1.getLocalizedMessage());
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					error(e1.getLocalizedMessage());
				}
			}
		} finally {
			// The logcat process is destroyed whether the copy succeeded or failed.
			if (process != null)
				process.destroy();
		}
	}

	private static void writeToLogFile(int priority, String tag, String msg) {
		writeToLogFile(priority, tag, msg, null);
	}

	/**
	 * A non-null Throwable adds its stack trace after the message; the shown callers pass null.
	 */
	private static void writeToLogFile(int priority, String tag, String msg, Throwable tr) {

		if (!sEnabled) {
			return;
		}

		// Writes only when a writer exists and the entry's level value is numerically below
		// sCurrentPriority; with LOG_LEVEL_ALL (31) every level passes.
		if (priority < sCurrentPriority && sBufferedWriterLogFile != null) {
			try {
				// Past sFileSizeLimit the file is rotated and the writer reopened on the new empty
				// file; I/O errors during the write are dropped.
				if (checkFileSizeLog(false)) {
					close();
					sBufferedWriterLogFile = new BufferedWriter(new FileWriter(sTheLogFile, true));
				}
				sBufferedWriterLogFile.write(formatMsg(tag, msg));
				sBufferedWriterLogFile.newLine();
				if (tr != null) {
					sBufferedWriterLogFile.write(Log.getStackTraceString(tr));
					sBufferedWriterLogFile.newLine();
				}
				// Flushing after each entry keeps the file current if the process dies.
				sBufferedWriterLogFile.flush();
			} catch (IOException e) {
			}
		}

		// Reached when file logging is on but no writer exists, because open failed or close or
		// delete removed it.
		if (sBufferedWriterLogFile == null && !OneWrite) {
			OneWrite = true;
			Log.e("FileLog", "You have to call FileLog.open(...) before starting to log");
		}
	}

	private static String formatMsg(String tag, String msg) {
		// Result reads "timestamp: tag - message" with non-printable characters other than
		// newline, carriage return and tab removed.
		return String.format(MSG_FORMAT, getCurrentTimeStamp(), tag, msg.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
	}

	private static String getCurrentTimeStamp() {
		String currentTimeStamp = null;
		try {
			// A new SimpleDateFormat per call avoids sharing one across threads; if formatting
			// fails the timestamp stays null and prints as "null".
			SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());
			currentTimeStamp = dateFormat.format(new Date());
		} catch (Exception e) {
			Log.e("FileLog", Log.getStackTraceString(e));
		}
		return currentTimeStamp;
	}

	// Rotates the log into .old1 to .old4 when it exceeds the size limit or when forced
	private static boolean checkFileSizeLog(boolean force) {
		boolean result = false;
		try {
			// Needs sTheLogFile and sLogFilePath set by open.
			if (sTheLogFile.length() > sFileSizeLimit || force) {
				File fileOld1 = new File(sLogFilePath + ".old1");
				fileOld1.setReadable(true, false);
				// Each copy shifts only if the newer one exists, so the chain stops at the first
				// gap: with only .old1 present, .old1 becomes .old2 and the log becomes .old1,
				// leaving .old3 untouched; an existing .old4 is deleted.
				if (fileOld1.exists()) {
					File fileOld2 = new File(sLogFilePath + ".old2");
					fileOld2.setReadable(true, false);
					if (fileOld2.exists()) {
						File fileOld3 = new File(sLogFilePath + ".old3");
						fileOld3.setReadable(true, false);
						if (fileOld3.exists()) {
							File fileOld4 = new File(sLogFilePath + ".old4");
							fileOld4.setReadable(true, false);
							if (fileOld4.exists()) {
								fileOld4.delete();
							}
							fileOld3.renameTo(fileOld4);
						}
						fileOld2.renameTo(fileOld3);
					}
					fileOld1.renameTo(fileOld2);
				}
				sTheLogFile.renameTo(fileOld1);
				// A fresh empty, world-readable file takes the path; returning true tells
				// writeToLogFile to reopen its writer.
				sTheLogFile = new File(sLogFilePath);
				sTheLogFile.createNewFile();
				sTheLogFile.setReadable(true, false);
				result = true;
			}
		} catch (IOException e) {
			Log.e("FileLog", Log.getStackTraceString(e));
		}
		return result;
	}

}
