/*
 * Drives CoverService's floating cover with synthetic touches and checks what drags, double taps,
 * triple taps and the status bar strip do to it. Each test either launches MainActivity and turns
 * the cover on with its switch, or builds the service directly with Robolectric so that it is
 * started but never bound. Touches are sent to the cover view that the window manager's shadow
 * holds. Every gesture ends by advancing the main looper 300 ms, so each burst of taps is counted
 * before the next one begins. Preferences written before a service is built decide which tap
 * actions it answers.
 */
package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CoverServiceTest extends JobTestCase {

    /**
     * Each tap is a down and an up at the same y of 10, so nothing moves. The single 300 ms wait
     * comes after the whole burst, so `count` taps are judged as one group and not as separate
     * taps.
     */
    private void taps(int count) {
        for (int i = 0; i < count; i++) {
            touch(MotionEvent.ACTION_DOWN, 10);
            touch(MotionEvent.ACTION_UP, 10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void dragMovesTheCoverVerticallyWithinTheBottom() {
        launch();
        startCover();
        // No lastPosition is stored, so the cover starts at y 0, and a move from 500 to 560 leaves
        // it at 60.
        drag(500, 560);
        assertEquals(60, coverParams().y);
        // x is set to a stray value so the next assertion can show that a drag puts it back to 0.
        coverParams().x = 25;
        // The drop point is far past the screen, so y is clamped to the display height minus 200,
        // the default height that the height bar shows.
        drag(100, 100000);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        assertEquals(metrics.heightPixels - 200, coverParams().y);
        assertEquals(0, coverParams().x);
    }

    @Test
    public void doubleTapTogglesThePositionLock() {
        launch();
        startCover();
        taps(2);
        assertEquals(app.getString(R.string.toast_position_lock_mode_activated), ShadowToast.getTextOfLatestToast());
        drag(500, 560);
        // While the lock is on, the same 60 px drag leaves the cover at 0.
        assertEquals(0, coverParams().y);
        taps(2);
        assertEquals(app.getString(R.string.toast_position_lock_mode_deactivated), ShadowToast.getTextOfLatestToast());
        drag(500, 560);
        assertEquals(60, coverParams().y);
    }

    @Test
    public void tripleTapClosesTheCoverThroughTheSwitchWhenBound() {
        launch();
        CoverService service = startCover();
        taps(3);
        // With MainActivity bound, a triple tap goes through its switch: the switch unchecks,
        // stopService is called and the foreground state ends.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.service_controller)).isChecked());
        assertEquals(CoverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
        // ServiceController does nothing on stop, so the test plays the host and unbinds and
        // destroys the service before it checks that the view is gone.
        cover.unbind().destroy();
        assertNull(coverView());
    }

    @Test
    public void tripleTapStopsAnUnboundCoverItselfAndTapsCanBeTurnedOff() {
        // Built with no activity, the service is unbound, so a triple tap has to end it with
        // stopSelf.
        CoverService service = Robolectric.buildService(CoverService.class).create().startCommand(0, 0).get();
        taps(3);
        assertTrue(shadowOf(service).isStoppedBySelf());

        pref.edit().putBoolean("useDoubleTapAction", false).putBoolean("useTripleTapAction", false).commit();
        // The earlier toast is cleared so that a null latest toast proves the double tap showed
        // none.
        ShadowToast.reset();
        service = Robolectric.buildService(CoverService.class).create().startCommand(0, 0).get();
        taps(2);
        assertNull(ShadowToast.getTextOfLatestToast());
        taps(3);
        // Because both actions are off for this fresh service, three taps leave it running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void statusBarStripExpandsTheStatusBarWhenEnabled() {
        pref.edit().putBoolean("useStatusBarExpand", true).commit();
        Robolectric.buildService(CoverService.class).create().startCommand(0, 0);
        View strip = coverView().findViewById(R.id.main_service_expand_statusbar);
        // performClick returns true only if a click listener was set on the strip.
        assertTrue(strip.performClick());
        // A failed call to the status bar would show an error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
