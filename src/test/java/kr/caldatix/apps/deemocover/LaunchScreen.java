/*
 * Starts whatever activity the manifest names as launcher, prints a text outline of its visible
 * views and of any dialogs shown over it, and writes a picture of the screen to target/screen.png.
 * It asserts nothing. Native graphics mode and the 360x640dp xhdpi qualifiers make drawing produce
 * real pixels at a fixed phone size. Dialogs are drawn centred over a dimmed copy of the screen,
 * and any activity the launch started is reported.
 */
package kr.caldatix.apps.deemocover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the manifest's launcher activity the way Android's launcher
 * does, prints what its screen shows and the dialogs over it, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        // The class is loaded by the name the launch intent resolves to, so the test follows the
        // manifest and does not name an activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        // setup() has laid out the decor view, so its size is the screen size, 720x1280 px at
        // xhdpi.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (!ShadowDialog.getShownDialogs().isEmpty())
            canvas.drawARGB(0x60, 0, 0, 0);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were shown and then dismissed, so only those
            // still showing are printed and drawn.
            if (!dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog over the screen:");
            print(window, "  ");
            canvas.save();
            // This centres the dialog: for example, a 600 px wide dialog on a 720 px screen is
            // shifted (720 - 600) / 2 = 60 px right.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // peek leaves the intent in the queue and reports, for example, a settings screen that the
        // first launch opens.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null)
            System.out.println("Also opened: " + next.getAction() + " " + next.getData());
        // The relative path resolves against the working directory the tests run in.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id have getId() of View.NO_ID (-1), so only positive ids are looked up
        // as resource names.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        String line = null;
        // CompoundButton comes first because it is also a TextView and would otherwise print as
        // plain text. Empty texts and ImageViews without an id print nothing.
        if (view instanceof CompoundButton)
            line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
        else if (view instanceof TextView && ((TextView) view).length() > 0)
            line = "\"" + ((TextView) view).getText() + "\"";
        else if (view instanceof SeekBar)
            line = "slider " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        else if (view instanceof ImageView && id != null)
            line = "image";
        if (line != null)
            System.out.println(indent + line + (id != null ? "  (" + id + ")" : ""));
        // Children get the same indent, so the outline is flat, and only dialog lines are set in.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
