package com.nordabex.myhomefit.Activity.Event;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.nordabex.myhomefit.Activity.EventList.EventListActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.User;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void scratch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Database_Allgemein_User dbUser = new Database_Allgemein_User(ctx);
        User u = new User(); u.setName("Tester");
        long uid = dbUser.insertData_User(u);
        dbUser.setUser_AktivUID(uid);
        User user = dbUser.getAktiv_User();
        AktivSettings.getInstance().setAktivUser(user);
        DateTime now = DateTime.now();
        long e1 = WorkoutFixture.writeWorkout(ctx, user, now.minusHours(2), ProgramTyp.Manuell, new int[]{60, 300, 60}, new SportDataTyp[]{SportDataTyp.WarmUp, SportDataTyp.Sport, SportDataTyp.CoolDown});
        long e2 = WorkoutFixture.writeWorkout(ctx, user, now.minusHours(1), ProgramTyp.Manuell, new int[]{200}, new SportDataTyp[]{SportDataTyp.Sport});
        ActivityController<EventListActivity> c = Robolectric.buildActivity(EventListActivity.class, new Intent(ctx, EventListActivity.class)).setup();
        EventListActivity a = c.get();
        RecyclerView list = a.findViewById(com.nordabex.myhomefit.R.id.eventlist);
        WorkoutFixture.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WorkoutFixture.waitFor(() -> false);
        StringBuilder sb = new StringBuilder();
        dump(a.getWindow().getDecorView(), "", sb);
        System.out.println(sb);

        ActivityController<EventActivity> ec = Robolectric.buildActivity(EventActivity.class, new Intent(ctx, EventActivity.class).putExtra("intent_event_uid", e1)).setup();
        WorkoutFixture.waitFor(() -> ec.get().findViewById(com.nordabex.myhomefit.R.id.event_activity_text).getVisibility() != View.VISIBLE);
        sb = new StringBuilder();
        dump(ec.get().getWindow().getDecorView(), "", sb);
        System.out.println(sb);
    }

    static void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) { try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException ignored) { } }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }
}
