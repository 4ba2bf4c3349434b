/*
 * Drives MainActivity's controls the way a user would, through JobTestCase's launch, tap, type and
 * startCover helpers. It checks two things: the values stored in the shared preferences, and, when
 * the cover is running, the views CoverService added to the window manager. A change made on the
 * screen while the cover runs is expected to reach the cover's views at once. Some tests prime the
 * preferences before the launch to check how stored values are shown and applied. Dialogs are read
 * through ShadowDialog, and toasts through ShadowToast.
 */
package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends JobTestCase {

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This reads a cover view's ColorDrawable as an ARGB int, so both the alpha and the colour are
     * checked.
     */
    private int background(int id) {
        return ((ColorDrawable) coverView().findViewById(id).getBackground()).getColor();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void launchShowsStoredValuesAndFirstLaunchDialogsOnce() {
        pref.edit().putInt("height", 150).putString("color", "1E90FF").putString("text", "hello")
                .putBoolean("orientation_locked", true).putInt("comboHeight", 180).commit();
        launch();
        assertTrue(((CheckBox) activity.findViewById(R.id.use_orientation_lock)).isChecked());
        // The text size was not stored, so "10" is the default value.
        assertEquals("10", text(R.id.text_size_value));
        assertEquals(150, bar(R.id.height_controller).getProgress());
        assertEquals("150", text(R.id.height_value));
        assertEquals("150", text(R.id.right_margin_height_value));
        assertEquals("1E90FF", text(R.id.color_controller));
        assertEquals("hello", text(R.id.text_controller));
        // A first launch shows four dialogs and opens the overlay permission settings. The second
        // launch below, with the same preferences, shows none.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowDialog.reset();
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void switchStartsCoverWithStoredSettingsAndStopsIt() {
        pref.edit().putInt("height", 150).putString("text", "song").putInt("lastPosition", 40).commit();
        launch();
        CoverService service = startCover();
        // The stored height and lastPosition are applied to the cover's window layout parameters.
        assertEquals(150, coverParams().height);
        assertEquals(40, coverParams().y);
        assertEquals("song", ((TextView) coverView().findViewById(R.id.main_service_text)).getText().toString());
        // Tapping the foreground notification reopens MainActivity.
        Intent tapped = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // A 90 px drag from the stored 40 leaves the cover at 130, and that value is saved as
        // lastPosition when the cover stops.
        drag(500, 590);
        tap(R.id.service_controller);
        assertEquals(CoverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The switch unbinds as well as stopping the service, which leaves one connection unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The test plays the host by unbinding and destroying the service, which removes the cover
        // view.
        cover.unbind().destroy();
        assertNull(coverView());
        assertEquals(130, pref.getInt("lastPosition", 0));
    }

    @Test
    public void heightSetsCoverAndTheMaximaThatFollowIt() {
        launch();
        startCover();
        bar(R.id.height_controller).setProgress(120);
        assertEquals(120, coverParams().height);
        // The height also becomes the maximum of both margin heights and the image height, so none
        // of them can be set taller than the cover.
        assertEquals(120, bar(R.id.right_margin_height_controller).getMax());
        assertEquals(120, bar(R.id.left_margin_height_controller).getMax());
        assertEquals(120, bar(R.id.image_height_controller).getMax());
        assertEquals(120, pref.getInt("height", 0));
    }

    @Test
    public void colourFieldPickerAndAlphaColourTheCover() {
        launch();
        CoverService service = startCover();
        type(R.id.color_controller, "1E90FF");
        tap(R.id.color_commit);
        // "1E90FF" at full alpha gives 0xFF1E90FF. Setting alpha to 128 (0x80) gives 0x801E90FF,
        // and the margin views take it as well.
        assertEquals(0xFF1E90FF, background(R.id.main_service_layout_m));
        bar(R.id.alpha_controller).setProgress(128);
        assertEquals(0x801E90FF, background(R.id.main_service_layout_l));

        tap(R.id.create_color_picker);
        AlertDialog picker = latestDialog();
        // The picker opens on the current colour, so red starts at 0x1E. Zeroing green gives
        // "1E00FF", and the alpha of 0x80 is kept.
        assertEquals(0x1E, ((SeekBar) picker.findViewById(R.id.dialog_color_select_r)).getProgress());
        ((SeekBar) picker.findViewById(R.id.dialog_color_select_g)).setProgress(0);
        confirm(picker);
        assertEquals("1E00FF", text(R.id.color_controller));
        assertEquals(0x801E00FF, background(R.id.main_service_layout_r));
        assertEquals("1E00FF", pref.getString("color", ""));
        // A five-digit colour leaves the stored "1E00FF" as it was.
        service.setColor("1E00F", 255, true);
        assertEquals("1E00FF", pref.getString("color", ""));
    }

    @Test
    public void badHexIsRefusedWithAToast() {
        launch();
        type(R.id.color_controller, "12G45Z");
        tap(R.id.color_commit);
        assertEquals(string(R.string.error_color_unvalid), ShadowToast.getTextOfLatestToast());
        type(R.id.text_color_controller, "XXXXXX");
        tap(R.id.text_color_commit);
        assertEquals(string(R.string.error_color_unvalid), ShadowToast.getTextOfLatestToast());
        // Neither colour key is written when the hex is refused.
        assertFalse(pref.contains("color") || pref.contains("textColor"));
    }

    @Test
    public void textSizeAndTextColourReachTheCover() {
        launch();
        startCover();
        TextView coverText = (TextView) coverView().findViewById(R.id.main_service_text);
        type(R.id.text_controller, "Now playing");
        tap(R.id.text_commit);
        assertEquals("Now playing", coverText.getText().toString());
        bar(R.id.text_size_controller).setProgress(24);
        // A size progress of 24 shows as a text size of 24.
        assertEquals(24f, coverText.getTextSize(), 0.01f);
        tap(R.id.create_color_picker_2);
        AlertDialog picker = latestDialog();
        // The text colour picker starts with red at 255 and, judging by the result, blue at 255
        // too, so zeroing green gives FF00FF.
        assertEquals(255, ((SeekBar) picker.findViewById(R.id.dialog_color_select_r)).getProgress());
        ((SeekBar) picker.findViewById(R.id.dialog_color_select_g)).setProgress(0);
        confirm(picker);
        assertEquals(0xFFFF00FF, coverText.getCurrentTextColor());
        assertEquals("FF00FF", pref.getString("textColor", ""));
        type(R.id.text_color_controller, "FF0000");
        tap(R.id.text_color_commit);
        assertEquals(0xFFFF0000, coverText.getCurrentTextColor());
    }

    @Test
    public void marginsShareTheWidthAndFollowTheirBoxes() {
        launch();
        startCover();
        // The right bar's first maximum is taken as the total width the two margin weights share.
        int width = bar(R.id.right_weight_controller).getMax();
        View leftMargin = coverView().findViewById(R.id.main_service_layout_l);
        assertEquals(bar(R.id.left_margin_height_controller).getProgress(), leftMargin.getLayoutParams().height);
        bar(R.id.right_weight_controller).setProgress(100);
        bar(R.id.left_weight_controller).setProgress(50);
        // Each weight bar's maximum is the total minus the other bar's value: with the right at
        // 100, the left can reach width - 100.
        assertEquals(width - 100, bar(R.id.left_weight_controller).getMax());
        assertEquals(width - 50, bar(R.id.right_weight_controller).getMax());
        bar(R.id.right_margin_height_controller).setProgress(30);
        bar(R.id.left_margin_height_controller).setProgress(20);
        // The reverse toggles set BOTTOM gravity on the margins.
        tap(R.id.right_margin_reverse_controller);
        tap(R.id.left_margin_reverse_controller);
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) coverView().findViewById(R.id.main_service_layout_r).getLayoutParams();
        LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) leftMargin.getLayoutParams();
        assertEquals(100f, right.weight, 0f);
        assertEquals(50f, left.weight, 0f);
        assertEquals(30, right.height);
        assertEquals(20, left.height);
        assertEquals(Gravity.BOTTOM, right.gravity);
        assertEquals(Gravity.BOTTOM, left.gravity);
    }

    @Test
    public void imageBoxSizesAndPathShowOnTheCover() throws Exception {
        // The path field takes a path relative to EXTERNAL_PATH, while the preference stores the
        // full path, as checked below.
        File image = new File(MainActivity.EXTERNAL_PATH + "pics/a.png");
        writePng(image);
        launch();
        startCover();
        ImageView coverImage = (ImageView) coverView().findViewById(R.id.main_service_profile_image);
        // The cover's image stays GONE until image_controller is tapped.
        assertEquals(View.GONE, coverImage.getVisibility());
        tap(R.id.image_controller);
        assertEquals(View.VISIBLE, coverImage.getVisibility());
        tap(R.id.image_size_sameas_height);
        assertEquals(string(R.string.help_image_width), message(latestDialog()));
        bar(R.id.image_height_controller).setProgress(80);
        bar(R.id.image_width_controller).setProgress(120);
        assertEquals(80, coverImage.getLayoutParams().height);
        assertEquals(120, coverImage.getLayoutParams().width);

        type(R.id.image_path_controller, "pics/missing.png");
        tap(R.id.image_path_commit);
        // A path to a missing file is not stored.
        assertFalse(pref.contains("path"));
        type(R.id.image_path_controller, "pics/a.png");
        tap(R.id.image_path_commit);
        assertEquals(image.getPath(), pref.getString("path", ""));
        awaitImage(coverImage);

        tap(R.id.image_path_select);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is started for a result with request code 0x160, which FileSelectActivityTest
        // replays.
        assertEquals(0x160, picker.requestCode);
    }

    @Test
    public void themeImagesChooseTheLayoutOfARunningCover() {
        launch();
        startCover();
        tap(R.id.image_ui_theme2);
        // Theme 2 is stored as index 1 and puts the text first in the middle layout. The chosen
        // theme shows its selected drawable, and the others show their deselected ones.
        assertEquals(1, pref.getInt("themeLayout", 0));
        LinearLayout middle = (LinearLayout) coverView().findViewById(R.id.main_service_layout_m);
        assertEquals(R.id.main_service_text, middle.getChildAt(0).getId());
        assertEquals(R.drawable.ui_theme2, drawableOf(R.id.image_ui_theme2));
        assertEquals(R.drawable.ui_default_deselected, drawableOf(R.id.image_ui_default));
        tap(R.id.image_ui_theme3);
        // The middle layout is looked up again after the theme change, so the check reads the
        // cover's current views.
        middle = (LinearLayout) coverView().findViewById(R.id.main_service_layout_m);
        assertEquals(LinearLayout.VERTICAL, middle.getOrientation());
        assertEquals(R.drawable.ui_theme3, drawableOf(R.id.image_ui_theme3));
        tap(R.id.image_ui_default);
        assertEquals(0, pref.getInt("themeLayout", -1));
        assertEquals(R.drawable.ui_theme3_deselected, drawableOf(R.id.image_ui_theme3));
    }

    @Test
    public void valueDialogChecksTheRangeBeforeTheBarTakesIt() {
        launch();
        tap(R.id.height_value);
        AlertDialog dialog = latestDialog();
        // The title shows the accepted range, 0 up to the bar's maximum.
        assertEquals("Enter a value (0~" + bar(R.id.height_controller).getMax() + ")",
                ((TextView) dialog.findViewById(R.id.dialog_edit_value_title)).getText().toString());
        // Empty and negative input give the first error. Values above the maximum give the second,
        // even 99999999999, which is too large for an int. After each refused value the height
        // stays at its default of 200.
        String[][] outcomes = {{"", string(R.string.edit_value_error_1)}, {"-5", string(R.string.edit_value_error_1)},
                {"99999", string(R.string.edit_value_error_2)}, {"99999999999", string(R.string.edit_value_error_2)}};
        for (String[] outcome : outcomes) {
            ((EditText) dialog.findViewById(R.id.dialog_edit_value_edit)).setText(outcome[0]);
            confirm(dialog);
            assertEquals(outcome[1], ShadowToast.getTextOfLatestToast());
            assertEquals(200, bar(R.id.height_controller).getProgress());
        }
        tap(R.id.alpha_value);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_value_edit)).setText("77");
        confirm(dialog);
        // A value in range goes to the bar, and through the bar's change to the preference.
        assertEquals(77, bar(R.id.alpha_controller).getProgress());
        assertEquals(77, pref.getInt("alpha", 0));
    }

    @Test
    public void optionsAreStoredAndTheStripExpandsLive() {
        launch();
        // Each tap flips a box from its default: the orientation lock starts off, and both tap
        // actions start on.
        tap(R.id.use_orientation_lock);
        tap(R.id.use_double_tap_action);
        tap(R.id.use_triple_tap_action);
        assertTrue(pref.getBoolean("orientation_locked", false));
        assertFalse(pref.getBoolean("useDoubleTapAction", true));
        assertFalse(pref.getBoolean("useTripleTapAction", true));
        startCover();
        // The orientation lock makes the cover's window landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, coverParams().screenOrientation);
        View strip = coverView().findViewById(R.id.main_service_expand_statusbar);
        // The strip gets a click listener only once the option is on, and it does so while the
        // cover is running.
        assertFalse(strip.hasOnClickListeners());
        tap(R.id.use_statusbar_expand);
        assertTrue(strip.hasOnClickListeners());
        assertTrue(pref.getBoolean("useStatusBarExpand", false));
    }

    @Test
    public void openSourceAboutAndLinks() {
        launch();
        shadowOf(activity).clearNextStartedActivities();
        tap(R.id.button_opensource);
        Intent openSource = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenSourceActivity.class.getName(), openSource.getComponent().getClassName());
        // Building the activity from the started intent shows that it starts and has a content
        // view.
        assertNotNull(Robolectric.buildActivity(OpenSourceActivity.class, openSource).setup().get().findViewById(android.R.id.content));

        tap(R.id.button_cover_info);
        assertEquals(string(R.string.des_about), message(latestDialog()));
        for (int id : new int[]{R.id.text_cover_info, R.id.text_review}) {
            TextView link = (TextView) activity.findViewById(id);
            URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
            // Clicking a text's first link opens ACTION_VIEW on that link's URL.
            spans[0].onClick(link);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(spans[0].getURL(), view.getDataString());
        }
    }

    @Test
    public void launchGameStartsItOnlyWhenInstalled() {
        launch();
        shadowOf(activity).clearNextStartedActivities();
        tap(R.id.launch_deemo);
        // While the game is not installed, the tap shows a toast and starts nothing.
        assertEquals(string(R.string.des_deemo_uninstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName game = new ComponentName("com.rayark.pluto", "com.rayark.pluto.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = game.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the package with a launcher activity lets the tap find it and start that
        // exact component.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        tap(R.id.launch_deemo);
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int drawableOf(int id) {
        // This is the resource id the image's drawable was created from, used to tell the selected
        // and deselected theme pictures apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
