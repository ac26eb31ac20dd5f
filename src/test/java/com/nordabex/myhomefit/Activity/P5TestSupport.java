package com.nordabex.myhomefit.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Fields.AktivSettings;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Helpers of the P5 tests: fresh singletons per test, taps on list rows and dialog items. */
public final class P5TestSupport {
    private P5TestSupport() {}

    /** Drops the process-wide DB helpers and the active settings, so no state leaks into the next test. */
    public static void reset() {
        com.nordabex.myhomefit.TestDb.reset();
        AktivSettings.getInstance().removeSingelton();
    }

    /** Adds a catalog model to the user's equipment as the active trainer (what the catalog screen does). */
    public static long addActiveTrainer(android.content.Context context, long userUid, int hometrainerId) {
        com.nordabex.myhomefit.Fields.Hometrainer trainer = new com.nordabex.myhomefit.Database.Fixed.Database_Fixed(context).getData_HomeTrainer_for_ID(hometrainerId);
        trainer.setBluetoothInfo(new com.nordabex.myhomefit.Fields.BluetoothInfo(trainer.getBezeichnung(), "00:00:00:00:00:00", 0, 0, null));
        com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment db = new com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment(context);
        long uid = db.insertData_HomeTrainer_in_Equipment(userUid, trainer);
        db.setEquipment_Aktiv(userUid, uid, com.nordabex.myhomefit.Fields.EquipmentType.Hometrainer);
        return uid;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position the way a finger does (down, up, then the single-tap timeout). */
    public static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Position of the first row whose view holds text, or -1. */
    public static int findRow(RecyclerView list, int textViewId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(i);
            android.widget.TextView tv = vh.itemView.findViewById(textViewId);
            if (text.contentEquals(tv.getText())) return i;
        }
        return -1;
    }

    /** Clicks the item with this text in the latest list dialog. */
    public static void clickDialogItem(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }

    public static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
