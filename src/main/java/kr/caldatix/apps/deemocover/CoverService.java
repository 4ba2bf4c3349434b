/*
 * Runs a foreground service that keeps a full-width translucent overlay window on screen, built
 * from one of three layout themes and styled from shared preferences. onCreate posts the
 * notification, reads the stored height, position and orientation into the window parameters, and
 * then calls setUp, which inflates the view, applies every saved setting and adds it to the window
 * manager. A bound client gets the service through the binder and uses the setters to change one
 * property live, saving it only when asked. Touch drags move the window up and down unless lock
 * mode is on, and taps are counted so that, when the 200 ms timer finishes, two taps toggle lock
 * mode and three stop the service.
 */
package kr.caldatix.apps.deemocover;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//TODO replace deprecated APIs
public class CoverService extends Service implements View.OnTouchListener, View.OnClickListener {
    private WindowManager wm;
    /**
     * Set in onStartCommand and cleared in onDestroy; it is static so ControllerReceiver can read
     * it without a reference to the service.
     */
    static boolean isRunning = false;
    /**
     * True from onBind or onRebind until onUnbind or onDestroy; while true, the shutdown paths
     * call callback instead of stopSelf, so a callback must be registered by then.
     */
    static boolean isBound = false;
    /**
     * The overlay's window parameters; y is the vertical offset that drags change and that
     * onDestroy saves as "lastPosition".
     */
    private WindowManager.LayoutParams wmlp;
    private DisplayMetrics metrics;
    private View contentView;
    private SharedPreferences pref;
    private SharedPreferences.Editor prefE;
    /**
     * Overlay height in pixels, replaced by the "height" preference in onCreate before the window
     * parameters and MAX_Y are built from it.
     */
    private int viewHeight = 200;

    /**
     * Left, middle and right panes whose layout weights divide the row; setUp binds them again
     * each time a theme is inflated.
     */
    private LinearLayout contentLeft, contentMiddle, contentRight;
    private TextView text;
    private ImageView profileImage;
    private LinearLayout.LayoutParams lpl, lpm, lpr;
    private ViewGroup.LayoutParams imagelp;
    private View statusBarExpander;

    /**
     * START_Y is the raw touch y and PREV_Y the window y at ACTION_DOWN; a drag adds their
     * difference; MAX_Y is the largest y allowed.
     */
    private float START_Y;
    private int PREV_Y, MAX_Y;
    /**
     * Toggled by a double tap; while true, drags leave the window in place but taps are still
     * counted.
     */
    private boolean lockMode = false;
    private CountDownTimer doubleClickTimer;
    /**
     * Taps since the timer last finished; onFinish reads it and resets it to 0.
     */
    private int clickCount;

    private Context context;

    private IBinder binder = new CoverServiceBinder();
    /**
     * Set by registerCallback; used on shutdown only while isBound, and by hideImage whenever it
     * is non-null.
     */
    private ICallback callback;

    /**
     * Hands a binding client this live service instance so it can call the setters directly.
     */
    public class CoverServiceBinder extends Binder {
        CoverService getCoverService() {
            return CoverService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // Returning true makes the system call onRebind on a later bind, which sets isBound again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        isBound = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate()
    {
        super.onCreate();

        this.context = getBaseContext();

        /*NOTIFICATIONS STARTS HERE*/
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this);
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // From API 26 a notification needs a channel; it is created only when its id does not
            // exist yet, so later starts reuse it.
            if(manager.getNotificationChannel("foregroundNotification") == null) {
                CharSequence name = "서비스 실행 알림";
                int importance = NotificationManager.IMPORTANCE_MIN;

                NotificationChannel mChannel = new NotificationChannel("foregroundNotification", name, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(mChannel);
            }

            mBuilder = new Notification.Builder(this, "foregroundNotification");
        }

        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        mBuilder.setContentTitle("짹짹! 짹짹짹!!! 짹!! 짹짹짹짹짹...(이하생략)");
        mBuilder.setContentText("해석: 설정창으로 돌아가려면 누르세요 - 개발자");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MIN); //Lowest priority, kept out of the status bar
        }
        mBuilder.setContentIntent(pendingIntent);

