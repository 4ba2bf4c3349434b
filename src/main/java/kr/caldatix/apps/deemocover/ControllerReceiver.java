/*
 * Each broadcast toggles the overlay service, using CoverService.isRunning to pick the direction:
 * running means stop, otherwise start. When MainActivity's switch exists, the receiver flips that
 * switch and does not call stopService or startService itself.
 */
package kr.caldatix.apps.deemocover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ControllerReceiver extends BroadcastReceiver {

    public ControllerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CoverService.class);

        if(CoverService.isRunning) {
            if(MainActivity.serviceControllerCompat != null) //Update UI
                MainActivity.serviceControllerCompat.setChecked(false);
            else
                context.stopService(serviceIntent);
        }
        else if(!CoverService.isRunning) {
            if(MainActivity.serviceControllerCompat != null) //Update UI
                MainActivity.serviceControllerCompat.setChecked(true);
            else
                context.startService(serviceIntent);
        }
    }
}
