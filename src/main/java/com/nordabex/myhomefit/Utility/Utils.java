/*
 * Static helpers for an Android app, with no shared state: permission and version checks, creation
 * of folders on external storage, string and number parsing, display and view queries, styled
 * text, resource lookups, rounding and unit conversion. Most methods stand alone. checkDir_Tracks
 * first calls checkDir_MyHomeFIT so the parent folder exists before the child is made. The three
 * programm_maps getters rely on getMultiTypedArray to find a numbered series of array resources by
 * reflection, read one string and then recycle every TypedArray through recycleAll.
 */
package com.nordabex.myhomefit.Utility;

import static android.content.Context.WINDOW_SERVICE;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordabex.myhomefit.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import okio.Buffer;

/**
 * Has no fields, so any method can be called from any thread or context without setup, as far as
 * the framework calls it makes allow.
 */
public class Utils {

    /**
     * Returns true when the permission is missing, not when it is held, so true means the caller
     * must still request BLUETOOTH_CONNECT. Below API 31 (S) it always returns false, because that
     * runtime permission does not exist there.
     */
    public static boolean checkAndroid12BluetoothPermission(final Context context) {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same rule as above, for BLUETOOTH_ADVERTISE: true only on API 31+ and only while the
     * permission is not granted.
     */
    public static boolean checkAndroid12BluetoothAdvertisePermission(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each run of letters becomes first letter upper, rest lower, and other characters stay where
     * they are: "hELLO wORLD-foo" becomes "Hello World-Foo". Without UNICODE_CASE, [a-z] with
     * CASE_INSENSITIVE matches ASCII letters only, so a letter such as "é" splits a word.
     */
    public static String capitalize(String s) {
        StringBuffer result = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(s);
        while (matcher.find()) {
            matcher.appendReplacement(result, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        return matcher.appendTail(result).toString();
    }

    public static boolean checkDir_MyHomeFIT(Context context) {
        MyLog.info("");
        // The folder sits directly under the external storage root and takes its name from the
        // app_name string resource. An existing folder counts as success without any write.
        final String dir = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name);
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdir()) {
            MyLog.error("Error create dir: " + folder.getPath());
            return false;
        }
        return true;
    }

    public static boolean checkDir_Tracks(Context context) {
        MyLog.info("");
        // mkdir creates one level only, so the parent folder has to exist before "Tracks" can be
        // made inside it.
        if (!checkDir_MyHomeFIT(context))
            return false;
        final String dir = Environment.getExternalStorageDirectory()
                + File.separator + context.getString(R.string.app_name) + File.separator + "Tracks";
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdir()) {
            MyLog.error("Error create dir: " + folder.getPath());
            return false;
        }
        return true;
    }

    public static void isExternalStorageExistOrThrowException() throws StorageNotMountedException {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount or removed media both throw.
        if (!state.equals(Environment.MEDIA_MOUNTED))
            throw new StorageNotMountedException();
    }

    /**
     * Copies the raw resource one byte at a time. On an IOException it logs and returns whatever
     * was read so far, possibly an empty string. toString() decodes with the platform default
     * charset.
     */
    public static String readTxtfromRAW(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            MyLog.error(e.getMessage());
        }
        return byteArrayOutputStream.toString();
    }

    public static boolean isDev() {
        // Constant flag: any branch on isDev takes the non-development path.
        return false;
    }

    public static boolean isRelease() {
        return true;
    }

    public static String ellipsize(String s, int maxStringLength) {
        // Example: ("abcdefgh", 6) gives "abc" + "..." = "abcdefg"? No: 6 - 3 = 3 characters are
        // kept, so the result is "abc..." with a total length of 6. Null or short strings come
        // back unchanged. When truncation happens, maxStringLength must be at least 3 so the
        // substring end is not negative.
        return (s != null && s.length() > maxStringLength && s.length() >= 3 ? s.substring(0, maxStringLength - 3).concat("...") : s);
    }

