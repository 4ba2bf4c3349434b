/*
 * Runs as a foreground service whose notification shows the statusbar_controller layout; tapping
 * that view sends a broadcast to ControllerReceiver. The static isRunning flag is true from
 * onCreate to onDestroy so other code can check whether the service is alive. The service cannot
 * be bound.
 */
package kr.caldatix.apps.deemocover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

public class StatusBarControllerService extends Service {

    /**
     * Static, so it is shared across the process and does not need an instance to be read.
     */
    static boolean isRunning = false;
    RemoteViews remoteViews;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        Notification.Builder notificationBuilder;
        // Before O no channel is needed; from O on, a notification must name a channel, which is
        // created once with minimum importance and found by its id later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this);
        } else {
            final String CHANNEL_ID = "controllerNotification";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, "컨트롤러 알림", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);

        }
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        remoteViews = new RemoteViews(getPackageName(), R.layout.statusbar_controller);
        Intent intent = new Intent(this, ControllerReceiver.class);
        // Uses request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.statusbar_controller, pendingIntent);
        notificationBuilder.setContent(remoteViews);
        int notificationId = 3721;
        // getNotification is the older builder call for build(); startForeground shows the
        // notification with this fixed id.
        startForeground(notificationId, notificationBuilder.getNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service does not support binding.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
