/*
 * Exercises FileSelectActivity, the image picker, against a known tree built under its
 * EXTERNAL_PATH before each test: a folder holding a PNG, plus an mp3, a zip and a second PNG at
 * the top. The helpers lay out the RecyclerView by hand so that every row has a view holder. They
 * read each row's name and thumbnail resource, click a row's button or the up button, and then
 * idle the main looper. The tests cover listing order and icons, moving into and out of folders,
 * returning a chosen PNG to MainActivity as a result, a recycled row that drops a pending image
 * load, and refusal of non-image files and of denied permission.
 */
package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FileSelectActivityTest extends JobTestCase {
    private File root;
    private FileSelectActivity picker;

    @Before
    public void storage() throws Exception {
        root = new File(FileSelectActivity.EXTERNAL_PATH);
        // The tree is deleted first so that the listing holds exactly these five entries, whatever
        // an earlier test left behind.
        delete(root);
        new File(root, "Music").mkdirs();
        new File(root, "b.mp3").createNewFile();
        new File(root, "Zip.zip").createNewFile();
        // These PNGs are real 4x4 images, so the image loader can decode them.
        writePng(new File(root, "Music/c.png"));
        writePng(new File(root, "a.png"));
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty. listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.file_select_list);
        // Robolectric does not lay out a RecyclerView by itself. Without this measure and layout,
        // findViewHolderForAdapterPosition returns null, and 2000 px is tall enough for every row
        // to get a holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item_text)).getText().toString());
        return names;
    }

    private void open(String name) {
        RecyclerView list = list();
        // The position comes from names(), so rows are found by their label, and the click goes to
        // the row's button view.
        list.findViewHolderForAdapterPosition(names().indexOf(name)).itemView.findViewById(R.id.list_item_button).performClick();
        idle();
    }

    private int icon(String name) {
        ImageView thumbnail = (ImageView) list().findViewHolderForAdapterPosition(names().indexOf(name)).itemView.findViewById(R.id.list_item_thumbnail);
        // This is the resource id the thumbnail's drawable was created from, so it tells the type
        // icons apart but not loaded images.
        return shadowOf(thumbnail.getDrawable()).getCreatedFromResId();
    }

    private String title() {
        return ((TextView) picker.findViewById(R.id.activity_file_select_title)).getText().toString();
    }

    private void up() {
        picker.findViewById(R.id.file_select_upper).performClick();
        idle();
    }

    @Test
    public void picksAnImageForTheRunningCover() throws Exception {
        // Storage permissions are granted so the picker can list the files without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        startCover();
        tap(R.id.image_controller);
        tap(R.id.image_path_select);
        // The picker is built from the very intent MainActivity started for a result, as Android
        // would do.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(FileSelectActivity.class, request).setup().get();

        assertEquals("Browse...", title());
        // Folders come first, then files in name order that ignores case: "Zip.zip" sorts after
        // "b.mp3" even though 'Z' comes before 'b' in plain character order.
        assertEquals(List.of("Music", "a.png", "b.mp3", "Zip.zip"), names());
        assertEquals(R.drawable.ic_doc_folder_alpha, icon("Music"));
        assertEquals(R.drawable.ic_doc_audio_alpha, icon("b.mp3"));
        assertEquals(R.drawable.ic_doc_compressed_alpha, icon("Zip.zip"));
        open("Music");
        // The title shows the folder's path relative to the root, and "Browse..." at the root.
        assertEquals("/Music", title());
        assertEquals(List.of("c.png"), names());
        up();
        // The second up, pressed at the root, keeps the listing at the root.
        up();
        assertEquals("Browse...", title());
        assertEquals(4, names().size());

        open("a.png");
        // Picking a PNG finishes the picker with RESULT_OK and the path relative to the root in
        // "fakeImagePath".
        assertTrue(picker.isFinishing());
        ShadowActivity shadowPicker = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadowPicker.getResultCode());
        Intent result = shadowPicker.getResultIntent();
        assertEquals("a.png", result.getStringExtra("fakeImagePath"));
        // The result is handed back to MainActivity as the system would, which fills in its path
        // field and makes the running cover load the image.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("a.png", ((TextView) activity.findViewById(R.id.image_path_controller)).getText().toString());
        awaitImage((ImageView) coverView().findViewById(R.id.main_service_profile_image));
    }

    @Test
    public void aReusedRowDropsTheImageItWasLoading() throws Exception {
        picker = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        File folder = new File(root, "Music");
        // The adapter is used directly: position 0 is an image that loads asynchronously, and
        // position 1 is a folder with a fixed icon.
        FileRecyclerAdapter adapter = new FileRecyclerAdapter(picker, picker, List.of(new File(folder, "c.png"), folder));
        RecyclerView list = list();
        FileRecyclerAdapter.FileViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(reused, 0);
        // The same holder is bound to the image and then to the folder, as recycling would do
        // while the image load is still pending.
        adapter.bindViewHolder(reused, 1);
        FileRecyclerAdapter.FileViewHolder loading = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(loading, 0);
        // Waiting for a second holder's load of the same image gives the first load time to
        // finish, so the check below would see it if it had not been dropped.
        awaitImage(loading.fileThumbnail);
        assertEquals(R.drawable.ic_doc_folder_alpha, shadowOf(reused.fileThumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void otherFilesAreRefusedAndADeniedPermissionCloses() {
        picker = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        open("b.mp3");
        assertEquals(app.getString(R.string.error_image_unvalid), ShadowToast.getTextOfLatestToast());
        // An mp3 gets the invalid-image toast, and the picker stays open.
        assertFalse(picker.isFinishing());

        // Permission was not granted here, so the picker asked for it with request code 32. The
        // test answers with a denial, which shows a toast and finishes the picker.
        assertEquals(32, shadowOf(picker).getLastRequestedPermission().requestCode);
        picker.onRequestPermissionsResult(32, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }
}