    /**
     * Accepts forms like "[1, 2, 3]" because brackets and spaces are stripped before splitting on
     * commas. "[1, x, 3]" gives {1, 0, 3}, and "1,,2" gives {1, 0, 2}. split drops trailing
     * empties, so "1,2," has length 2. "[]" leaves "", which splits to one entry and gives {0}.
     */
    public static int[] stringToIntArray(String in) {
        if (in == null || in.isEmpty()) {
            MyLog.error("String is Empty or NULL");
            return new int[0];
        }
        in = in.replaceAll("\\[", "");
        in = in.replaceAll("\\]", "");
        in = in.replaceAll(" ", "");
        final String[] strArr = in.split(",");
        final int[] intArr = new int[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            // unparsable entries are logged and left at 0
            try {
                intArr[i] = Integer.parseInt(strArr[i]);
            } catch (NumberFormatException ex) {
                MyLog.info(ex.getMessage());
            }
        }
        return intArr;
    }

    /**
     * Same parsing as stringToIntArray with Float.parseFloat, so "[1.5, a]" gives {1.5f, 0f} and
     * "[]" gives {0f}.
     */
    public static float[] stringToFloatArray(String in) {
        if (in == null || in.isEmpty()) {
            MyLog.error("String is Empty or NULL");
            return new float[0];
        }
        in = in.replaceAll("\\[", "");
        in = in.replaceAll("\\]", "");
        in = in.replaceAll(" ", "");
        final String[] strArr = in.split(",");
        final float[] floatArr = new float[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            // unparsable entries are logged and left at 0
            try {
                floatArr[i] = Float.parseFloat(strArr[i]);
            } catch (NumberFormatException ex) {
                MyLog.info(ex.getMessage());
            }
        }
        return floatArr;
    }

