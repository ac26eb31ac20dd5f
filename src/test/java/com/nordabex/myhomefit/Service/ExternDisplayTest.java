/*
 * Robolectric test that runs ExternDisplayService through the life of a second display. The test
 * registers itself on the default EventBus and keeps only the service's active-state replies.
 * After each main-looper idle or post, it reads the latest reply as the current state. It also
 * inspects the window manager of the added display to check the presentation view and its debug
 * texts.
 */
package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The extern display: the presentation service shows its view on a second display while one is
 * connected and reports the state.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternDisplayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds replies in arrival order, so the last entry is the latest reported state; reading it
     * when the list is empty would throw.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(EventBus_Event event) {
        // Keeps only state replies, so other bus traffic cannot change what the assertions read.
        if (event.index == Event.RESULT_EXTERNDISPLAY_AKTIV) events.add(event);
    }

    @Before
    public void setUp() {
        // Registers before each test builds the service, so the service's first state report is
        // captured.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is a process-wide singleton, so this registration must be undone or
        // later tests would feed this list.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void presentationFollowsTheSecondDisplay() {
        ServiceController<ExternDisplayService> service = Robolectric.buildService(ExternDisplayService.class).create().startCommand(0, 1);
        // Runs the work queued on the main looper, so the service's report is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no second display yet", events.get(events.size() - 1).data_boolean);

        // The qualifier sets a 640 by 360 dp display, which the resolution text below must echo.
        int displayId = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("shown on the second display", events.get(events.size() - 1).data_boolean);

        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
        Context displayContext = app.createDisplayContext(display);
        // Exactly one view on this display's window manager means the presentation was attached
        // once.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(displayContext.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        View presentation = views.get(0);
        DisplayMetrics metrics = displayContext.getResources().getDisplayMetrics();
        assertEquals(String.format(Locale.getDefault(), "%dx%d", metrics.widthPixels, metrics.heightPixels),
                ((TextView) presentation.findViewById(R.id.externaldisplay_debug_density)).getText().toString());
        assertEquals("640x360", ((TextView) presentation.findViewById(R.id.externaldisplay_debug_resolution)).getText().toString());
        assertEquals(View.VISIBLE, presentation.findViewById(R.id.externaldisplay_main_text).getVisibility());
        assertNotNull(presentation.findViewById(R.id.externaldisplay_map_view));

        // without a route program the icon screen stays, whatever is asked
        EventBus.getDefault().post(new EventBus_Event(Event.GET_EXTERNDISPLAY_AKTIV, false));
        // Reads the reply without idling, because it is recorded while the post is delivered.
        assertTrue(events.get(events.size() - 1).data_boolean);

        // the workout service ends: the extern display goes with it
        EventBus.getDefault().post(new EventBus_Event(Event.SERVICE_EXTERNDISPLAY_STOP));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ShadowDisplayManager.removeDisplay(displayId);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("display gone", events.get(events.size() - 1).data_boolean);
        // Removing the display also detaches the presentation, leaving no views on that display's
        // window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(displayContext.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
        service.destroy();
    }
}
