/*
 * Starts an activity of the app under Robolectric and records what it shows. main runs the single
 * test through JUnitCore and turns its result into the exit code. launch resolves the activity,
 * grants every requested permission, optionally brings up MainActivity first, then starts the
 * chosen activity and drains the main looper. The visible view tree, plus a showing dialog, is
 * rendered as indented text by the recursive dump, printed and saved, and the decor view is drawn
 * into a PNG.
 */
package com.nordabex.myhomefit.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * "Starts the program" the way a user would: resolves the launcher activity from the manifest,
 * runs it under Robolectric, prints the view tree and writes target/screen/screen.{txt,png}.
 * Run: mvn -q test-compile exec:exec@launch   (-Dactivity=com.nordabex.myhomefit.Activity.AboutActivity for another screen)
 * Not picked up by `mvn test` (name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * Running through JUnitCore rather than calling launch directly lets RobolectricTestRunner
     * build the Android environment first; failure traces go to stderr, and the exit code is 0
     * only on success.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // A non-empty "activity" system property picks the screen; when it is empty, the
        // manifest's launcher activity is used.
        String name = System.getProperty("activity", "");
        // The manifest must declare a launcher activity, because the launch intent and its
        // component are used without a null check.
        if (name.isEmpty()) name = intent.getComponent().getClassName();
        // The intent keeps the launcher's action and categories but now targets the chosen class.
        intent.setClassName(ctx, name);
        // An unknown class name, or a class that is not an Activity, throws here and fails the
        // run.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // the runtime permissions the app asks for, granted as a user tapping "allow"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // a screen behind the hub is reached through MainActivity, which sets the active user and trainer
        if (!name.equals(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent().getClassName())
                && !name.equals(com.nordabex.myhomefit.Activity.MainActivity.class.getName()))
            Robolectric.buildActivity(com.nordabex.myhomefit.Activity.MainActivity.class).setup();
        // setup() drives the activity through create, start and resume. Leaving the try block
        // closes the controller, which tears the activity down.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup()) {
            // Runs the tasks posted to the main looper during startup, such as results posted back
            // by Handler, so the dump reflects them.
            shadowOf(Looper.getMainLooper()).idle();
            View root = c.get().getWindow().getDecorView();
            StringBuilder sb = new StringBuilder();
            dump(root, "", sb);
            // a dialog on top of the screen (e.g. a question at start)
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked, and only if it is still showing.
            if (dialog != null && dialog.isShowing()) {
                sb.append("Dialog:\n");
                dump(dialog.getWindow().getDecorView(), "  ", sb);
            }
            System.out.print(sb);
            // The "out" system property overrides the default folder target/screen. If the folder
            // already exists, mkdirs simply returns false.
            File dir = new File(System.getProperty("out", "target/screen"));
            dir.mkdirs();
            Files.writeString(new File(dir, "screen.txt").toPath(), sb);
            // The qualifiers give a 360x640 dp screen at xhdpi, which is 2 px per dp, so a
            // full-screen decor view measures 720x1280. A zero width or height would make
            // createBitmap throw.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The view only paints real pixels because of GraphicsMode NATIVE on the class.
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                // PNG is lossless, so the quality argument has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + new File(dir, "screen.png") + " " + root.getWidth() + "x" + root.getHeight());
        }
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID && v.getId() != 0) {
            // Ids that are not resource entries, such as generated ones, throw NotFoundException;
            // those views are left unnamed.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException ignored) { }
        }
        // Bounds are relative to the parent, so a line reads like: TextView #title [16,32 200x48]
        // "Hello".
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null) sb.append(" desc=\"").append(v.getContentDescription()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of nesting adds two spaces to the indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", sb);
        }
    }
}
