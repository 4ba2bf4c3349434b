/*
 * Checks the status-bar controller from both ends. The screen's switch starts a service whose
 * foreground notification carries a tappable view, and each tap on that view flips the screen's
 * cover switch, starting or stopping the cover. Without the screen, a broadcast to
 * ControllerReceiver starts the cover service and a second broadcast stops it.
 */
package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatusBarControllerTest extends JobTestCase {

    /** Turns the controller on with its switch and returns the notification's tappable view. */
    private View startController() {
        tap(R.id.statusbar_controller_controller);
        assertTrue(pref.getBoolean("statusChecked", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StatusBarControllerService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start without running the service, so the service is built from
        // the recorded intent to get the notification it posts.
        StatusBarControllerService service = Robolectric.buildService(StatusBarControllerService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's remote views are inflated into a throwaway parent so the controller
        // can be clicked like a normal view.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.statusbar_controller);
    }

    private boolean switchChecked() {
        return ((SwitchCompat) activity.findViewById(R.id.service_controller)).isChecked();
    }

    @Test
    public void controllerTapTogglesTheCoverThroughTheScreensSwitch() {
        launch();
        View controller = startController();
        prepareCoverHost();
        controller.performClick();
        idle();
        assertTrue(switchChecked());
        assertNotNull(hostStartsCover());
        assertNotNull(coverView());

        // A second tap turns the switch off and issues a stop for the cover service.
        controller.performClick();
        idle();
        assertFalse(switchChecked());
        assertEquals(CoverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheScreenTheReceiverStartsAndStopsTheCoverItself() {
        Intent tap = new Intent(app, ControllerReceiver.class);
        app.sendBroadcast(tap);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoverService.class.getName(), started.getComponent().getClassName());
        // The service is created and started before the second broadcast, which then yields a stop
        // rather than another start.
        Robolectric.buildService(CoverService.class, started).create().startCommand(0, 0);

        app.sendBroadcast(tap);
        idle();
        assertEquals(CoverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
