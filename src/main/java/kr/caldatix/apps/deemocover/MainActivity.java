/*
 * Acts as the settings screen for a screen-overlay cover drawn by CoverService, keeping its
 * sliders, switches, checkboxes and text fields in step with one private SharedPreferences file.
 * Each user change is either sent live to the bound service, when CoverService.isRunning holds and
 * mainService is set, or else committed to preferences so the service can read it later. onCreate
 * loads stored values into the views before it attaches listeners, then builds the
 * ServiceConnection that onStart and the service switch use to bind; the bound service gets a
 * callback through which it can flip the service switch and the image checkbox. Presets are saved,
 * restored and removed through JsonDataProcessor behind storage-permission checks. A numeric entry
 * dialog and an RGB picker dialog share state with the listener methods through fields such as
 * dialogType, strColor and the r, g, b bars.
 */
package kr.caldatix.apps.deemocover;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;

/**
 * The activity is the single listener for clicks, seek bars, checkboxes and dialog buttons, so
 * each callback below dispatches on the view id and the numbered value dialogs are told apart only
 * by the dialogType field.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnClickListener {

    /**
     * Root of external storage with a trailing slash, worked out once when the class loads; image
     * paths typed or picked by the user are relative and are appended to it, so "covers/a.png"
     * becomes the root followed by "/covers/a.png".
     */
    public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    /**
     * Static so the service callback can reach it; initViews sets it and onDestroy clears it,
     * which is why setListener, restoreViewData and onResume check it for null.
     */
    static SwitchCompat serviceControllerCompat;
    /**
     * Display size in pixels, filled once in onCreate before initViews, which needs it for the
     * height and margin-width maxima; it is not measured again on rotation.
     */
    private DisplayMetrics metrics;
    /**
     * Six-digit uppercase hex color shared between the two commit buttons, the picker dialog and
     * the picker bars in onProgressChanged; each commit path sets it to null when it is done.
     */
    private String strColor;
    /**
     * Null until onServiceConnected runs and set back to null wherever this activity unbinds; live
     * updates check it together with CoverService.isRunning before calling into the service.
     */
    private CoverService mainService;
    /**
     * Built at the end of onCreate by setUpServiceConnector; onStart and the service switch
     * handler pass it to bindService and the unbind calls pass the same object, so it must not be
     * replaced while bound.
     */
    private ServiceConnection connector;
    /**
     * Set by onConfigurationChanged; restoreViewData skips resetting the image width maximum when
     * it is true.
     */
    private boolean isConfigurationChanged = false;
    /**
     * Holds the saved presets; the add, restore and remove menu actions all go through it.
     */
    private JsonDataProcessor dataProcessor;
    /**
     * Single preferences file read for every stored setting and written through prefE.
     */
    private SharedPreferences pref;
    /**
     * One editor reused for all writes; each put is committed right away, except in the two
     * service switches, where one commit at the end of the case covers both branches.
     */
    private SharedPreferences.Editor prefE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call in initViews and below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the overlay permission the system settings page for this package is opened,
            // but onCreate goes on without waiting; the service switch checks the permission again
            // before it starts the service.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())
                );
                // Opens the settings page on top of this screen; the user comes back to it
                // afterwards.
                startActivity(intent);
            }
        }
        // Keeps the soft keyboard closed when the screen opens, even though several edit fields
        // are on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Data processor setup
        dataProcessor = new JsonDataProcessor(this);
        // A failed setUp is only printed; dataProcessor stays assigned and the preset actions
        // still call it later.
        try {
            dataProcessor.setUp();
        } catch (Exception ignored) {
            // The error goes only to the log, the user sees nothing.
            ignored.printStackTrace();
        }
        // All settings share this one preferences file, private to the app.
        pref = getSharedPreferences(Utils.PREFERENCE_NAME, MODE_PRIVATE);
        // The editor is made once here and reused by every handler in this class.
        prefE = pref.edit();
        // -1 marks an absent key: imageHeight then takes the imageSize value, or 200 if that is
        // absent too, so a stored imageSize of 180 gives imageHeight 180.
        if (pref.getInt("imageHeight", -1) == -1)
            prefE.putInt("imageHeight", pref.getInt("imageSize", 200)).commit();
        // Runs after the imageHeight step, so imageHeight is always present here and an absent
        // imageWidth copies it; with imageSize 180, imageWidth also becomes 180 and the 160
        // fallback is never reached on this path.
        if (pref.getInt("imageWidth", -1) == -1)
            prefE.putInt("imageWidth", pref.getInt("imageHeight", 160)).commit();
        // Set up screen metrics data...
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Filled from the default display so the seek bar maxima follow the physical screen size.
        metrics = new DisplayMetrics();
        // getRealMetrics on API 17 and later counts the full display including system bars; older
        // versions fall back to getMetrics, which leaves out screen decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        else
            windowManager.getDefaultDisplay().getMetrics(metrics);
        // initViews must come first because the two calls after it use the view fields it assigns.
        initViews();
        // Values are restored before setListener so that the setChecked and setProgress calls here
        // fire no listener and so neither push to the service nor write back to preferences.
        restoreViewData();
        // From here on, any programmatic setProgress or setChecked also runs the matching handler
        // in this class.
        setListener();
        // Help & warning dialogs
        if (!pref.getBoolean("isPermissionWarningShown", false)) {
            // Committed before the dialog is shown, so the flag is stored even if the screen is
            // left while the dialog is open.
            prefE.putBoolean("isPermissionWarningShown", true).commit();
            // Has no buttons; the user closes it with back or a tap outside.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.permission_warning)
                    .show();
        }
        // The changelog flag works like the permission warning flag: it is stored first and the
        // message is shown once.
        if (!pref.getBoolean("isChangeLogShown234", false)) {
            // Set as soon as the changelog is shown, not when it is read.
            prefE.putBoolean("isChangeLogShown234", true).commit();
            // Like the warning above, this dialog has no buttons and is closed with back or a tap
            // outside.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_changelog_v234)
                    .show();
        }
        // Two help dialogs are shown in a row; the one shown last sits on top, so the user sees
        // dialog_title first and dialog_title_2 under it.
        if (!pref.getBoolean("isHelpShown", false)) {
            // The first help dialog built, which ends up under the second.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_2)
                    .setMessage(R.string.dialog_content_2)
                    .setPositiveButton("OK", null)
                    .show();
            // Shown after the one above, so it is the help dialog the user reads first.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.dialog_content)
                    .setPositiveButton("OK", null)
                    .show();
            // Stored after both dialogs are shown, so the help appears only on the first launch.
            prefE.putBoolean("isHelpShown", true).commit();
        }
        // View actions
        findViewById(R.id.button_opensource).setOnClickListener(new View.OnClickListener() {
            // Runs on a click of the open-source button.
            @Override
            public void onClick(View v) {
                // Explicit intent naming the activity class, so no other app can answer it.
                Intent openSourceActivityIntent = new Intent(MainActivity.this, OpenSourceActivity.class);
                // Starts the screen on top of this one; nothing is returned.
                startActivity(openSourceActivityIntent);
            }
        });
        // Shows the about text in a plain dialog with no buttons.
        findViewById(R.id.button_cover_info).setOnClickListener(new View.OnClickListener() {
            // Runs on a click of the cover-info button.
            @Override
            public void onClick(View v) {
                // Builds the about dialog on this activity.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.des_about)
                        .show();
            }
        });
        // Link
        ((TextView) findViewById(R.id.text_cover_info)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.text_review)).setMovementMethod(LinkMovementMethod.getInstance());
        // Set up a service connector
        setUpServiceConnector();
    }

    /**
     * Builds the connection object only; binding happens later in onStart or in the service switch
     * handler.
     */
    private void setUpServiceConnector() {
        // The connector only stores the service and registers a callback, so the activity keeps
        // working unbound and falls back to preferences.
        connector = new ServiceConnection() {

            // Runs once the bind completes.
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast only works for a binder from the same process, the one CoverService
                // hands back from its own binder class.
                CoverService.CoverServiceBinder coverBinder = (CoverService.CoverServiceBinder) iBinder;
                // From here on, the live-update branches use this reference.
                mainService = coverBinder.getCoverService();
                // The service drives the UI through this callback; since listeners are attached by
                // then, setSwitchChecked(false) on a checked switch runs onCheckedChanged with
                // isChecked false and so takes the stop branch, and setCheckBoxChecked likewise
                // goes through the image_controller case.
                serviceCallback = new CoverService.ICallback() {

                    // Called by the service with the wanted state of the service switch.
                    @Override
                    public void setSwitchChecked(boolean checked) {
                        // Touches the static field directly, with no null check here.
                        serviceControllerCompat.setChecked(checked);
                    }

                    // Called by the service with the wanted state of the use-image checkbox.
                    @Override
                    public void setCheckBoxChecked(boolean checked) {
                        // Fires onCheckedChanged, which calls hideImage on the service or stores
                        // useImage.
                        useImageController.setChecked(checked);
                    }

                };
                // The callback is stored in serviceCallback before it is registered, so this
                // activity keeps a reference to it too.
                mainService.registerCallback(serviceCallback);
            }

            // Leaves mainService as it is; it is cleared only where this activity unbinds.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }

        };
    }

    /**
     * Every view field is looked up here; the fields are declared as the plain widget types, so
     * the AppCompat casts only narrow what findViewById returns.
     */
    private void initViews() {
        // Initializing
        serviceControllerCompat = (SwitchCompat) findViewById(R.id.service_controller);
        statusBarController = (SwitchCompat) findViewById(R.id.statusbar_controller_controller);
        heightController = (AppCompatSeekBar) findViewById(R.id.height_controller);
        heightValue = (AppCompatTextView) findViewById(R.id.height_value);
        colorController = (AppCompatEditText) findViewById(R.id.color_controller);
        colorCommit = (AppCompatButton) findViewById(R.id.color_commit);
        createColorPicker = (AppCompatButton) findViewById(R.id.create_color_picker);
        alphaController = (AppCompatSeekBar) findViewById(R.id.alpha_controller);
        alphaValue = (AppCompatTextView) findViewById(R.id.alpha_value);
        textController = (AppCompatEditText) findViewById(R.id.text_controller);
        textCommit = (AppCompatButton) findViewById(R.id.text_commit);
        textSizeController = (AppCompatSeekBar) findViewById(R.id.text_size_controller);
        textSizeValue = (AppCompatTextView) findViewById(R.id.text_size_value);
        textColorController = (AppCompatEditText) findViewById(R.id.text_color_controller);
        createColorPicker2 = (AppCompatButton) findViewById(R.id.create_color_picker_2);
        textColorCommit = (AppCompatButton) findViewById(R.id.text_color_commit);
        rightMarginWidthController = (AppCompatSeekBar) findViewById(R.id.right_weight_controller);
        rightMarginWidthValue = (AppCompatTextView) findViewById(R.id.right_weight_value);
        rightMarginHeightController = (AppCompatSeekBar) findViewById(R.id.right_margin_height_controller);
        rightMarginHeightValue = (AppCompatTextView) findViewById(R.id.right_margin_height_value);
        rightMarginLayoutReverseController = (AppCompatCheckBox) findViewById(R.id.right_margin_reverse_controller);
        leftMarginWidthController = (AppCompatSeekBar) findViewById(R.id.left_weight_controller);
        leftMarginWidthValue = (AppCompatTextView) findViewById(R.id.left_weight_value);
        leftMarginHeightController = (AppCompatSeekBar) findViewById(R.id.left_margin_height_controller);
        leftMarginHeightValue = (AppCompatTextView) findViewById(R.id.left_margin_height_value);
        leftMarginLayoutReverseController = (AppCompatCheckBox) findViewById(R.id.left_margin_reverse_controller);
        storagePathText = (AppCompatTextView) findViewById(R.id.image_path_external);
        useImageController = (AppCompatCheckBox) findViewById(R.id.image_controller);
        imageWidthSameasHeightCtrl = (AppCompatCheckBox) findViewById(R.id.image_size_sameas_height);
        imageHeightController = (AppCompatSeekBar) findViewById(R.id.image_height_controller);
        imageHeightValue = (AppCompatTextView) findViewById(R.id.image_height_value);
        imageWidthController = (AppCompatSeekBar) findViewById(R.id.image_width_controller);
        imageWidthValue = (AppCompatTextView) findViewById(R.id.image_width_value);
        imagePathController = (AppCompatEditText) findViewById(R.id.image_path_controller);
        imagePathCommit = (AppCompatButton) findViewById(R.id.image_path_commit);
        imagePathSelect = (AppCompatButton) findViewById(R.id.image_path_select);
        menuFab = (FloatingActionButton) findViewById(R.id.fab_add_preset);
        uiImage1 = (ImageView) findViewById(R.id.image_ui_default);
        uiImage2 = (ImageView) findViewById(R.id.image_ui_theme2);
        uiImage3 = (ImageView) findViewById(R.id.image_ui_theme3);
        useStatusBarExpand = (AppCompatCheckBox) findViewById(R.id.use_statusbar_expand);
        useDoubleClickAction = (AppCompatCheckBox) findViewById(R.id.use_double_tap_action);
        useTripleClickAction = (AppCompatCheckBox) findViewById(R.id.use_triple_tap_action);
        useOrientationLock = (AppCompatCheckBox) findViewById(R.id.use_orientation_lock);
        launchDeemo = (ImageView) findViewById(R.id.launch_deemo);
        // Set max
        heightController.setMax(metrics.heightPixels / 2);
        // The right margin width leaves room for the stored left margin: on a 1080-pixel-wide
        // screen with leftWeight 300 the maximum is 780; onProgressChanged keeps both maxima in
        // step afterwards.
        rightMarginWidthController.setMax(metrics.widthPixels - pref.getInt("leftWeight", 0));
        // Mirror of the line above, using the stored right margin ("weight") to cap the left
        // margin width.
        leftMarginWidthController.setMax(metrics.widthPixels - pref.getInt("weight", 0));
    }

    /**
     * Registers this activity for every control; the value labels are clickable too, and each
     * opens the numeric entry dialog for its slider.
     */
    private void setListener() {
        // Setting event
        if (serviceControllerCompat != null)
            serviceControllerCompat.setOnCheckedChangeListener(this);
        // From here on, changes of the status-bar switch start or stop its service.
        statusBarController.setOnCheckedChangeListener(this);
        // Height changes also reset the maxima of the margin-height and image-height bars.
        heightController.setOnSeekBarChangeListener(this);
        textSizeController.setOnSeekBarChangeListener(this);
        rightMarginWidthController.setOnSeekBarChangeListener(this);
        rightMarginHeightController.setOnSeekBarChangeListener(this);
        leftMarginWidthController.setOnSeekBarChangeListener(this);
        leftMarginHeightController.setOnSeekBarChangeListener(this);
        alphaController.setOnSeekBarChangeListener(this);
        imageHeightController.setOnSeekBarChangeListener(this);
        imageWidthController.setOnSeekBarChangeListener(this);
        rightMarginLayoutReverseController.setOnCheckedChangeListener(this);
        leftMarginLayoutReverseController.setOnCheckedChangeListener(this);
        useImageController.setOnCheckedChangeListener(this);
        imageWidthSameasHeightCtrl.setOnCheckedChangeListener(this);
        // Every button and image below goes to onClick(View), which dispatches on the view id.
        colorCommit.setOnClickListener(this);
        createColorPicker.setOnClickListener(this);
        textCommit.setOnClickListener(this);
        createColorPicker2.setOnClickListener(this);
        textColorCommit.setOnClickListener(this);
        imagePathCommit.setOnClickListener(this);
        imagePathSelect.setOnClickListener(this);
        launchDeemo.setOnClickListener(this);
        menuFab.setOnClickListener(this);
        // The value labels open the numeric entry dialog for their slider.
        heightValue.setOnClickListener(this);
        alphaValue.setOnClickListener(this);
        rightMarginWidthValue.setOnClickListener(this);
        rightMarginHeightValue.setOnClickListener(this);
        leftMarginWidthValue.setOnClickListener(this);
        leftMarginHeightValue.setOnClickListener(this);
        textSizeValue.setOnClickListener(this);
        imageHeightValue.setOnClickListener(this);
        imageWidthValue.setOnClickListener(this);
        // The three theme images act as a single-choice selector handled in onClick.
        uiImage1.setOnClickListener(this);
        uiImage2.setOnClickListener(this);
        uiImage3.setOnClickListener(this);
        // These checkboxes store their flags in onCheckedChanged.
        useStatusBarExpand.setOnCheckedChangeListener(this);
        useDoubleClickAction.setOnCheckedChangeListener(this);
        useTripleClickAction.setOnCheckedChangeListener(this);
        useOrientationLock.setOnCheckedChangeListener(this);

    }

    /**
     * Copies stored settings, or defaults when a key is absent, into the views; it runs before
     * listeners are attached, so nothing here is sent to the service.
     */
    private void restoreViewData() {
        // Restore data
        // Toggle data
        if (serviceControllerCompat != null)
            serviceControllerCompat.setChecked(CoverService.isRunning);
        // The switch reflects the last stored state, not whether that service is running now.
        statusBarController.setChecked(pref.getBoolean("statusChecked", false));
        rightMarginLayoutReverseController.setChecked(pref.getBoolean("marginGravityReversed", false));
        leftMarginLayoutReverseController.setChecked(pref.getBoolean("leftMarginGravityReversed", false));
        useImageController.setChecked(pref.getBoolean("useImage", false));
        // Defaults to true, so a fresh install keeps the image width tied to its height.
        imageWidthSameasHeightCtrl.setChecked(pref.getBoolean("imageWidthSameAsHeight", true));
        useStatusBarExpand.setChecked(pref.getBoolean("useStatusBarExpand", false));
        useDoubleClickAction.setChecked(pref.getBoolean("useDoubleTapAction", true));
        useTripleClickAction.setChecked(pref.getBoolean("useTripleTapAction", true));
        useOrientationLock.setChecked(pref.getBoolean("orientation_locked", false));
        // Level data
        heightController.setProgress(pref.getInt("height", 200));
        // Alpha defaults to fully opaque.
        alphaController.setProgress(pref.getInt("alpha", 255));
        // The stored left width already limited this bar's maximum in initViews, so a stored value
        // above it is clamped by setProgress.
        rightMarginWidthController.setProgress(pref.getInt("weight", 0));
        // The right margin height can never exceed the cover height; with height 200 and no stored
        // comboHeight, both max and progress become 200.
        rightMarginHeightController.setMax(heightController.getProgress());
        // A stored value above the new maximum is clamped by setProgress.
        rightMarginHeightController.setProgress(pref.getInt("comboHeight", heightController.getProgress()));
        // Was capped in initViews by the stored right margin width.
        leftMarginWidthController.setProgress(pref.getInt("leftWeight", 0));
        // Same rule as the right margin: its height is capped by the cover height.
        leftMarginHeightController.setMax(heightController.getProgress());
        // Defaults to the full cover height when nothing is stored.
        leftMarginHeightController.setProgress(pref.getInt("leftMarginHeight", heightController.getProgress()));
        // Default text size is 10.
        textSizeController.setProgress(pref.getInt("textSize", 10));
        // Value display
        heightValue.setText(String.format(Locale.getDefault(), "%d", heightController.getProgress()));
        // Default cover color is black, six hex digits with no '#'.
        colorController.setText(pref.getString("color", "000000"));
        rightMarginWidthValue.setText(String.format(Locale.getDefault(), "%d", rightMarginWidthController.getProgress()));
        rightMarginHeightValue.setText(String.format(Locale.getDefault(), "%d", rightMarginHeightController.getProgress()));
        leftMarginWidthValue.setText(String.format(Locale.getDefault(), "%d", leftMarginWidthController.getProgress()));
        leftMarginHeightValue.setText(String.format(Locale.getDefault(), "%d", leftMarginHeightController.getProgress()));
        // An empty default means the cover shows no text.
        textController.setText(pref.getString("text", ""));
        // Default text color is white.
        textColorController.setText(pref.getString("textColor", "FFFFFF"));
        // Shows the stored value rather than the bar's progress.
        textSizeValue.setText(String.format(Locale.getDefault(), "%d", pref.getInt("textSize", 10)));
        // Label for the restored alpha.
        alphaValue.setText(String.format(Locale.getDefault(), "%d", alphaController.getProgress()));
        // Shows the storage root that image paths are relative to.
        storagePathText.setText(EXTERNAL_PATH);
        // The image height maximum is the cover height, like the margin heights.
        imageHeightController.setMax(heightController.getProgress());
        imageHeightController.setProgress(pref.getInt("imageHeight", 160));
        // Label shows the value after any clamping.
        imageHeightValue.setText(String.format(Locale.getDefault(), "%d", imageHeightController.getProgress()));
        // Set image width controller max value (screen height pixels)
        if (!isConfigurationChanged) {
            // The width bar's limit is the screen's pixel height, not its width.
            imageWidthController.setMax(metrics.heightPixels);
        }
        // Default image width is 160.
        imageWidthController.setProgress(pref.getInt("imageWidth", 160));
        // This label shows the stored value, not the progress after clamping.
        imageWidthValue.setText(String.format(Locale.getDefault(), "%d", pref.getInt("imageWidth", 160)));
        // Check image width value is sameas height that is default value
        if (imageWidthSameasHeightCtrl.isChecked()) {
            // While the width is tied to the height, the width bar and its label cannot be used.
            imageWidthController.setEnabled(false);
            // Disabled too, so it cannot open the entry dialog.
            imageWidthValue.setEnabled(false);
        }
        // Restores the relative path shown to the user; the full path is kept under a separate
        // key.
        imagePathController.setText(pref.getString("showingPath", ""));
        // Highlights the stored theme last, after all other views are filled.
        refreshSelection();
    }

    /**
     * Draws exactly one of the three theme images as selected, based on the stored themeLayout 0,
     * 1 or 2; any other stored value leaves the images unchanged and reports the value through
     * StyledToast.
     */
    public void refreshSelection() {
        // Update theme selection data
        switch (pref.getInt("themeLayout", 0)) {
            // Default layout is highlighted.
            case 0:
                uiImage1.setImageResource(R.drawable.ui_default);
                uiImage2.setImageResource(R.drawable.ui_theme2_deselected);
                uiImage3.setImageResource(R.drawable.ui_theme3_deselected);
                break;
            // Second theme is highlighted.
            case 1:
                uiImage1.setImageResource(R.drawable.ui_default_deselected);
                uiImage2.setImageResource(R.drawable.ui_theme2);
                uiImage3.setImageResource(R.drawable.ui_theme3_deselected);
                break;
            // Third theme is highlighted.
            case 2:
                uiImage1.setImageResource(R.drawable.ui_default_deselected);
                uiImage2.setImageResource(R.drawable.ui_theme2_deselected);
                uiImage3.setImageResource(R.drawable.ui_theme3);
                break;
            // Reached only for a stored value outside 0 to 2.
            default:
                StyledToast.makeText(MainActivity.this, "Unknown layout data : " + pref.getInt("themeLayout", 4), Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks six hex digits with no '#' by handing "#" plus the text to Color.parseColor; "FF8800"
     * passes, while "GG0000" throws NumberFormatException and shows the invalid-color toast; every
     * caller checks the length is 6 first.
     */
    public static boolean isValidColor(String color, Context context) {
        // Only the exception matters here; the parsed value is discarded.
        try {
            // parseColor also accepts 8 digits, which is why callers limit the length to 6.
            Color.parseColor("#" + color);
            // Reached only when parseColor did not throw.
            return true;
        } catch (NumberFormatException nfe) {
            // Invalid hex digits land here.
            StyledToast.makeText(context, R.string.error_color_unvalid, Toast.LENGTH_SHORT);
            return false;
        } catch (Exception e) {
            // Any other parse failure shows the generic error text followed by the exception
            // message.
            StyledToast.makeText(context, context.getResources().getString(R.string.error_unknown) + e.getMessage(), Toast.LENGTH_LONG);
            // Callers then skip both the service call and the write.
            return false;
        }
    }

    /**
     * Kept in fields so the cancel listener and the shared dialog button handler can reach them
     * after this method returns.
     */
    private AlertDialog.Builder valueEditDialog;
    /**
     * Read by onClick(DialogInterface, int) when the user confirms a value.
     */
    private AppCompatEditText dialogEdit;

    /**
     * 自定义值Dialog被创建时使用的Flag(int值)
     * 0(heightController)，1(alphaController)，2(rightMarginWidthController)，3(rightMarginHeightController)，
     * 4(textSizeController)，5(imageHeightController)，6(imageWidthController)，
     * 7(leftMarginWidthController)，8(leftMarginHeightController)
     */
    private int dialogType = 0;
    /**
     * The picker views below exist only while a color picker dialog is open;
     * createColorPickerDialog assigns them and onProgressChanged reads them.
     */
    private View prev;
    /**
     * Red bar of the open picker dialog.
     */
    private AppCompatSeekBar r;
    /**
     * Green bar of the open picker dialog.
     */
    private AppCompatSeekBar g;
    /**
     * Blue bar of the open picker dialog.
     */
    private AppCompatSeekBar b;
    /**
     * Label for the red value in the picker dialog.
     */
    private TextView rValue;
    private TextView gValue;
    private TextView bValue;
    /**
     * The main-screen view fields from here down are all assigned in initViews and are null before
     * it runs.
     */
    private SwitchCompat statusBarController;
    private SeekBar heightController;
    private TextView heightValue;
    private EditText colorController;
    private Button colorCommit;
    private Button createColorPicker;
    private SeekBar alphaController;
    private TextView alphaValue;
    private EditText textController;
    private Button textCommit;
    private SeekBar textSizeController;
    private TextView textSizeValue;
    private EditText textColorController;
    private Button createColorPicker2;
    private Button textColorCommit;
    private SeekBar rightMarginWidthController;
    private TextView rightMarginWidthValue;
    private SeekBar rightMarginHeightController;
    private TextView rightMarginHeightValue;
    private CheckBox rightMarginLayoutReverseController;
    private SeekBar leftMarginWidthController;
    private TextView leftMarginWidthValue;
    private SeekBar leftMarginHeightController;
    private TextView leftMarginHeightValue;
    private CheckBox leftMarginLayoutReverseController;
    private TextView storagePathText;
    private CheckBox useImageController;
    private CheckBox imageWidthSameasHeightCtrl;
    private SeekBar imageHeightController;
    private TextView imageHeightValue;
    private SeekBar imageWidthController;
    private TextView imageWidthValue;
    private EditText imagePathController;
    private Button imagePathCommit;
    private Button imagePathSelect;
    private FloatingActionButton menuFab;
    private ImageView uiImage1;
    private ImageView uiImage2;
    private ImageView uiImage3;
    private CheckBox useStatusBarExpand;
    private CheckBox useDoubleClickAction;
    private CheckBox useTripleClickAction;
    private CheckBox useOrientationLock;
    private ImageView launchDeemo;
    /**
     * Held as a field so the same callback object is the one registered with the service.
     */
    private CoverService.ICallback serviceCallback;

    /**
     * 提示用户输入自定义值的弹出对话框
     *
     * @param dialogType 对话框类型
     *                   0(heightController)，1(alphaController)，2(rightMarginWidthController)，
     *                   3(rightMarginHeightController)，4(textSizeController)，5(imageHeightController)，
     *                   6(imageWidthController)，7(leftMarginWidthController)，8(leftMarginHeightController)
     */
    private void createCustomValueDialog(int dialogType) {
        // Create alertDialog
        valueEditDialog = new AlertDialog.Builder(MainActivity.this);
        // Create layout from layout file
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the dialog supplies its own frame.
        View view = inflater.inflate(R.layout.dialog_edit_value, null);
        // Find views
        TextView title = (TextView) view.findViewById(R.id.dialog_edit_value_title);
        // Kept in the field read by the shared confirm handler.
        dialogEdit = (AppCompatEditText) view.findViewById(R.id.dialog_edit_value_edit);
        // Set dialog type
        this.dialogType = dialogType;
        // Set edit max
        int[] maxes = new int[]{
                heightController.getMax(),
                alphaController.getMax(),
                rightMarginWidthController.getMax(),
                rightMarginHeightController.getMax(),
                textSizeController.getMax(),
                imageHeightController.getMax(),
                imageWidthController.getMax(),
                leftMarginWidthController.getMax(),
                leftMarginHeightController.getMax()
        };
        // The title shows the valid range of the chosen slider; for type 0 on a 1920-pixel-tall
        // screen it reads "(0~960)"; the array order must match the dialogType numbering and the
        // array in onClick(DialogInterface, int).
        title.setText(getResources().getString(R.string.dialog_edit_value_title)
                + "(0~" + maxes[this.dialogType] + ")");
        // Add view and listener
        valueEditDialog.setView(view);
        // Confirm goes to this activity's onClick(DialogInterface, int), which reads dialogType
        // and dialogEdit set above.
        valueEditDialog.setPositiveButton("confirm", this);
        // Cancel does nothing beyond closing.
        valueEditDialog.setNegativeButton("cancel", null);
        // Runs on back or an outside tap, not on the two buttons.
        valueEditDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Detaches the inflated view from the stored builder.
                valueEditDialog.setView(null);
            }
        });
        // Display dialog
        valueEditDialog.create().show();
    }

    /**
     * 创建用来取色的Dialog
     *
     * @param type 对话框类型，0为直接调用的颜色选择，1为文字颜色选择
     *             用来决定确认后初始化哪个 EditText 文字
     */
    private void createColorPickerDialog(final int type) {
        // type 0 edits the cover color and type 1 the text color. The result is carried in
        // strColor, which starts as the stored color and onProgressChanged fills from the bars.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh for each picker, so each dialog has its own bars.
        View view = inflater.inflate(R.layout.dialog_color_select, null);
        // Color swatch that previews the current mix.
        prev = view.findViewById(R.id.dialog_color_select_prev);
        r = (AppCompatSeekBar) view.findViewById(R.id.dialog_color_select_r);
        g = (AppCompatSeekBar) view.findViewById(R.id.dialog_color_select_g);
        b = (AppCompatSeekBar) view.findViewById(R.id.dialog_color_select_b);
        rValue = (TextView) view.findViewById(R.id.dialog_color_select_value_r);
        gValue = (TextView) view.findViewById(R.id.dialog_color_select_value_g);
        bValue = (TextView) view.findViewById(R.id.dialog_color_select_value_b);
        // The bars report to onProgressChanged, whose picker cases recompute the preview and
        // strColor.
        r.setOnSeekBarChangeListener(this);
        g.setOnSeekBarChangeListener(this);
        b.setOnSeekBarChangeListener(this);
        // Recover the color data
        int color;
        // The stored hex is parsed as a long and narrowed to int, so "FF8800" becomes 0xFF8800 and
        // splits into r 255, g 136, b 0.
        if (type == 0)
            color = (int) Long.parseLong(pref.getString("color", "000000"), 16);
        else
            color = (int) Long.parseLong(pref.getString("textColor", "FFFFFF"), 16);
        // Red sits in bits 16 to 23.
        int colorR = ((color >> 16) & 0xff);
        // Green sits in bits 8 to 15.
        int colorG = ((color >> 8) & 0xff);
        // Blue sits in the lowest byte.
        int colorB = (color & 0xff);
        // Display
        r.setProgress(colorR);
        // Each bar ranges over 0 to 255.
        g.setProgress(colorG);
        b.setProgress(colorB);
        // Labels are set directly because a 0 value fires no listener.
        rValue.setText(String.format(Locale.getDefault(), "%d", colorR));
        gValue.setText(String.format(Locale.getDefault(), "%d", colorG));
        bValue.setText(String.format(Locale.getDefault(), "%d", colorB));
        // Sets the preview and strColor directly because bars left at 0 do not fire a change.
        prev.setBackgroundColor(Color.rgb(r.getProgress(), g.getProgress(), b.getProgress()));
        // Keeps only the low 24 bits and prints them as six uppercase hex digits, so a stored
        // "ff8800" comes back as "FF8800".
        strColor = String.format("%06X", (0xFFFFFF & color));
        // Create and show dialog
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                    // The chosen color comes from strColor, not from the bars.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the result into the matching text field first, then validates and
                        // applies it like the commit buttons do.
                        if (type == 0) {
                            // The field now holds what the bars picked.
                            colorController.setText(strColor);
                            // Applies only six-digit colors that parse.
                            if (colorController.getText().toString().length() == 6 && MainActivity.isValidColor(strColor, MainActivity.this)) {
                                // Live update when the service is running and bound, otherwise the
                                // value is stored for later.
                                if (CoverService.isRunning && mainService != null)
                                    mainService.setColor(colorController.getText().toString(), alphaController.getProgress(), true);
                                else
                                    prefE.putString("color", colorController.getText().toString()).commit();
                            }
                            // The buffer is cleared for the next use.
                            strColor = null;
                        } else if (type == 1) {
                            // Text-color branch, same steps as the cover-color branch.
                            textColorController.setText(strColor);
                            // Same six-digit and parse check as above.
                            if (textColorController.getText().toString().length() == 6 && MainActivity.isValidColor(strColor, MainActivity.this)) {
                                // Sends the text color live or stores it.
                                if (CoverService.isRunning && mainService != null)
                                    mainService.setTextColor(textColorController.getText().toString(), true);
                                else
                                    prefE.putString("textColor", textColorController.getText().toString()).commit();
                            }
                            // Cleared here as well.
                            strColor = null;
                        }
                    }
                })
                .setNegativeButton("cancel", null)
                .create().show();
    }

    /**
     * 增加一个预设
     */
    private void addPreset() {
        // A preset includes the service's current vertical position, so adding one needs the
        // service running and bound.
        if (!CoverService.isRunning) {
            // Shown when the service is not running.
            StyledToast.makeText(this, R.string.error_create_preset_illegalstate, Toast.LENGTH_SHORT);
            // No dialog is built.
            return;
        }
        // Running but not bound also blocks, since mainService would be unusable.
        if (!CoverService.isBound) {
            // Shown when the service is not bound.
            StyledToast.makeText(this, R.string.error_service_unbinded, Toast.LENGTH_SHORT);
            // No dialog is built.
            return;
        }
        // Builds the name dialog.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the dialog supplies its frame.
        View view = inflater.inflate(R.layout.dialog_add_preset, null);
        // Final so the watcher and confirm handler can read it.
        final EditText presetName = (EditText) view.findViewById(R.id.dialog_add_preset_name);
        // The dialog is created before show so the watcher can reach its button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Puts the name field into the dialog.
        builder.setView(view);
        // On confirm the preset is built from the current widgets, except the two colors, which
        // come from preferences rather than the text fields.
        builder.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
            // Runs only when the name is not empty, since the button is disabled otherwise.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any failure while saving is printed and the dialog still closes.
                try {
                    // Argument order must match JsonDataProcessor.putPreset.
                    dataProcessor.putPreset(
                            presetName.getText().toString(),    // 预设名称
                            pref.getInt("themeLayout", 0),   // 主题ID
                            heightController.getProgress(),   // 高度
                            pref.getString("color", "000000"),  // 颜色
                            alphaController.getProgress(),    // A
                            rightMarginLayoutReverseController.isChecked(),  // 右颠倒
                            rightMarginWidthController.getProgress(),   // 右权值
                            rightMarginHeightController.getProgress(),  // 右第二高度
                            leftMarginLayoutReverseController.isChecked(),   // 左颠倒
                            leftMarginWidthController.getProgress(), // 左权值
                            leftMarginHeightController.getProgress(),    // 左第二高度
                            textController.getText().toString(),    // 文字
                            pref.getString("textColor", "FFFFFF"),  // 文字颜色
                            textSizeController.getProgress(),   // 文字大小
                            useImageController.isChecked(), // 是否使用图片
                            imageHeightController.getProgress(),    // 图片高度
                            imageWidthController.getProgress(), // 图片宽度
                            imageWidthSameasHeightCtrl.isChecked(), // 图片宽度和高度相同
                            imagePathController.getText().toString(),   // 图片路径+文件名（External）
                            mainService.getYPosition()
                    );
                } catch (Exception e) {
                    // The user gets no message on failure.
                    e.printStackTrace();
                }
            }
        });
        // Cancel just closes.
        builder.setNegativeButton("cancel", null);
        // Created here so the watcher below can reach its button.
        final AlertDialog dialog = builder.create();
        // Enables confirm only while the name is not empty.
        presetName.addTextChangedListener(new TextWatcher() {
            // Unused.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit of the name.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name disables confirm.
                if (s.length() == 0) {
                    // Disabled while the name is empty.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    // Enabled once any text is present.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            // Unused.
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The dialog buttons only exist once the dialog is shown, so the disable step comes after
        // show.
        dialog.show();
        // The name starts empty, so confirm starts disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * 读取并提取预设中数据，更新视图及相关数据
     *
     * @param position 选中的预设
     */
    private void restoreFromPreset(int position) throws JSONException {
        // The theme is applied only when it differs from the stored one, through the service if
        // bound, otherwise written to preferences; this check does not test isRunning.
        if (pref.getInt("themeLayout", 0) != ((Integer) dataProcessor.getPresetData(position, "themeLayout")))
            if (mainService != null)
                mainService.setThemeLayout((Integer) dataProcessor.getPresetData(position, "themeLayout"), true);
            else
                prefE.putInt("themeLayout", ((Integer) dataProcessor.getPresetData(position, "themeLayout"))).commit();
        // Update info
        heightController.setProgress((Integer) dataProcessor.getPresetData(position, "height"));
        // The bars and checkboxes set here fire this activity's listeners, which push each value
        // to the service or to preferences; height comes before the margin and image heights
        // because its handler resets their maxima, which would otherwise clamp a larger preset
        // value.
        colorController.setText((String) dataProcessor.getPresetData(position, "color"));
        // Fires the alpha case, which sends the stored color, not this field's new color.
        alphaController.setProgress((Integer) dataProcessor.getPresetData(position, "alpha"));
        // Fires the right margin reverse handler.
        rightMarginLayoutReverseController.setChecked((Boolean) dataProcessor.getPresetData(position, "reverse"));
        // Fires the right-weight case, which also resets the left width maximum.
        rightMarginWidthController.setProgress((Integer) dataProcessor.getPresetData(position, "weight"));
        // Right margin height is clamped to the height already set.
        rightMarginHeightController.setProgress((Integer) dataProcessor.getPresetData(position, "secHeight"));
        // Fires the left margin reverse handler.
        leftMarginLayoutReverseController.setChecked((Boolean) dataProcessor.getPresetData(position, "leftReverse"));
        // Set after the right width so its maximum is already up to date.
        leftMarginWidthController.setProgress((Integer) dataProcessor.getPresetData(position, "leftWeight"));
        // Clamped to the new height.
        leftMarginHeightController.setProgress((Integer) dataProcessor.getPresetData(position, "thdHeight"));
        // Text fields have no listener; the text is applied below.
        textController.setText((String) dataProcessor.getPresetData(position, "text"));
        // Applied below as well.
        textColorController.setText((String) dataProcessor.getPresetData(position, "textColor"));
        // Fires the text-size case.
        textSizeController.setProgress((Integer) dataProcessor.getPresetData(position, "textSize"));
        // Fires the image case, which hides or shows the image.
        useImageController.setChecked((Boolean) dataProcessor.getPresetData(position, "useImage"));
        // The path is checked and applied in the block below.
        imagePathController.setText((String) dataProcessor.getPresetData(position, "imagePath"));
        // Capped by the new height.
        imageHeightController.setProgress((Integer) dataProcessor.getPresetData(position, "imageHeight"));
        // Labels are refreshed from the clamped progress.
        imageHeightValue.setText(String.format(Locale.getDefault(), "%d", imageHeightController.getProgress()));
        // Fires the image-width case.
        imageWidthController.setProgress((Integer) dataProcessor.getPresetData(position, "imageWidth"));
        // Label matches the width progress.
        imageWidthValue.setText(String.format(Locale.getDefault(), "%d", imageWidthController.getProgress()));
        // Set after the image sizes so the width bar's enabled state follows it.
        imageWidthSameasHeightCtrl.setChecked((Boolean) dataProcessor.getPresetData(position, "imageWidthSameAsHeight"));
        // 如果CoverService正在运行～
        if (CoverService.isRunning && mainService != null) {
            // Sends the restored text live.
            mainService.setText(textController.getText().toString(), true);  // 设置文字
            // Sends the restored text color live.
            mainService.setTextColor(textColorController.getText().toString(), true); // 设置文字颜色
            // Sends the restored color with the restored alpha.
            mainService.setColor(colorController.getText().toString(), alphaController.getProgress(), true); // 设置颜色及A通道
            // Applies the right margin orientation again.
            mainService.setRightMarginGravity(rightMarginLayoutReverseController.isChecked(), true); // 设置是否镜像显示
            // Moves the cover to the stored position.
            mainService.setYPosition((Integer) dataProcessor.getPresetData(position, "yPosition"));
        } else {
            // Stored for the next start.
            prefE.putString("textColor", textColorController.getText().toString()).commit();
            prefE.putString("text", textController.getText().toString()).commit();
            prefE.putString("color", colorController.getText().toString()).commit();
            prefE.putBoolean("marginGravityReversed", rightMarginLayoutReverseController.isChecked()).commit();
            // The vertical position is stored as lastPosition.
            prefE.putInt("lastPosition", (Integer) dataProcessor.getPresetData(position, "yPosition")).commit();
        }
        {
            // 处理找图信息
            String path = EXTERNAL_PATH + imagePathController.getText().toString();
            // A path to a missing file changes nothing, neither the service nor the stored path.
            boolean imageExists = false;
            // Applies the image live only when the file exists and the service is running and
            // bound.
            if ((imageExists = new File(path).exists()) && CoverService.isRunning && mainService != null) {
                // Sends both the full path and the shown path.
                mainService.setImageFromPath(path, imagePathController.getText().toString(), true);  // 第一个参数为Path，第二个参数为ShowingPath
            } else if (imageExists) {
                // Stores both the full path and the relative one shown in the path field.
                prefE.putString("path", path).commit();
                // Stored relative path that restoreViewData shows later.
                prefE.putString("showingPath", imagePathController.getText().toString()).commit();
            }
        }
        // Redraws the theme images from the stored themeLayout.
        refreshSelection();
    }

    /**
     * A null preset list means there are no presets; otherwise a tapped item is deleted by its
     * index right away, with no confirmation.
     */
    private void removePreset() throws JSONException, Resources.NotFoundException {
        // The list is fetched again for the items below.
        if (dataProcessor.getPresetList() != null) {
            // Tells the user how to remove a preset.
            StyledToast.makeText(this, getResources().getString(R.string.remove_preset_info), Toast.LENGTH_SHORT);
            // Lists the preset names.
            new AlertDialog.Builder(this)
                    .setItems(dataProcessor.getPresetList(), new DialogInterface.OnClickListener() {
                        // Index in the list equals the preset position.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleted on tap with no further prompt.
                            dataProcessor.removePreset(which);
                        }
                    })
                    .show();
        } else {
            // Shown when no presets exist.
            StyledToast.makeText(this, getResources().getString(R.string.no_presets_del), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        // Super must be called first.
        super.onStart();
        // Binds again to an already running service; flag 0 means the bind does not start the
        // service if it is not running.
        if (CoverService.isRunning && !CoverService.isBound)
            bindService(new Intent(this, CoverService.class), connector, 0);
    }

    /**
     * Runs each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        // Super must be called first.
        super.onResume();
        // Brings the switch in line with the service; if the state differs, setChecked also runs
        // the service switch handler.
        if (serviceControllerCompat != null)
            serviceControllerCompat.setChecked(CoverService.isRunning);
    }

    /**
     * Runs when the activity ends.
     */
    @Override
    protected void onDestroy() {
        // Super must be called first.
        super.onDestroy();
        // Unbinds only if this activity may hold a binding.
        if (CoverService.isRunning && CoverService.isBound) {
            // Drops the binding this activity holds.
            unbindService(connector);
            // Live updates stop once the binding is dropped.
            mainService = null;
        }
        // The static switch would otherwise keep this destroyed activity in memory.
        serviceControllerCompat = null;
    }

    /**
     * Runs on a configuration change handled by the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Super must be called first.
        super.onConfigurationChanged(newConfig);
        // Marks the width maximum as set here.
        isConfigurationChanged = true;
        // Set image width controller max value (screen height pixels)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Both orientations use the same maximum, the pixel height measured once in onCreate.
            imageWidthController.setMax(metrics.heightPixels);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Same value as in portrait.
            imageWidthController.setMax(metrics.heightPixels);
        }
    }

    /**
     * Handles the result of the file picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super must be called first.
        super.onActivityResult(requestCode, resultCode, data);
        // 当回调成功时
        if (resultCode == RESULT_OK) {
            // 处理文件名返回
            switch (requestCode) {
                // Request code of the file picker started by the image_path_select button.
                case 0x160:
                    // The shown path goes into the field even if the service is not bound.
                    imagePathController.setText(data.getStringExtra("fakeImagePath"));    // 更新路径在用户界面前
                    // Without the service, only the field changes and nothing is stored.
                    if (mainService != null) {
                        // false is passed for the last flag here, unlike the commit button path.
                        mainService.setImageFromPath(data.getStringExtra("realImagePath"), data.getStringExtra("fakeImagePath"), false);
                        // Applies the hidden state chosen in the picker.
                        mainService.hideImage(data.getBooleanExtra("imageHided", false), false);
                    }
                    // Other request codes are ignored.
                    break;
            }
        }
    }

    /**
     * 检查数据并设置
     *
     * @param dialog 调用者
     * @param which  点击了哪个按键
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rejects empty input and any minus sign, so only non-negative whole numbers reach the
        // parse.
        if (dialogEdit.getText().toString().length() != 0 && !dialogEdit.getText().toString().contains("-")) {
            // Holds the parsed value.
            int num;
            // Parses the digits.
            try {
                // Leading zeros are allowed, so "007" reads as 7.
                num = Integer.parseInt(dialogEdit.getText().toString());
            } catch (NumberFormatException e) {
                // The field takes digits only, so this is a number too large for an int.
                num = Integer.MAX_VALUE;
            }
            // Index order must match dialogType and the title array in createCustomValueDialog.
            int[] controllerMax = new int[]{
                    heightController.getMax(),    // 0
                    alphaController.getMax(),   // 1
                    rightMarginWidthController.getMax(), // 2
                    rightMarginHeightController.getMax(),    // 3
                    textSizeController.getMax(), // 4
                    imageHeightController.getMax(),   // 5
                    imageWidthController.getMax(), // 6
                    leftMarginWidthController.getMax(), // 7
                    leftMarginHeightController.getMax() // 8
            };
            // Accepts values up to and including the maximum; with a height maximum of 960, "500"
            // moves the bar and "1000" shows the range error.
            if (num <= controllerMax[dialogType]) {
                // Same order as the maxima above.
                SeekBar[] controllerList = new SeekBar[]{
                        heightController,    // 0
                        alphaController,   // 1
                        rightMarginWidthController, // 2
                        rightMarginHeightController,    // 3
                        textSizeController, // 4
                        imageHeightController,   // 5
                        imageWidthController, // 6
                        leftMarginWidthController, // 7
                        leftMarginHeightController // 8
                };
                // setProgress runs onProgressChanged, so the value is applied or stored exactly as
                // a drag would be.
                controllerList[dialogType].setProgress(num);
            } else
                StyledToast.makeText(MainActivity.this, getResources().getString(R.string.edit_value_error_2), Toast.LENGTH_SHORT);
        } else {
            // Shown for empty input or input with a minus sign.
            StyledToast.makeText(MainActivity.this, getResources().getString(R.string.edit_value_error_1), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 检查是否已有读写权限，已有就返回true，没有则申请权限后返回false
     *
     * @param requestCode 申请权限后回调的状态码，第一个用于申请读取权限，第二个用于申请写入权限
     *                    (0、1为增加预设，2、3为恢复预设，4、5为删除预设)
     * @return 验证、申请权限结果
     */
    private boolean checkPermission(int... requestCode) {
        // Takes two request codes: the first for read, the second for write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks read access first and, if missing, requests only that and returns false, so
            // the caller's action does not run now and the user must choose it again after
            // granting.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // 如果没有权限即进行申请
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode[0]);
                // The caller skips its action.
                return false;
            }
            // Write access is checked only once read is granted, with the second request code.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // Request code 1, 3 or 5.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode[1]);
                // Same early exit as for read.
                return false;
            }
            // Both permissions are held.
            return true;
        } else {
            // Before API 23 permissions are granted at install, so no check is needed.
            return true;
        }
    }

    /**
     * Reports a denial only; on a grant the chosen preset action is not resumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes come in pairs per action: 0 and 1 add, 2 and 3 restore, 4 and 5 remove.
        switch (requestCode) {
            // Add-preset requests.
            case 0:
            case 1:
                // An empty result array, from a cancelled request, shows nothing.
                if (grantResults.length > 0) {
                    // Only the first result is looked at.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // Explains that adding a preset needs the permission.
                        StyledToast.makeText(this, R.string.error_permission_denied_adding_preset, Toast.LENGTH_LONG);
                    }
                }
                break;
            // Restore-preset requests.
            case 2:
            case 3:
                if (grantResults.length > 0) {
                    // Only the first result is looked at.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // Explains that restoring needs the permission.
                        StyledToast.makeText(this, R.string.error_permission_denied_restoring_preset, Toast.LENGTH_LONG);
                    }
                }
                break;
            // Remove-preset requests.
            case 4:
            case 5:
                if (grantResults.length > 0) {
                    // Only the first result is looked at.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // Explains that removing needs the permission.
                        StyledToast.makeText(this, R.string.error_permission_denied_deleting_preset, Toast.LENGTH_LONG);
                    }
                }
                break;
        }
    }
    /**
     * Handles every clicked view registered in setListener.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id.
        switch (v.getId()) {
            // Each value label opens the entry dialog with the index of its slider.
            case R.id.height_value:
                // Opens the entry dialog for the height bar.
                createCustomValueDialog(0);
                break;
            // Alpha label.
            case R.id.alpha_value:
                // Opens the entry dialog for the alpha bar.
                createCustomValueDialog(1);
                break;
            // Cover color commit.
            case R.id.color_commit:
                // 检查数据有效性，如正常设置数据
                strColor = colorController.getText().toString();
                // Only six-digit valid colors are applied; anything else is dropped after any
                // toast from isValidColor.
                if (strColor.length() == 6 && isValidColor(strColor, this)) {
                    // Live update or stored value.
                    if (CoverService.isRunning && mainService != null)
                        mainService.setColor(colorController.getText().toString(), alphaController.getProgress(), true);
                    else
                        prefE.putString("color", colorController.getText().toString()).commit();
                }
                // Cleared after use.
                strColor = null;
                break;
            // Cover color picker.
            case R.id.create_color_picker:
                // Type 0 edits the cover color.
                createColorPickerDialog(0);
                break;
            // Text color picker.
            case R.id.create_color_picker_2:
                // Type 1 edits the text color.
                createColorPickerDialog(1);
                break;
            // Text commit.
            case R.id.text_commit:
                // Any text, empty included, is sent or stored.
                if (CoverService.isRunning && mainService != null)
                    mainService.setText(textController.getText().toString(), true);
                else
                    prefE.putString("text", textController.getText().toString()).commit();
                break;
            // Text size label.
            case R.id.text_size_value:
                // Opens the entry dialog for the text-size bar.
                createCustomValueDialog(4);
                break;
            // Text color commit.
            case R.id.text_color_commit:
                strColor = textColorController.getText().toString();
                // Same check as the cover color.
                if (strColor.length() == 6 && isValidColor(strColor, this)) {
                    // Live update or stored value.
                    if (CoverService.isRunning && mainService != null)
                        mainService.setTextColor(textColorController.getText().toString(), true);
                    else
                        prefE.putString("textColor", textColorController.getText().toString()).commit();
                }
                // Cleared after use.
                strColor = null;
                break;
            // Right margin height label.
            case R.id.right_margin_height_value:
                // Opens the entry dialog for the right margin height bar.
                createCustomValueDialog(3);
                break;
            // Right margin width label.
            case R.id.right_weight_value:
                // Opens the entry dialog for the right margin width bar.
                createCustomValueDialog(2);
                break;
            // Left margin height label.
            case R.id.left_margin_height_value:
                // Opens the entry dialog for the left margin height bar.
                createCustomValueDialog(8);
                break;
            // Left margin width label.
            case R.id.left_weight_value:
                // Opens the entry dialog for the left margin width bar.
                createCustomValueDialog(7);
                break;
            // Image path commit.
            case R.id.image_path_commit:
                /*
                 * 如果路径的文件存在：服务运行中即直接加载图片，否则记录路径进SharedPreference
                 */
                boolean imageExists = false;
                // The typed path is relative to external storage.
                String path = EXTERNAL_PATH + imagePathController.getText().toString();
                // Same rule as restoreFromPreset: a missing file changes nothing.
                if ((imageExists = new File(path).exists()) && CoverService.isRunning && mainService != null) {
                    // Live load of the image.
                    mainService.setImageFromPath(path, imagePathController.getText().toString(), true);  // 第一个参数为Path，第二个参数为ShowingPath
                } else if (imageExists) {
                    // Stores the full path.
                    prefE.putString("path", path).commit();
                    // Stores the relative path.
                    prefE.putString("showingPath", imagePathController.getText().toString()).commit();
                }
                break;
            // Image picker button.
            case R.id.image_path_select:
                // Explicit intent to the file picker screen.
                Intent fileManager = new Intent(this, FileSelectActivity.class);
                // Its result comes back to onActivityResult under this same request code.
                startActivityForResult(fileManager, 0x160);
                break;
            // Preset menu button.
            case R.id.fab_add_preset:
                // Menu items map by position: 0 adds, 1 restores, 2 removes, and each needs
                // storage permission first.
                AlertDialog menuDialog = new AlertDialog.Builder(this)
                        .setItems(getResources().getStringArray(R.array.context_menu_item), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int pos) {
                                // Position in the string array.
                                switch (pos) {
                                    // Add a preset.
                                    case 0:
                                        // Uses request codes 0 and 1.
                                        if (checkPermission(0, 1)) {
                                            // Also requires the service running and bound.
                                            addPreset();
                                        }
                                        break;
                                    // Restore a preset.
                                    case 1:
                                        // Uses request codes 2 and 3.
                                        if (checkPermission(2, 3)) {
                                            // Failures while listing are only logged.
                                            try {
                                                // The list is fetched twice, for the check and for
                                                // the items.
                                                if (dataProcessor.getPresetList() != null) {
                                                    // Lists presets for choosing.
                                                    new AlertDialog.Builder(MainActivity.this).setItems(dataProcessor.getPresetList(), new DialogInterface.OnClickListener() {
                                                        // Runs on a tap on a preset.
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Restore errors are printed only.
                                                            try {
                                                                // Index equals preset position.
                                                                restoreFromPreset(which);
                                                            } catch (Exception e) {
                                                                // The user gets no message.
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).show();
                                                } else {
                                                    // Shown when there are no presets.
                                                    StyledToast.makeText(MainActivity.this, getResources().getString(R.string.no_presets), Toast.LENGTH_LONG);
                                                }
                                            } catch (Exception e) {
                                                // Logged under the MainActivity tag.
                                                Log.d("MainActivity", "Displaying Presets - Failed caused by " + e.getMessage());
                                            }
                                        }
                                        break;
                                    // Remove a preset.
                                    case 2:
                                        // Uses request codes 4 and 5.
                                        if (checkPermission(4, 5)) {
                                            try {
                                                // Lists the presets for deletion.
                                                removePreset();
                                            } catch (JSONException e) {
                                                // The user gets no message.
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                }
                            }
                        }).show();
                break;
            // The three theme cases redraw the selection at once, then apply it through the
            // service if bound, without checking isRunning, or else store it.
            case R.id.image_ui_default:
                // Highlights the default theme.
                uiImage1.setImageResource(R.drawable.ui_default);
                uiImage2.setImageResource(R.drawable.ui_theme2_deselected);
                uiImage3.setImageResource(R.drawable.ui_theme3_deselected);
                // Applies or stores layout 0.
                if (mainService != null)
                    mainService.setThemeLayout(0, true);
                else
                    prefE.putInt("themeLayout", 0).commit();
                break;
            case R.id.image_ui_theme2:
                // Highlights the second theme.
                uiImage1.setImageResource(R.drawable.ui_default_deselected);
                uiImage2.setImageResource(R.drawable.ui_theme2);
                uiImage3.setImageResource(R.drawable.ui_theme3_deselected);
                // Applies or stores layout 1.
                if (mainService != null)
                    mainService.setThemeLayout(1, true);
                else
                    prefE.putInt("themeLayout", 1).commit();
                break;
            case R.id.image_ui_theme3:
                // Highlights the third theme.
                uiImage1.setImageResource(R.drawable.ui_default_deselected);
                uiImage2.setImageResource(R.drawable.ui_theme2_deselected);
                uiImage3.setImageResource(R.drawable.ui_theme3);
                // Applies or stores layout 2.
                if (mainService != null)
                    mainService.setThemeLayout(2, true);
                else
                    prefE.putInt("themeLayout", 2).commit();
                break;
            // Image height label.
            case R.id.image_height_value:
                // Opens the entry dialog for the image height bar.
                createCustomValueDialog(5);
                break;
            // Image width label.
            case R.id.image_width_value:
                // Opens the entry dialog for the image width bar.
                createCustomValueDialog(6);
                break;
            case R.id.launch_deemo:
                // 如果Deemo安装了就启动（不检查版本）
                try {
                    (this.getPackageManager()).getPackageInfo("com.rayark.pluto", PackageManager.GET_ACTIVITIES);
                    // Starts the package's launch activity.
                    startActivity((this.getPackageManager()).getLaunchIntentForPackage("com.rayark.pluto"));
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Shown when the package is not installed.
                    StyledToast.makeText(this, getResources().getString(R.string.des_deemo_uninstalled), Toast.LENGTH_SHORT);
                }
                break;

            // Views with no case are ignored.
            default:
                break;
        }
    }

    /**
     * Runs on any registered switch or checkbox change, from a user tap or from code.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shared by the two service switches.
        Intent intent;
        switch (buttonView.getId()) {
            // Right margin orientation, live or stored.
            case R.id.right_margin_reverse_controller:
                // Live only when running and bound.
                if (CoverService.isRunning && mainService != null)
                    mainService.setRightMarginGravity(isChecked, true);
                else
                    prefE.putBoolean("marginGravityReversed", isChecked).commit();
                break;
            // Service switch.
            case R.id.service_controller:
                // The same intent serves start, bind and stop.
                intent = new Intent(this, CoverService.class);
                if (isChecked) {
                    // From API 23 on, the cover service needs overlay permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Overlay permission is checked again here.
                        if (!Settings.canDrawOverlays(this)) {
                            Intent overlaysIntent = new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())
                            );
                            // Opens the settings page to grant it.
                            startActivity(overlaysIntent);
                            // Unchecking re-enters this method with isChecked false, which stops
                            // nothing unless the service runs and records checked as false.
                            buttonView.setChecked(false);
                        } else {
                            // Starts the service before binding, since flag 0 does not create it.
                            startService(intent);
                            // Binds only if not bound already.
                            if (!CoverService.isBound)
                                bindService(intent, connector, 0);
                            // Not committed here; the commit after the branches covers it.
                            prefE.putBoolean("checked", true);
                        }
                    } else {
                        // Before API 23 no overlay check is needed.
                        startService(intent);
                        // Binds only if not bound already.
                        if (!CoverService.isBound)
                            bindService(intent, connector, 0);
                        // Committed after the branches.
                        prefE.putBoolean("checked", true);
                    }
                } else {
                    // Stops only a running service; the binding is dropped first.
                    if (CoverService.isRunning) {
                        // Unbinds only if this activity holds the binding.
                        if (CoverService.isBound) {
                            // Drops the binding.
                            unbindService(connector);
                            // Live updates stop.
                            mainService = null;
                        }
                        // Stops the service.
                        stopService(intent);
                    }
                    // Stored even when the service was not running.
                    prefE.putBoolean("checked", false);
                }
                // Single commit for every branch of this case.
                prefE.commit();
                // End of the service switch.
                break;
            // Status-bar switch.
            case R.id.statusbar_controller_controller:
                // Starts or stops StatusBarControllerService and records the state.
                intent = new Intent(this, StatusBarControllerService.class);
                // Checked starts it.
                if (isChecked) {
                    // Starts the status-bar service.
                    startService(intent);
                    // Committed below.
                    prefE.putBoolean("statusChecked", true);
                } else {
                    // Stops the status-bar service.
                    stopService(intent);
                    // Committed below.
                    prefE.putBoolean("statusChecked", false);
                }
                // Single commit for both branches.
                prefE.commit();
                break;
            // Left margin orientation, live or stored.
            case R.id.left_margin_reverse_controller:
                // Live only when running and bound.
                if (CoverService.isRunning && mainService != null)
                    mainService.setLeftMarginGravity(isChecked, true);
                else
                    prefE.putBoolean("leftMarginGravityReversed", isChecked).commit();
                break;
            // Use-image checkbox.
            case R.id.image_controller:
                // A checked box means show the image, so the service gets the inverse as its hide
                // flag.
                if (CoverService.isRunning && mainService != null) {
                    // Hides or shows the image live.
                    mainService.hideImage(!isChecked, true);
                } else {
                    // Stored for later.
                    prefE.putBoolean("useImage", isChecked).commit();
                }
                break;
            // Image-width-same-as-height checkbox.
            case R.id.image_size_sameas_height:
                // The help text shows only the first time this box changes.
                if (!pref.getBoolean("help_imagewidth_shown", false)) {
                    // One-time help for this option.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.help_image_width)
                            .show();
                    // Stored when it is shown.
                    prefE.putBoolean("help_imagewidth_shown", true).commit();
                }
                // The width bar is usable only while the width is not tied to the height.
                imageWidthController.setEnabled(!isChecked);
                // Its label follows the bar.
                imageWidthValue.setEnabled(!isChecked);
                // With the box checked, the width takes the current image height; unchecked, it
                // takes the width bar's value; only the second call passes true.
                if (CoverService.isRunning && mainService != null) {
                    if (isChecked) {
                        // Width follows the height.
                        mainService.setImageWidth(imageHeightController.getProgress(), false);
                    } else {
                        // Width follows its own bar.
                        mainService.setImageWidth(imageWidthController.getProgress(), true);
                    }
                }
                // Stored whether or not the service runs.
                prefE.putBoolean("imageWidthSameAsHeight", isChecked).commit();
                break;
            // Status-bar expand option.
            case R.id.use_statusbar_expand:
                // Stored first, then the service's listener is attached or removed if bound.
                prefE.putBoolean("useStatusBarExpand", isChecked).commit();
                // No isRunning check here.
                if (mainService != null)
                    mainService.attachListener(isChecked);
                break;
            // Double-tap action option.
            case R.id.use_double_tap_action:
                // Stored only; nothing is sent to the service here.
                prefE.putBoolean("useDoubleTapAction", isChecked).commit();
                break;
            // Triple-tap action option.
            case R.id.use_triple_tap_action:
                // Stored only.
                prefE.putBoolean("useTripleTapAction", isChecked).commit();
                break;
            // Orientation lock option.
            case R.id.use_orientation_lock:
                // Stored only; no break is needed as this is the last case.
                prefE.putBoolean("orientation_locked", isChecked).commit();
        }
    }

    /**
     * Runs for user drags and for every setProgress in code, since fromUser is never checked; each
     * bar updates its label, then sends live or stores.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dispatches on the bar's id.
        switch (seekBar.getId()) {
            // Height is the top of a chain: the two margin heights and the image height are capped
            // by it.
            case R.id.height_controller:
                // Label follows the bar.
                heightValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Lowering the cover height clamps any dependent bar above it; from 300 to 150
                // with right margin height 200, that bar drops to 150.
                rightMarginHeightController.setMax(progress);
                // Left margin height is capped too.
                leftMarginHeightController.setMax(progress);
                // Image height is capped too.
                imageHeightController.setMax(progress);
                // An explicit clamp for the right bar on top of the setMax above.
                if (rightMarginHeightController.getProgress() >= progress) {
                    // Pulled down to the new height.
                    rightMarginHeightController.setProgress(progress);
                }
                // Sends the height live or stores it.
                if (CoverService.isRunning && mainService != null)
                    mainService.setHeight(progress, true);
                else
                    prefE.putInt("height", progress).commit();
                break;
            // Alpha bar.
            case R.id.alpha_controller:
                // Label follows the bar.
                alphaValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Alpha is sent together with the stored color, not with the color field's text.
                if (CoverService.isRunning && mainService != null)
                    mainService.setColor(pref.getString("color", "000000"), progress, true);
                else
                    prefE.putInt("alpha", progress).commit();
                break;
            // Text size bar.
            case R.id.text_size_controller:
                // Label follows the bar.
                textSizeValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Sends the size live or stores it.
                if (CoverService.isRunning && mainService != null)
                    mainService.setTextSize(progress, true);
                else
                    prefE.putInt("textSize", progress).commit();
                break;
            // Right margin width bar.
            case R.id.right_weight_controller:
                // Label follows the bar.
                rightMarginWidthValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // The two margins together never exceed the screen width: on a 1080-pixel-wide
                // screen a right margin of 300 caps the left at 780.
                leftMarginWidthController.setMax((metrics.widthPixels - progress));
                // The service gets both widths.
                if (CoverService.isRunning && mainService != null)
                    mainService.setMarginWidth(progress, leftMarginWidthController.getProgress(), true);
                else
                    prefE.putInt("weight", progress).commit();
                break;
            // Right margin height bar.
            case R.id.right_margin_height_controller:
                // Label follows the bar.
                rightMarginHeightValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Sends it live or stores it as comboHeight.
                if (CoverService.isRunning && mainService != null) {
                    mainService.setRightMarginHeight(progress, true);
                } else
                    prefE.putInt("comboHeight", progress).commit();
                break;
            // Left margin width bar.
            case R.id.left_weight_controller:
                // Label follows the bar.
                leftMarginWidthValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Mirror of the right side: the right width maximum is the screen width minus this
                // one.
                rightMarginWidthController.setMax((metrics.widthPixels - progress));
                // The service gets both widths, right first.
                if (CoverService.isRunning && mainService != null) {
                    mainService.setMarginWidth(rightMarginWidthController.getProgress(), progress, true);
                } else
                    prefE.putInt("leftWeight", progress).commit();
                break;
            // Left margin height bar.
            case R.id.left_margin_height_controller:
                // Label follows the bar.
                leftMarginHeightValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Sends it live or stores it.
                if (CoverService.isRunning && mainService != null) {
                    mainService.setLeftMarginHeight(progress, true);
                } else
                    prefE.putInt("leftMarginHeight", progress).commit();
                break;
            // Image width bar.
            case R.id.image_width_controller:
                // Label follows the bar.
                imageWidthValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // Sends the width live or stores it.
                if (CoverService.isRunning && mainService != null) {
                    mainService.setImageWidth(progress, true);
                } else {
                    // Logs the value under the MainActivity tag.
                    Log.d("MainActivity", "save imageHeight to : " + imageWidthController.getProgress());
                    // The bar's progress equals the progress argument here.
                    prefE.putInt("imageWidth", imageWidthController.getProgress()).commit();
                }
                break;
            // Image height bar.
            case R.id.image_height_controller:
                // Label follows the bar.
                imageHeightValue.setText(String.format(Locale.getDefault(), "%d", progress));
                // When the width is tied to the height, both are set together through
                // setImageSize.
                if (CoverService.isRunning && mainService != null) {
                    // Chooses a size or height-only update.
                    if (imageWidthSameasHeightCtrl.isChecked()) {
                        // Sets width and height together.
                        mainService.setImageSize(progress, true);
                    } else {
                        // Sets the height alone.
                        mainService.setImageHeight(progress, true);
                    }
                } else {
                    // Stored for later.
                    prefE.putInt("imageHeight", imageHeightController.getProgress()).commit();
                }
                break;
            // The three picker bars share one case.
            case R.id.dialog_color_select_r:
            case R.id.dialog_color_select_g:
            case R.id.dialog_color_select_b:
                // Recomputed from all three bars, not only the one that moved.
                int tmpColor = Color.rgb(r.getProgress(), g.getProgress(), b.getProgress());
                // Updates the preview swatch.
                prev.setBackgroundColor(tmpColor);
                // Labels for all three bars.
                rValue.setText(String.format(Locale.getDefault(), "%d", r.getProgress()));
                gValue.setText(String.format(Locale.getDefault(), "%d", g.getProgress()));
                bValue.setText(String.format(Locale.getDefault(), "%d", b.getProgress()));
                // Color.rgb sets full alpha, so r 255, g 136, b 0 gives 0xFFFF8800, masked to
                // "FF8800" for the confirm handler.
                strColor = String.format("%06X", (0xFFFFFF & tmpColor));
                // End of the picker case.
                break;
        }
    }

    /**
     * Required by the listener interface; nothing happens when a drag starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Required by the listener interface; values are applied while dragging, so nothing is left to
     * do when it stops.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
