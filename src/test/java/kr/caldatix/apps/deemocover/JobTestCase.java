package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Shared steps of the job tests: the launcher's start, a user's taps and typing, and the host's
 * part for CoverService (creating, starting and binding it as Android would).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {
    protected Application app;
    protected SharedPreferences pref;
    protected MainActivity activity;
    protected ServiceController<CoverService> cover;

    @Before
    public void resetAppStatics() {
        // Robolectric keeps the app's own static fields from one test to the next.
        CoverService.isRunning = false;
        CoverService.isBound = false;
        StatusBarControllerService.isRunning = false;
        MainActivity.serviceControllerCompat = null;
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences(Utils.PREFERENCE_NAME, 0);
    }

    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Turns the cover on with the screen's switch. */
    protected CoverService startCover() {
        prepareCoverHost();
        tap(R.id.service_controller);
        return hostStartsCover();
    }

    /** Overlay permission granted, and the binder that the host will hand to whoever binds. */
    protected void prepareCoverHost() {
        ShadowSettings.setCanDrawOverlays(true);
        cover = Robolectric.buildService(CoverService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoverService.class), cover.get().new CoverServiceBinder());
    }

    /** The host's answer to the app's startService and bindService. */
    protected CoverService hostStartsCover() {
        assertEquals(CoverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        cover.create().startCommand(0, 0).bind();
        idle();
        return cover.get();
    }

    /** A finger down at fromY on the cover, moved to toY and lifted. */
    protected void drag(float fromY, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromY);
        touch(MotionEvent.ACTION_MOVE, toY);
        touch(MotionEvent.ACTION_UP, toY);
        // Lets the tap timer run out, so the drag counts as one tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected void touch(int action, float y) {
        coverView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    /** The cover's view as CoverService added it to the WindowManager, or null. */
    protected View coverView() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews())
            if (view.findViewById(R.id.main_service_text) != null)
                return view;
        return null;
    }

    protected WindowManager.LayoutParams coverParams() {
        return (WindowManager.LayoutParams) coverView().getLayoutParams();
    }

    protected AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Glide loads on its own threads and hands the image to the main looper. */
    protected void awaitImage(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(view.getDrawable());
    }
}
