/*
 * Starts Service_HomeTrainer from the intent the main screen started and waits until it reports a
 * connection. It then posts disconnect-close, data reset and exit in that order and destroys the
 * service. A second subscriber on SubscriberExceptionEvent records any exception a subscriber
 * threw while handling those events. The check passes only if nothing was recorded, and on failure
 * its message prints the whole list.
 */
package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Service_HomeTrainer at the end of a workout, run from the intent the main screen sends. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutExitTest {

    /**
     * Holds event indexes and throwables together, so the final check tells them apart with
     * instanceof.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(EventBus_Event event) {
        events.add(event.index);
    }

    @Subscribe
    public void onException(SubscriberExceptionEvent event) {
        events.add(event.throwable);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ScreenTestSupport.reset();
    }

    @Test
    public void exitAfterTheConnectorWasClosedResetsTheWorkout() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScreenTestSupport.activeSimulatorBike(app);
        ScreenTestSupport.startMain();
        // getNextStartedService takes the intent MainActivity started, so the service runs with
        // that intent's extras.
        ServiceController<Service_HomeTrainer> service = Robolectric.buildService(Service_HomeTrainer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ScreenTestSupport.waitFor(() -> events.contains(Event.RESULT_SPORT_CONNECTED));
        // the connection is closed (an error, or the exit timer), the data are reset, then the workout is left
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECTOR_DISCONNECT_CLOSE));
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_RESET_DATA));
        EventBus.getDefault().post(new EventBus_Event(Event.SPORTACTIVITY_EXIT));
        ScreenTestSupport.tick(100);
        service.destroy();
        assertTrue(events.toString(), events.stream().noneMatch(e -> e instanceof Throwable));
    }
}