    public static int getScreenOrientation(Context context) {
        // Orientation comes from the default display's current pixel size, not from the
        // configuration. A square display reports ORIENTATION_SQUARE, which the landscape checks
        // below treat as not landscape.
        Display getOrient = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int orientation;
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /*
    returns true if it is at least 7 inch display and is in horizontal view
     */
    public static boolean isLargeTabletAndLandscape(Context context) {
        // The masked size constants are ordered, so ">= LARGE" accepts both LARGE and XLARGE
        // layouts. The single & evaluates both sides, so getScreenOrientation always runs.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                & getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE);
    }


    public static boolean isLandscape(Context context) {
        return (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * True only when the view is shown and its whole global visible rectangle lies inside the full
     * physical screen rectangle from the system display metrics. A view partly off screen returns
     * false.
     */
    public static boolean isVisible(final View v) {
        if (v == null) {
            return false;
        }
        if (!v.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        v.getGlobalVisibleRect(actualPosition);
        final Rect screen = new Rect(0, 0,
                android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels,
                android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels);
        return screen.contains(actualPosition);
    }

    public static boolean isAndroid5() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isMyServiceRunning(final Context context, Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        // Matches on the fully qualified class name, so any process's service with that class name
        // counts. The result depends on what getRunningServices reports on the running API level.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive: randInt(3, 5) calls nextInt(3), which gives 0..2, then adds 3, so
     * the result is 3..5. max must be at least min, or nextInt gets a bound of zero or less and
     * throws.
     */
    public static int randInt(int min, int max) {
        final Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * click Animation
     *
     * @param currentView currentView
     */
    public static void clickAnimation(final View currentView) {
        // A null view is a no-op, and a missing animclick animation resource is only logged.
        if (currentView == null)
            return;
        try {
            Animation anim = AnimationUtils.loadAnimation(currentView.getContext(), R.anim.animclick);
            currentView.startAnimation(anim);
        } catch (Resources.NotFoundException e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Shrinks text from the first occurrence of the marker to the end, and only when the factor is
     * below 1. ("12.5 km", ' ', 0.6f) shows " km" at 60% size. A factor of 1 or more, or a missing
     * marker, returns the text unstyled.
     */
    public static SpannableStringBuilder SpannableStringBuilder(String text, char firstOccurence, float relativSize) {
        // Initialize a new RelativeSizeSpan instance
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(relativSize);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (relativSize < 1 && text.indexOf(firstOccurence) != -1) {
            ssb.setSpan(relativeSizeSpan, text.indexOf(firstOccurence), text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Colour and size A cover the whole text. Size B then covers the tail from the marker, so the
     * tail gets both relative factors: with A = 1.2 and B = 0.5 it is drawn at 0.6 of the base
     * size. Size B is skipped when it is 1 or more.
     */
    public static SpannableStringBuilder SpannableStringBuilder(String text, float relativSizeA, char firstOccurence, float relativSizeB, int color) {
        // Initialize a new RelativeSizeSpan instance
        RelativeSizeSpan relativeSizeSpanA = new RelativeSizeSpan(relativSizeA);
        RelativeSizeSpan relativeSizeSpanB = new RelativeSizeSpan(relativSizeB);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new ForegroundColorSpan(color), 0, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(relativeSizeSpanA, 0, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        if (relativSizeB < 1 && text.indexOf(firstOccurence) != -1) {
            ssb.setSpan(relativeSizeSpanB, text.indexOf(firstOccurence), text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Superscript is applied from the marker to the end whenever the marker exists. The size
     * reduction is added only when the factor is below 1, so 2.0f gives raised text at normal
     * size.
     */
    public static SpannableStringBuilder SpannableSuperscriptSpanStringBuilder(String text, char firstOccurence, float relativSize) {
        // Initialize a new RelativeSizeSpan instance
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(relativSize);
        // Apply superscript horizontal span to text which has specific characters
        SuperscriptSpan superscriptSpan = new SuperscriptSpan();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (text.indexOf(firstOccurence) != -1) {
            ssb.setSpan(superscriptSpan, text.indexOf(firstOccurence), text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (relativSize < 1 && text.indexOf(firstOccurence) != -1)
            ssb.setSpan(relativeSizeSpan, text.indexOf(firstOccurence), text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Lines are joined with "\n" and no trailing newline is added, so "a\r\nb\n" becomes "a\nb".
     * Closing the reader also closes the stream it was given. Decoding uses the platform default
     * charset.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        // convertStreamToString already closes this stream on success. The finally block makes
        // sure it is also closed when reading throws.
        FileInputStream fin = new FileInputStream(fl);
        String ret;
        try {
            ret = convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
        return ret;
    }

    /**
     * Decodes the resource, scales it to exactly width by height (the aspect ratio is not kept)
     * and encodes JPEG at quality 75. Any failure returns null, including a resource that does not
     * decode to a bitmap, since scaling a null bitmap throws inside the try.
     */
    public static byte[] getPictureFromResourceID(Context context, int resourceID, int width, int height) {
        byte[] pictureData;
        try {
            Bitmap bmap = BitmapFactory.decodeResource(context.getResources(), resourceID);
            bmap = Bitmap.createScaledBitmap(bmap, width, height, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            pictureData = stream.toByteArray();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            pictureData = null;
        }
        return pictureData;
    }

    public static int getRawResourceID(Context context, String ResourceName) {
        // getIdentifier returns 0 when no raw resource has that name, so callers must treat 0 as
        // not found.
        return context.getResources().getIdentifier(ResourceName, "raw", context.getPackageName());
    }

    public static int getDrawableResourceID(Context context, String ResourceName) {
        return context.getResources().getIdentifier(ResourceName, "drawable", context.getPackageName());
    }

    /**
     * Stacks the foreground on top of the background. The background is made partly transparent
     * first (alpha 130 of 255, about 51%). Returns null if either drawable cannot be loaded.
     */
    public static Drawable getCombinatedDrawable(Context context, int resourceId_bg, int resourceId_fg) {
        final Drawable d1 = ContextCompat.getDrawable(context, resourceId_bg);
        if (d1 != null) {
            d1.setAlpha(130);
        }
        final Drawable d2 = ContextCompat.getDrawable(context, resourceId_fg);
        if (d1 == null || d2 == null)
            return null;
        final Drawable[] layers = {d1, d2};
        final LayerDrawable ldrawable = new LayerDrawable(layers);
        return ldrawable.mutate();
    }

    public static int getStringResourceID(Context context, String ResourceName) {
        int ergebnis;
        try {
            // getIdentifier itself returns 0 for an unknown name, so the result is also 0 when
            // nothing is logged.
            ergebnis = context.getResources().getIdentifier(ResourceName, "string", context.getPackageName());
        } catch (Exception e) {
            MyLog.error("ResourceName in Strings nicht gefunden: " + ResourceName);
            ergebnis = 0;
        }
        return ergebnis;
    }

    /**
     * Row layout of each programm_maps_N array: index 0 is the name, 1 the notice, 2 the file
     * name. The string is read before recycleAll, because a recycled TypedArray must not be read.
     * id must not be negative, or get throws.
     */
    public static String getProgramMapsNameForID(Context context, int id) {
        final String ressourceArrayIndex = "programm_maps";
        TypedArray ta;
        final List<TypedArray> resourceListe = getMultiTypedArray(context, ressourceArrayIndex);
        if (id < resourceListe.size()) {
            ta = resourceListe.get(id);
            String typ = ta.getString(0);
            recycleAll(resourceListe);
            return typ;
        }
        recycleAll(resourceListe);
        // An id past the last row falls back to the localized unknown-device text.
        return context.getString(R.string.universaltext_unbekanntes_device);
    }

    public static String getProgramMapsNoticeForID(Context context, int id) {
        final String ressourceArrayIndex = "programm_maps";
        TypedArray ta;
        final List<TypedArray> resourceListe = getMultiTypedArray(context, ressourceArrayIndex);
        if (id < resourceListe.size()) {
            ta = resourceListe.get(id);
            // Reads index 1 (notice) of row id, with the same bounds rule and fallback text as the
            // name getter.
            String typ = ta.getString(1);
            recycleAll(resourceListe);
            return typ;
        }

        recycleAll(resourceListe);
        return context.getString(R.string.universaltext_unbekanntes_device);
    }

    public static String getProgramMapsDateinameForID(Context context, int id) {
        final String ressourceArrayIndex = "programm_maps";
        TypedArray ta;
        final List<TypedArray> resourceListe = getMultiTypedArray(context, ressourceArrayIndex);
        if (id < resourceListe.size()) {
            ta = resourceListe.get(id);
            // Reads index 2 (file name). An unknown id returns an empty string here, not the
            // unknown-device text.
            String DateiName = ta.getString(2);
            recycleAll(resourceListe);
            return DateiName;
        }
        recycleAll(resourceListe);
        return "";
    }

    /**
     * Every TypedArray from getMultiTypedArray needs this after use. Reading an entry after it has
     * been recycled is not allowed.
     */
    private static void recycleAll(List<TypedArray> list) {
        for (TypedArray t : list) {
            t.recycle();
        }
    }

    /**
     * Looks up R.array fields name_0, name_1 and so on by reflection, in order, and adds one
     * TypedArray per field. f is never null. The loop ends only when getField throws at the first
     * missing suffix, and the outer catch takes that as the end. With programm_maps_0 to _2
     * defined, the list has 3 entries; a gap stops the scan there. The caller owns the TypedArrays
     * and must recycle them.
     */
    public static List<TypedArray> getMultiTypedArray(Context context, String name) {
        List<TypedArray> talist = new ArrayList<>();
        try {
            Field f;
            int counter = 0;
            do {
                f = R.array.class.getField(name + "_" + counter);
                try {
                    talist.add(context.getResources().obtainTypedArray(f.getInt(null)));
                } catch (android.content.res.Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                counter++;
            } while (f != null);
        } catch (Exception e) {
            // could not find another one, finished
        }
        return talist;
    }

    /**
     * Measures the bundle by flattening it into a pooled Parcel. The parcel goes back to the pool
     * by recycle after reading dataSize.
     */
    public static int getBundleSizeInBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /**
     * Uses Java serialization. An object that is not Serializable throws NotSerializableException,
     * an IOException, so the method logs and returns null instead of bytes.
     */
    public static byte[] getBytes(Object obj) {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutput out = null;
        try {
            out = new java.io.ObjectOutputStream(bos);
            out.writeObject(obj);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {

            }
            try {
                bos.close();
            } catch (IOException ex) {

            }
        }
        return null;
    }

    public static int floatRoundToInt(float value) {
        return Math.round(value);
    }

    /**
     * Going through Float.toString rounds the shortest decimal text, so 2.675f becomes 2.68 at
     * precision 2. NaN returns 0. Infinity gives text that BigDecimal rejects, so the catch turns
     * it into 0. A negative precision rounds to tens and above: 123 at -1 gives 120.
     */
    public static float floatRound(float value, int precision) {

        if (Float.isNaN(value))
            return 0;
        BigDecimal bigDecimal;
        try {
            bigDecimal = new BigDecimal(Float.toString(value));
        } catch (Exception e) {
            bigDecimal = new BigDecimal("0.0");
        }
        bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * Same steps as floatRound with double precision: NaN and infinities become 0, and 2.675 at
     * precision 2 becomes 2.68.
     */
    public static double doubleRound(double value, int precision) {
        if (Double.isNaN(value))
            return 0;
        BigDecimal bigDecimal;
        try {
            bigDecimal = new BigDecimal(Double.toString(value));
        } catch (Exception e) {
            bigDecimal = new BigDecimal("0.0");
        }
        bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    //MODUS = Round Half Up
    public static double doubleRoundFaster(double value, int precision) {
        // Scale is 10 raised to precision, built by repeated multiplication.
        int scale = 10;
        for (int i = 1; i < precision; i++) {
            scale = scale * 10;
        }
        value = value * scale;
        int tmp = (int) value;
        // Rounds half away from zero by hand. 3.14159 at precision 2 scales to 314.159; the
        // fraction 0.159 is below 0.5, so the cast keeps 314 and the result is 3.14. For -12.5,
        // tmp - value is 0.5, so value - 1 = -13.5 casts to -13. The int cast means the scaled
        // value must fit in an int.
        value = (int) ((value - tmp) >= 0.5 ? value + 1 : (tmp - value) >= 0.5 ? value - 1 : value);
        return (value / scale);
    }

    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale(Context context) {
        // API 24+ returns the first entry of the user's locale list; older APIs return the single
        // configuration locale.
        if (Build.VERSION.SDK_INT >= 24)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }

    public static String getScreenResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Formats as "{width,height}" in pixels, for example "{1080,1920}".
        return "{" + metrics.widthPixels + "," + metrics.heightPixels + "}";
    }

    public static String bodyToString(final Request request) {
        try {
            // The body is written from a fresh copy of the request, and its bytes are read back
            // from the okio Buffer as UTF-8. A write failure yields the text "did not work"
            // instead of an exception.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }

    /**
     * Copies in iteration order and unboxes each element, so the list must not hold null entries.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    public static int convertDpToPx(float dp, Context context) {
        // applyDimension multiplies by the display density, and the int cast truncates: 10 dp at
        // density 2.625 gives 26.25, so 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    public static float convertPxToDp(int px, Context context) {
        // Divides by xdpi / 160, not by the density scale, and rounds to a whole number before
        // returning it as a float. With xdpi 320, 100 px gives 50.
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Maps RSSI linearly onto 0..numLevels-1 and truncates. With min -100, max -55 and 5 levels,
     * rssi -70 gives 30 * 4 / 45 = 2.67, so level 2. Only rssi at or above max reaches the top
     * level.
     */
    public static int calculateSignalLevel(int rssi, int numLevels, int MIN_RSSI, int MAX_RSSI) {
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);
            return (int) ((float) (rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }

    public static String[] convertStringToArray (String... strings) {
        // The varargs array is returned as is, so a caller that passes an existing array gets that
        // same array back.
        return strings;
    }

    /**
     * Float version of doubleRoundFaster with the same scale and half-away-from-zero rule: 2.346f
     * at precision 2 scales to 234.6, which rounds to 235, giving 2.35f.
     */
    public static float floatRoundFaster(float value, int precision) {
        int scale = 10;
        for (int i = 1; i < precision; i++) {
            scale = scale * 10;
        }
        value = value * scale;
        int tmp = (int) value;
        value = (int) ((value - tmp) >= 0.5 ? value + 1 : (tmp - value) >= 0.5 ? value - 1 : value);
        return (value / scale);
    }

}
