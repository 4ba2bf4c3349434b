/*
 * Lets the user browse external storage from its root, listing each directory in a RecyclerView
 * with folders first and names in case-insensitive order. explore(path) is the single way to
 * navigate: it lists and sorts the entries, installs a new FileRecyclerAdapter given this
 * activity, then updates currentPath and the title. The up button and the permission callback both
 * go through explore. From Android M, storage permissions are requested at startup, and a denial
 * closes the activity.
 */
package kr.caldatix.apps.deemocover;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSelectActivity extends Activity {
    /**
     * Browsing root: the up button will not go above it, and the title shows paths relative to it.
     */
    public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private Context context;
    private File[] files;
    FileSelectActivity parent;
    /**
     * Updated only after a successful listing, so it always names the root or a directory that was
     * actually listed.
     */
    String currentPath = EXTERNAL_PATH;
    private File file;
    private List<File> fileList;
    private RecyclerView fileListView;
    private TextView title;
    private Button toUpperDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        title = (TextView) findViewById(R.id.activity_file_select_title);
        context = this;
        // Both fields point to this activity so explore can hand it to the adapter; inside the
        // anonymous listener, `this` would mean the listener instead.
        parent = this;
        StyledToast.makeText(context, getResources().getString(R.string.file_description), Toast.LENGTH_SHORT);
        fileListView = (RecyclerView) findViewById(R.id.file_select_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        toUpperDirectory = (Button) findViewById(R.id.file_select_upper);
        toUpperDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the click does nothing, so getParentFile is only taken below the
                // root.
                if( !currentPath.equals(EXTERNAL_PATH) ) {
                    explore(new File(currentPath).getParentFile().getAbsolutePath());
                }
            }
        });
        fileListView.setLayoutManager(layoutManager);
        // Runtime permissions exist only from M on; both requests use code 32, which
        // onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionReadStorageResult = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionReadStorageResult != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 32);
            }
            int permissionWriteStorageResult = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWriteStorageResult != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 32);
            }
        }
        Log.d("FileSelectActivity", "EXTERNAL_PATH: : " + EXTERNAL_PATH);
        // May run before permission is granted; listFiles then returns null, explore leaves the
        // view empty, and the permission callback calls explore again.
        explore(EXTERNAL_PATH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 32) {
            // Only the first result is checked; an empty result array, as from a cancelled
            // request, falls through and explores again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                StyledToast.makeText(FileSelectActivity.this, R.string.error_permission_denied, Toast.LENGTH_LONG);
                this.finish();
            } else {
                explore(EXTERNAL_PATH);
            }
        } else if (requestCode == 33) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                StyledToast.makeText(FileSelectActivity.this, R.string.error_permission_denied, Toast.LENGTH_LONG);
                this.finish();
            } else {
                explore(EXTERNAL_PATH);
            }
        } else {
            explore(EXTERNAL_PATH);
        }
    }

    public void explore(String path) {
        file = new File(path);
        files = file.listFiles();
        // listFiles returns null when the path is not a readable directory; the previous listing,
        // currentPath and title then stay as they were.
        if( files == null ) {
            return;
        }
        // Arrays.asList is backed by the array, so sorting in place is allowed.
        fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file.getName().compareToIgnoreCase(file2.getName());
            }
        });
        // Collections.sort is stable, so this second sort keeps the name order within each group.
        // For example, with folders A and C, [b.txt, C, a.mp3, A] becomes [A, a.mp3, b.txt, C]
        // after the first sort and [A, C, a.mp3, b.txt] after this one.
        Collections.sort(fileList, new SortFolder());
        fileListView.setAdapter(new FileRecyclerAdapter(parent, context, fileList));
        currentPath = path;
        Log.d("FileSelectActivity", "Explore to: " + path);
        Log.d("FileSelectActivity", "currentPath: : " + currentPath);
        if( currentPath.equals(EXTERNAL_PATH) ) {
            title.setText("Browse...");
        } else {
            // For example, with root /storage/emulated/0 and path /storage/emulated/0/Music, the
            // title is "/Music".
            title.setText(currentPath.substring(EXTERNAL_PATH.length(), currentPath.length()));
        }
    }

    /**
     * Returns 0 when both entries are of the same kind, which lets a stable sort keep their
     * existing order.
     */
    public class SortFolder implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            if (o1.isDirectory() == o2.isDirectory())
                return 0;
            if (o1.isDirectory() && !o2.isDirectory())
                return -1;
            else
                return 1;
        }
    }
}
