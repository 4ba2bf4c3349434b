/*
 * Backs the file list of FileSelectActivity: each row shows a name and an icon chosen by matching
 * the file extension, and image files get a Glide thumbnail. A row's button either opens a folder
 * through the parent's explore, or for a .png, .jpg or .jpeg file saves the path to the shared
 * preferences and finishes the parent with the paths as its result. Any other file gets an error
 * toast. The adapter keeps the list reference it is given, so the parent controls its contents.
 */
package kr.caldatix.apps.deemocover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

//TODO change the way of determining filetype to MimeTypeMap
public class FileRecyclerAdapter extends RecyclerView.Adapter<FileRecyclerAdapter.FileViewHolder> {

    private Context context;
    private List<File> fileList;
    private SharedPreferences pref;
    private SharedPreferences.Editor prefE;
    /**
     * Holds the row being bound; onBindViewHolder overwrites it for each position.
     */
    private File file;

    /**
     * Supplies currentPath, explore, and the setResult and finish that end the selection.
     */
    private FileSelectActivity parent;

    public FileRecyclerAdapter(FileSelectActivity parent, Context context, List<File> fileList) {
        this.context = context;
        this.fileList = fileList;
        this.parent = parent;
        // Opens the same preference file that CoverService reads, so the "path" written here is
        // the image setUp loads.
        pref = context.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefE = pref.edit();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_files, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        // The type comes from a case-sensitive extension match, so ".PNG" gets the generic icon.
        // A recycled holder's pending image load is cancelled, and every branch assigns the
        // thumbnail, so it drops the previous row's icon.
        Glide.clear(holder.fileThumbnail);
        file = fileList.get(position);
        String fileName = file.getName();
        holder.fileName.setText(fileName);

        // Order matters: folders first, then names of 4 characters or fewer, which also keeps the
        // 5-character substrings below from running past the start. So "a.c" gets the generic
        // icon, and "x.jpeg" (6 characters) reaches the image check, where ".jpeg" matches.
        if(file.isDirectory())
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_folder_alpha);
        else if(fileName.length() <= 4)
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_generic_am_alpha);
        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".png") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".jpg") ||
                fileName.substring(fileName.length()-5, fileName.length()).equals(".jpeg")) //Image
            Glide.with(context).load(file).into(holder.fileThumbnail);

        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".mp4") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".mkv") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".wmv") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".avi")) //Video
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_video_am_alpha);

        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".xml") ||
                fileName.substring(fileName.length()-5, fileName.length()).equals(".java") ||
                fileName.substring(fileName.length()-2, fileName.length()).equals(".c") ||
                fileName.substring(fileName.length()-5, fileName.length()).equals(".json")) //Code
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_codes_alpha);

        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".zip") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".rar") ||
                fileName.substring(fileName.length()-3, fileName.length()).equals(".7z") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".egg")) //Zip
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_compressed_alpha);

        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".mp3") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".aac") ||
                fileName.substring(fileName.length()-5, fileName.length()).equals(".flac") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".m4a")) //Audio
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_audio_alpha);

        else if(fileName.substring(fileName.length()-4, fileName.length()).equals(".ttf") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".otf") ||
                fileName.substring(fileName.length()-4, fileName.length()).equals(".fnt")) //Font
            holder.fileThumbnail.setImageResource(R.drawable.ic_doc_font_alpha);

        else holder.fileThumbnail.setImageResource(R.drawable.ic_doc_generic_am_alpha);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so the parent must notify the adapter
        // after changing it.
        return fileList.size();
    }

    /**
     * Caches the row's views; the select button's listener is set once here and reads the row's
     * current adapter position on each click.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        ImageView fileThumbnail;
        Button fileSelect;
        View v;

        public FileViewHolder(View v) {
            super(v);
            this.v = v;

            fileName = (TextView)v.findViewById(R.id.list_item_text);
            fileThumbnail = (ImageView)v.findViewById(R.id.list_item_thumbnail);
            fileSelect = (Button)v.findViewById(R.id.list_item_button);

            fileSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is the parent's currentPath plus the name, and getAdapterPosition
                    // picks the row as it stands at click time.
                    String path = parent.currentPath + "/" + fileList.get(getAdapterPosition()).getName();

                    if(fileList.get(getAdapterPosition()).isDirectory())
                        parent.explore(path);
                    else {
                        // Names of 4 characters or fewer cannot hold a ".xxx" name plus a stem, so
                        // "a.jp" is rejected before any substring is taken.
                        if (new File(path).getName().length() <= 4) {
                            StyledToast.makeText(context, R.string.error_image_unvalid, Toast.LENGTH_SHORT);
                            return;
                        }

                        if(path.substring(path.length()-4, path.length()).equals(".png") ||
                                path.substring(path.length()-4, path.length()).equals(".jpg") ||
                                path.substring(path.length()-5, path.length()).equals(".jpeg")) {
                            prefE.putString("path", path).commit();
                            // showingPath drops EXTERNAL_PATH and the slash after it, so a path
                            // ending in Pictures/a.png under that root is stored as
                            // Pictures/a.png.
                            prefE.putString("showingPath", path.substring(FileSelectActivity.EXTERNAL_PATH.length()+1, path.length())).commit();

                            final Intent result = new Intent();
                            // Reads back the showingPath just committed, so both extras match what
                            // was saved.
                            result.putExtra("fakeImagePath", pref.getString("showingPath", ""));
                            result.putExtra("realImagePath", path);
                            result.putExtra("imageHided", false);
                            parent.setResult(Activity.RESULT_OK, result);
                            parent.finish();
                        }
                        else StyledToast.makeText(context, R.string.error_image_unvalid, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
