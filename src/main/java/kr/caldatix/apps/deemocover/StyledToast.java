package kr.caldatix.apps.deemocover;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper. Callers never call show(), so makeText shows the toast itself.
 */
public class StyledToast {

    public static void makeText(Context context, int resId, int duration) {
        makeText(context, context.getResources().getString(resId), duration);
    }

    public static void makeText(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
