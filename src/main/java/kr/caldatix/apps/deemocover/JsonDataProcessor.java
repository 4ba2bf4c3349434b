/*
 * Keeps the user's presets as a JSON array of objects in data.json under the app's external files
 * folder, and holds the whole array in memory as dataArray. setUp must run first: it creates the
 * file with an empty array if it is missing, reads it, and upgrades older entries to the current
 * keys. putPreset appends an entry and removePreset deletes one after confirmation, and both then
 * replace the file with the whole serialized array. getPresetList and getPresetData read only from
 * memory, so the index of a name in the list is the position the other methods expect.
 */
package kr.caldatix.apps.deemocover;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataProcessor {
    /**
     * Read once, when the object is created.
     */
    private String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private JSONArray dataArray;
    private JSONObject dataObject;
    private File dataFile;
    /**
     * Reused list that getPresetList clears and refills on each call.
     */
    private List<String> presetNames;
    private Context mainContext;

    /**
     * Does no file work; dataArray stays null until setUp runs.
     */
    public JsonDataProcessor (Context context) {
        mainContext = context;
        presetNames = new ArrayList<String>();
    }

    public void setUp() throws JSONException, IOException {
        dataFile = new File(externalPath + "/Android/data/kr.caldatix.apps.deemocover/files/preset/data.json");
        if (!dataFile.exists()) { //No Presets prepared
            // mkdirs also creates any missing parent folders; writing "[]" makes the parse below
            // produce an empty array for a new file.
            new File(externalPath + "/Android/data/kr.caldatix.apps.deemocover/files/preset").mkdirs();
            dataFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
            fileOutputStream.write("[]".getBytes());
            fileOutputStream.close();
        }

        //Read Presets from File
        InputStream is = new FileInputStream(dataFile);
        // Sizes the buffer from available() and loads the file in a single read.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        dataArray = new JSONArray(new String(buffer, "UTF-8"));
        // Upgraded entries are also saved back to the file here.
        fixOldData(dataArray);
    }

    /**
     * Brings each entry up to the current key set in place, adding defaults for missing keys; an
     * empty array writes nothing.
     */
    private void fixOldData(JSONArray targetJSON) throws JSONException, IOException {
        if (targetJSON == null) {
            Log.e("DataProcessor", "fixOldData(): targetJSON is Null object.");
            return;
        }
        for (int i = 0; i < targetJSON.length(); i++) {
            JSONObject currentObject = targetJSON.getJSONObject(i);
            // Older entries store one square size. For example, imageSize 120 becomes imageHeight
            // 120 and imageWidth 120, and imageSize is removed.
            if (currentObject.has("imageSize")) {
                currentObject.put("imageHeight", currentObject.getInt("imageSize"));
                currentObject.put("imageWidth", currentObject.getInt("imageSize"));
                currentObject.remove("imageSize");
            }
            if (!currentObject.has("imageWidthSameAsHeight")) {
                // Copies the value from the older key spelled with a lowercase "s" into the
                // current key name.
                currentObject.put("imageWidthSameAsHeight", currentObject.get("imageWidthsameAsHeight"));
            }
            if (!currentObject.has("themeLayout")) {
                // Entries from before themes get the default theme, 0.
                currentObject.put("themeLayout", 0);
            }
            // These landscape keys match the ones putPreset writes: leftWeight, leftReverse and
            // thdHeight, with defaults of 0, false and 0.
            if (!currentObject.has("leftWeight")) {
                currentObject.put("leftWeight", 0);
                Log.d("JSONDataProcessor", "position = " + i + " - can't find value : leftWeight. adding...");
            }
            if (!currentObject.has("leftReverse")) {
                currentObject.put("leftReverse", false);
                Log.d("JSONDataProcessor", "position = " + i + " - can't find value : leftReverse. adding...");
            }
            if (!currentObject.has("thdHeight")) {
                currentObject.put("thdHeight", 0);
                Log.d("JSONDataProcessor", "position = " + i + " - can't find value : thdHeight. adding...");
            }
            targetJSON.put(i, currentObject);
            // Replaces the file with the whole array so the upgrades are kept for the next setUp.
            FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
            fileOutputStream.write(targetJSON.toString().getBytes());
            fileOutputStream.close();
        }
    }

    /**
     * Needs setUp first. It stores portrait values under reverse, weight and secHeight, and
     * landscape values under leftReverse, leftWeight and thdHeight. Names are not checked for
     * duplicates. The new preset's position equals the array length before the call.
     */
    public void putPreset(
            final String presetName,
            final int themeLayout,
            final int coverHeight,
            final String coverColor,
            final int coverTransparency,
            final boolean portraitReverse,
            final int portraitWidthWeight,
            final int portraitHeight,
            final boolean landscapeReverse,
            final int landscapeWidthWeight,
            final int landscapeHeight,
            final String songTitle,
            final String titleColor,
            final int titleSize,
            final boolean displayImage,
            final int imageHeight,
            final int imageWidth,
            final boolean imageWidthSameAsHeight,
            final String imagePath,
            final int yPosition
    ) throws JSONException, FileNotFoundException, IOException {
        JSONObject putData = new JSONObject();
        putData.put("name", presetName);
        putData.put("themeLayout", themeLayout);
        putData.put("height", coverHeight);
        putData.put("color", coverColor);
        putData.put("alpha", coverTransparency);
        putData.put("reverse", portraitReverse);
        putData.put("weight", portraitWidthWeight);
        putData.put("secHeight", portraitHeight);
        putData.put("leftReverse", landscapeReverse);
        putData.put("leftWeight", landscapeWidthWeight);
        putData.put("thdHeight", landscapeHeight);
        putData.put("text", songTitle);
        putData.put("textColor", titleColor);
        putData.put("textSize", titleSize);
        putData.put("useImage", displayImage);
        putData.put("imageHeight", imageHeight);
        putData.put("imageWidth", imageWidth);
        putData.put("imageWidthSameAsHeight", imageWidthSameAsHeight);
        putData.put("imagePath", imagePath);
        putData.put("yPosition", yPosition);
        dataArray.put(putData);
        FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
        fileOutputStream.write(dataArray.toString().getBytes());
        fileOutputStream.close();
    }

    /**
     * Returns null both before setUp and when there are no presets, never an empty array, so
     * callers must handle null.
     */
    public String[] getPresetList() throws JSONException {
        if (dataArray == null) {
            return null;
        } else if (dataArray.length() == 0) {
            return null;
        }
        Log.d("JSONDataProcessor", "Listing presets...");
        presetNames.clear();
        for (int i = 0; i < dataArray.length(); i++) {
            dataObject = dataArray.getJSONObject(i);
            // The names come out in array order, so each index matches the position used by
            // getPresetData and removePreset.
            presetNames.add((String) dataObject.get("name"));
        }
        String[] resultStringArray = new String[dataArray.length()];
        return presetNames.toArray(resultStringArray);
    }

    /**
     * data is a stored key such as "height" or "secHeight", not a putPreset parameter name. Throws
     * JSONException when the position is out of range or the key is missing.
     */
    public Object getPresetData(final int position, final String data) throws JSONException {
        dataObject = dataArray.getJSONObject(position);
        return dataObject.get(data);
    }

    /**
     * Returns as soon as the dialog is shown; the removal happens later, only if the user presses
     * confirm.
     */
    public void removePreset(final int pos) {
        new AlertDialog.Builder(mainContext)
                .setMessage(R.string.remove_preset_confirm)
                .setNegativeButton("cancel", null)
                .setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // JSONArray.remove is available only from KitKat; older systems rebuild
                        // the array without index pos.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            dataArray.remove(pos);
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
                                fileOutputStream.write(dataArray.toString().getBytes());
                                fileOutputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONArray fixedArray = new JSONArray();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    if (i != pos) {
                                        fixedArray.put(dataArray.get(i));
                                    }
                                }
                                FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
                                fileOutputStream.write(fixedArray.toString().getBytes());
                                fileOutputStream.close();
                                // Replaced only after the write succeeds, so on failure memory and
                                // file stay unchanged.
                                dataArray = fixedArray;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).show();
    }
}