        // Posting the notification makes this a foreground service; stopForeground(true) in
        // onDestroy and in the triple-tap path removes it.
        startForeground(2782, mBuilder.getNotification());

        /*SHARED PREFERENCES STARTS HERE*/
        pref = getSharedPreferences(Utils.PREFERENCE_NAME, MODE_PRIVATE);
        prefE = pref.edit();
        // Read before the window parameters, because their height and MAX_Y both come from it.
        viewHeight = pref.getInt("height", 200);

        /*WINDOWMANAGER PARAMETER SETTING PART*/
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26, TYPE_SYSTEM_ALERT is used
        // below it; FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    viewHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            wmlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    viewHeight,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        if(pref.getBoolean("orientation_locked", false))
            wmlp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        // Restores the y that onDestroy saved, or 0 on first run.
        wmlp.y = pref.getInt("lastPosition", 0);

        //Get Metrics
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Computed from the stored height, and again by setHeight. Example: 1920 px screen and
        // 200 px view give a lowest y of 1720.
        MAX_Y = metrics.heightPixels - viewHeight;

        //Add To WindowManager
        setUp(pref.getInt("themeLayout", 0), false);

        //Timer setups
        doubleClickTimer = new CountDownTimer(200, 1) {
            @Override
            public void onTick(long millisUntilFinished) {}
            // When the timer finishes, clickCount picks the action: 2 toggles lock mode if
            // "useDoubleTapAction" is on, 3 stops the service if "useTripleTapAction" is on, and
            // any other count does nothing; the count is reset in every case.
            @Override
            public void onFinish() {
                if(pref.getBoolean("useDoubleTapAction", true) && clickCount == 2) {
                    // The message is chosen before lockMode flips, so when it was false the toast
                    // reports lock mode activated.
                    Toast.makeText(context,
                            getBaseContext().getResources().getString(
                            lockMode ? R.string.toast_position_lock_mode_deactivated : R.string.toast_position_lock_mode_activated),
                    Toast.LENGTH_SHORT).show();
                    lockMode = !lockMode;
                }
                else if(pref.getBoolean("useTripleTapAction", true) && clickCount == 3) { //Close service
                    // When a client is bound, its switch is unchecked through the callback;
                    // otherwise the service stops itself.
                    stopForeground(true);
                    if(isBound)
                        callback.setSwitchChecked(false);
                    else
                        stopSelf();
                }

                clickCount = 0;
            }
        };
    }

    /**
     * Builds the overlay for a theme: the theme is saved first, the matching layout is inflated,
     * the view fields are bound, every stored setting is applied, and the view is added last.
     * removeOld must be true only while a view is attached (as from setThemeLayout) and false in
     * onCreate. A theme outside 0 to 2 inflates the first layout but is still saved as given.
     */
    private void setUp(int layoutTheme, boolean removeOld) {
        if(removeOld)
            wm.removeView(contentView);

        prefE.putInt("themeLayout", layoutTheme).commit();
        /*WINDOMANAGER INFLATING PART*/
        switch(layoutTheme) {
            case 0: contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_service_view, null); break;
            case 1: contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_service_view_theme_2, null); break;
            case 2: contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_service_view_theme_3, null); break;
            default: contentView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_service_view, null); break;
        }

        // These fields are reassigned on every inflate, so the setters always act on the view that
        // is currently attached.
        contentLeft = (LinearLayout)contentView.findViewById(R.id.main_service_layout_l);
        contentMiddle = (LinearLayout)contentView.findViewById(R.id.main_service_layout_m);
        contentRight = (LinearLayout)contentView.findViewById(R.id.main_service_layout_r);
        text = (TextView)contentView.findViewById(R.id.main_service_text);
        profileImage = (ImageView)contentView.findViewById(R.id.main_service_profile_image);
        statusBarExpander = contentView.findViewById(R.id.main_service_expand_statusbar);

        imagelp = profileImage.getLayoutParams();

        lpl = (LinearLayout.LayoutParams)contentLeft.getLayoutParams();
        lpm = (LinearLayout.LayoutParams)contentMiddle.getLayoutParams();
        lpr = (LinearLayout.LayoutParams)contentRight.getLayoutParams();

        contentView.setOnTouchListener(this);
        // The status bar expander gets its click listener only when the preference is on;
        // attachListener changes this later.
        if(pref.getBoolean("useStatusBarExpand", false))
            statusBarExpander.setOnClickListener(this);

        /*PREFERENCE SETTINGS PART*/
        setColor(pref.getString("color", "000000"), pref.getInt("alpha", 255), false);

        // The image is set only when "useImage" is on and the stored path exists; with no stored
        // path the "" default makes the exists check fail.
        if(new File(pref.getString("path", "")).exists() && pref.getBoolean("useImage", false))
            profileImage.setImageDrawable(Drawable.createFromPath(pref.getString("path", null)));

        profileImage.setVisibility(pref.getBoolean("useImage", false) ? View.VISIBLE : View.GONE);

        // In square mode "imageHeight" sets both sides; otherwise a missing "imageWidth" falls
        // back to "imageHeight", so with imageHeight 120 and no width the image is 120 by 120.
        if(pref.getBoolean("imageWidthSameAsHeight", true))
            imagelp.width = imagelp.height = pref.getInt("imageHeight", 160);
        else {
            imagelp.height = pref.getInt("imageHeight", 160);
            imagelp.width = pref.getInt("imageWidth", pref.getInt("imageHeight", 160));
        }

        profileImage.setLayoutParams(imagelp);

        lpl.weight = pref.getInt("leftWeight", 0);
        lpl.height = pref.getInt("leftMarginHeight", viewHeight);
        lpl.gravity = pref.getBoolean("leftMarginGravityReversed", false) ? Gravity.BOTTOM : Gravity.TOP;
        // The middle weight is the screen width minus both side weights: on a 1080 px screen with
        // weight 100 and leftWeight 50 it gets 930, so the three weights add up to the screen
        // width.
        lpm.weight = metrics.widthPixels-pref.getInt("weight", 0)-pref.getInt("leftWeight", 0);
        lpr.weight = pref.getInt("weight", 0);
        lpr.height = pref.getInt("comboHeight", viewHeight);
        lpr.gravity = pref.getBoolean("marginGravityReversed", false) ? Gravity.BOTTOM : Gravity.TOP;

        contentLeft.setLayoutParams(lpl);
        contentMiddle.setLayoutParams(lpm);
        contentRight.setLayoutParams(lpr);

        text.setText(pref.getString("text", ""));
        text.setTextSize(pref.getInt("textSize", 10));
        text.setTextColor(Color.parseColor("#"+pref.getString("textColor", "FFFFFF")));

        // Added only after every setting is applied, so the first frame already shows the stored
        // style.
        wm.addView(contentView, wmlp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        isRunning = true;
        return START_STICKY;
    }

    /**
     * Saves the current y so the next onCreate restores it, removes the overlay and clears both
     * flags; a bound client first gets its switch unchecked.
     */
    @Override
    public void onDestroy()
    {
        /*WINDOWMANAGER REMOVING PART*/
        if(isBound) {
            callback.setSwitchChecked(false);
        }

        prefE.putInt("lastPosition", wmlp.y).commit();
        stopForeground(true);

        wm.removeView(contentView);

        isRunning = false;
        isBound = false;

        super.onDestroy();
    }

    /**
     * ACTION_DOWN stores the start points unless locked and counts a tap for the timer.
     * ACTION_MOVE sets y to PREV_Y plus the finger's travel, e.g. PREV_Y 300, down at raw y 500
     * and move to 650 give y 450, then clamps it. Returning false leaves the event unconsumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(!lockMode) {
                    PREV_Y = wmlp.y;
                    START_Y = event.getRawY();
                }

                clickCount += 1;
                doubleClickTimer.start();
                break;
            case MotionEvent.ACTION_MOVE:
                if(!lockMode) {
                    int relativeY = (int)(event.getRawY() - START_Y);
                    wmlp.y = PREV_Y + relativeY;

                    optimizeViewPosition();

                    wm.updateViewLayout(contentView, wmlp);
                }
                break;
        }

        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        // Tries expandNotificationsPanel first and falls back to expand only when that method does
        // not exist; a fallback failure is only printed, other failures also show a toast.
        try {
            expandStatusBar("expandNotificationsPanel");
        } catch(NoSuchMethodException e) {
            try {
                expandStatusBar("expand");
            } catch(Exception e1) {
                e1.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
            StyledToast.makeText(this, "Error occurred during expanding status bar : " + e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Gets the "statusbar" system service and calls the named public no-argument method of
     * android.app.StatusBarManager on it by reflection; any lookup or call failure is thrown to
     * the caller.
     */
    public void expandStatusBar(String methodName) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        @SuppressLint("WrongConstant") Object statusBarService = getSystemService("statusbar");
        String statusBarServiceName = "android.app.StatusBarManager";
        Class<?> statusbarManager = Class.forName(statusBarServiceName);
        Method expandstatusbar = statusbarManager.getMethod(methodName);
        expandstatusbar.invoke(statusBarService);
    }

    /**
     * Caps y at MAX_Y so the overlay's bottom edge stays on screen and forces x back to 0.
     */
    public void optimizeViewPosition() {
        if(wmlp.y > MAX_Y)
            wmlp.y = MAX_Y;
        if(wmlp.x != 0)
            wmlp.x = 0;
    }

    /*SETTER METHODS*/
    public void setThemeLayout(int layoutTheme, boolean removeOld) {
        setUp(layoutTheme, removeOld);
    }

    /**
     * MAX_Y follows the new height, e.g. 250 px on a 1920 px screen gives 1670, but the current y
     * is not clamped again until the next drag.
     */
    public void setHeight(int height, boolean save) {
        wmlp.height = height;
        MAX_Y = metrics.heightPixels - height;
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putInt("height", height).commit();
    }

    /**
     * The color goes through HSV so the given alpha replaces any alpha in the string: "FF0000"
     * with alpha 128 becomes 0x80FF0000. Strings that parseColor rejects are ignored, and nothing
     * is saved.
     */
    public void setColor(String color, int alpha, boolean save) {
        if(!isValidColor(color))
            return;

        float[] hsv = {0.0f, 0.0f, 0.0f};
        Color.colorToHSV(Color.parseColor("#"+color), hsv);
        int argb = Color.HSVToColor(alpha, hsv);

        contentLeft.setBackgroundColor(argb);
        contentMiddle.setBackgroundColor(argb);
        contentRight.setBackgroundColor(argb);

        if(save) {
            prefE.putString("color", color).commit();
            prefE.putInt("alpha", alpha).commit();
        }
    }

    /**
     * Valid means Color.parseColor accepts it once a "#" is prefixed.
     */
    private boolean isValidColor(String color) {
        try {
            Color.parseColor("#"+color);
            return true;
        } catch(IllegalArgumentException e) {
            return false;
        }
    }

    public void setText(String txt, boolean save) {
        text.setText(txt);

        if(save)
            prefE.putString("text", txt).commit();
    }

    public void setTextSize(int size, boolean save) {
        text.setTextSize(size);

        if(save)
            prefE.putInt("textSize", size).commit();
    }

    public void setTextColor(String color, boolean save) {
        text.setTextColor(Color.parseColor("#"+color));

        if(save)
            prefE.putString("textColor", color).commit();
    }

    /**
     * Widths are set to 0 so the weights alone divide the row; the middle gets the rest, e.g. 1080
     * px wide with right 100 and left 50 gives 930. The right value is saved under "weight", which
     * setUp reads.
     */
    public void setMarginWidth(int right, int left, boolean save) {
        lpl.width = 0;
        lpm.width = 0;
        lpr.width = 0;

        lpl.weight = left;
        lpm.weight = metrics.widthPixels-(right+left);
        lpr.weight = right;

        contentLeft.setLayoutParams(lpl);
        contentMiddle.setLayoutParams(lpm);
        contentRight.setLayoutParams(lpr);
        wm.updateViewLayout(contentView, wmlp);

        if(save) {
            prefE.putInt("weight", right).commit();
            prefE.putInt("leftWeight", left).commit();
        }
    }

    /**
     * Changes only the right pane's height; it is saved as "comboHeight", the key setUp reads.
     */
    public void setRightMarginHeight(int height, boolean save) {
        lpr.height = height;

        contentRight.setLayoutParams(lpr);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putInt("comboHeight", height).commit();
    }

    /**
     * Changes only the left pane's height; it is saved as "leftMarginHeight", the key setUp reads.
     */
    public void setLeftMarginHeight(int height, boolean save) {
        lpl.height = height;

        contentLeft.setLayoutParams(lpl);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putInt("leftMarginHeight", height).commit();
    }

    /**
     * Loads the image through Glide only when the file exists, but when save is true both paths
     * are stored even if it does not.
     */
    public void setImageFromPath(String path, String showingPath, boolean save) {
        if(new File(path).exists())
            Glide.with(context).load(new File(path)).into(profileImage);

        if(save) {
            prefE.putString("path", path).commit();
            prefE.putString("showingPath", showingPath).commit();
        }
    }

    /**
     * Only "imageHeight" is saved, and setUp's square mode reads that key for both sides.
     */
    public void setImageSize(int size, boolean save) { //Sets width and height together
        imagelp.width = imagelp.height = size;
        profileImage.setLayoutParams(imagelp);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putInt("imageHeight", size).commit();
    }

    /**
     * Saved as "imageWidth", which setUp reads only when the image is not square.
     */
    public void setImageWidth(int width, boolean save) {
        imagelp.width = width;
        profileImage.setLayoutParams(imagelp);
        wm.updateViewLayout(contentView, wmlp);

        if(save) {
            Log.d("CoverService", "save imageWidth to : " + width);
            prefE.putInt("imageWidth", width).commit();
        }
    }

    public void setImageHeight(int height, boolean save) {
        imagelp.height = height;
        profileImage.setLayoutParams(imagelp);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putInt("imageHeight", height).commit();
    }

    public void setRightMarginGravity(boolean reversed, boolean save) {
        lpr.gravity = reversed ? Gravity.BOTTOM : Gravity.TOP;
        contentRight.setLayoutParams(lpr);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putBoolean("marginGravityReversed", reversed).commit();
    }

    public void setLeftMarginGravity(boolean reversed, boolean save) {
        lpl.gravity = reversed ? Gravity.BOTTOM : Gravity.TOP;
        contentLeft.setLayoutParams(lpl);
        wm.updateViewLayout(contentView, wmlp);

        if(save)
            prefE.putBoolean("leftMarginGravityReversed", reversed).commit();
    }

    /**
     * The callback keeps the client's checkbox in step; the stored "useImage" is the inverse of
     * hide.
     */
    public void hideImage(boolean hide, boolean save) { //PARAMETER IS HIDE
        profileImage.setVisibility(hide ? View.GONE : View.VISIBLE);
        if(callback != null)
            callback.setCheckBoxChecked(!hide);

        if(save) {
            prefE.putBoolean("useImage", !hide).commit();
        }
    }

    //Others
    public int getYPosition() {
        // Returns 0 before onCreate has built the window parameters.
        return wmlp == null ? 0 : wmlp.y;
    }

    /**
     * Unlike a drag, this y is not clamped to MAX_Y.
     */
    public void setYPosition(int y) {
        wmlp.y = y;
        wm.updateViewLayout(contentView, wmlp);
    }

    /**
     * Passing false removes the click listener, so taps on the expander stop opening the status
     * bar.
     */
    public void attachListener(boolean attach) {
        statusBarExpander.setOnClickListener(attach ? this : null);
    }

    public void registerCallback(ICallback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the bound client so the service can update its switch and checkbox.
     */
    public interface ICallback {
        void setCheckBoxChecked(boolean check);
        void setSwitchChecked(boolean check);
    }
}
