/*
 * Drives the presets menu behind the add-preset button through a Robolectric activity, and checks
 * what reaches the JSON file on external storage, the cover's layout, the saved preferences and
 * the toasts. Each test grants or withholds storage access, launches the screen, then opens the
 * menu with menu(), which taps the button and picks an item by index from the latest dialog.
 * presets() rereads the file on every call, so each assertion sees what was last written.
 */
package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class PresetsTest extends JobTestCase {

    /**
     * These are item positions in the dialog the button opens. The permission test loops from ADD
     * to REMOVE and derives request codes from them, so their order matters.
     */
    private static final int ADD = 0, RESTORE = 1, REMOVE = 2;

    private File dataFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/kr.caldatix.apps.deemocover/files/preset/data.json");
    }

    private JSONArray presets() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
    }

    private void menu(int item) {
        tap(R.id.fab_add_preset);
        choose(latestDialog(), item);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void addRestoreAndRemoveAPreset() throws Exception {
        grantStorage();
        launch();
        startCover();
        SeekBar height = (SeekBar) activity.findViewById(R.id.height_controller);
        height.setProgress(120);
        drag(100, 250);
        menu(ADD);
        AlertDialog add = latestDialog();
        // The save button starts disabled and becomes enabled only once the name field holds text.
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) add.findViewById(R.id.dialog_add_preset_name)).setText("night");
        assertTrue(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        confirm(add);
        assertEquals("night", presets().getJSONObject(0).getString("name"));
        assertEquals(120, presets().getJSONObject(0).getInt("height"));

        height.setProgress(90);
        drag(250, 0);
        menu(RESTORE);
        AlertDialog list = latestDialog();
        assertEquals("night", list.getListView().getAdapter().getItem(0));
        choose(list, 0);
        assertEquals(120, height.getProgress());
        assertEquals(120, coverParams().height);
        // 150 is the position checked for the saved preset, not where the second drag left the
        // cover.
        assertEquals(150, coverParams().y);

        menu(REMOVE);
        // Removal shows an info toast, then a list, then a confirmation, and both dialogs must be
        // answered before the entry leaves the file.
        assertEquals(activity.getString(R.string.remove_preset_info), ShadowToast.getTextOfLatestToast());
        choose(latestDialog(), 0);
        confirm(latestDialog());
        assertEquals(0, presets().length());
    }

    @Test
    public void addingNeedsARunningBoundCover() {
        grantStorage();
        launch();
        menu(ADD);
        assertEquals(activity.getString(R.string.error_create_preset_illegalstate), ShadowToast.getTextOfLatestToast());

        // The host refuses the bind, so the cover runs unbound.
        ShadowSettings.setCanDrawOverlays(true);
        // Declaring the service unbindable makes Robolectric fail the bind, while overlays stay
        // allowed so the cover can still start.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoverService.class));
        tap(R.id.service_controller);
        // Robolectric does not run a started service by itself, so it is created and given a start
        // command here.
        Robolectric.buildService(CoverService.class).create().startCommand(0, 0);
        menu(ADD);
        assertEquals(activity.getString(R.string.error_service_unbinded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoringOrRemovingWithNoPresetsSaysSo() {
        grantStorage();
        launch();
        menu(RESTORE);
        assertEquals(activity.getString(R.string.no_presets), ShadowToast.getTextOfLatestToast());
        menu(REMOVE);
        assertEquals(activity.getString(R.string.no_presets_del), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionIsAskedFirstAndADenialToasts() {
        launch();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        int[] messages = {R.string.error_permission_denied_adding_preset,
                R.string.error_permission_denied_restoring_preset, R.string.error_permission_denied_deleting_preset};
        for (int item = ADD; item <= REMOVE; item++) {
            menu(item);
            // Each request code is the item index doubled, so ADD asks with 0, RESTORE with 2 and
            // REMOVE with 4. Feeding the same code back selects that item's denial toast.
            assertEquals(item * 2, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(item * 2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, denied);
            assertEquals(activity.getString(messages[item]), ShadowToast.getTextOfLatestToast());
        }
    }
    @Test
    public void oldPresetsAreUpgradedWhenTheScreenOpens() throws Exception {
        dataFile().getParentFile().mkdirs();
        // This is an old-format entry: it has a single imageSize, the lowercase-s
        // imageWidthsameAsHeight key, and no leftWeight, leftReverse, thdHeight or themeLayout
        // fields.
        Files.write(dataFile().toPath(), ("[{\"name\":\"old\",\"imageSize\":120,\"imageWidthsameAsHeight\":false,"
                + "\"height\":150,\"color\":\"000000\",\"alpha\":255,\"reverse\":false,\"weight\":0,\"secHeight\":150,"
                + "\"text\":\"\",\"textColor\":\"FFFFFF\",\"textSize\":10,\"useImage\":false,\"imagePath\":\"\","
                + "\"yPosition\":70}]").getBytes(StandardCharsets.UTF_8));
        launch();
        JSONObject upgraded = presets().getJSONObject(0);
        // Launching alone rewrites the file. The imageSize of 120 goes into both imageHeight and
        // imageWidth, the flag key is respelled with its value kept, and the new fields get 0 or
        // false.
        assertEquals(120, upgraded.getInt("imageHeight"));
        assertEquals(120, upgraded.getInt("imageWidth"));
        assertFalse(upgraded.has("imageSize"));
        assertFalse(upgraded.getBoolean("imageWidthSameAsHeight"));
        assertEquals(0, upgraded.getInt("leftWeight"));
        assertFalse(upgraded.getBoolean("leftReverse"));
        assertEquals(0, upgraded.getInt("thdHeight"));
        assertEquals(0, upgraded.getInt("themeLayout"));

        // Restored with the cover stopped: the position waits for the cover's next start.
        grantStorage();
        // The value is set to 2 so the check below proves the restore wrote the preset's 0.
        pref.edit().putInt("themeLayout", 2).commit();
        ShadowToast.reset();
        menu(RESTORE);
        choose(latestDialog(), 0);
        assertEquals(0, pref.getInt("themeLayout", -1));
        // With the cover stopped, the preset's yPosition of 70 lands in lastPosition. The toast
        // reset above makes the zero count show that the restore raised no toast.
        assertEquals(70, pref.getInt("lastPosition", 0));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
