/*
 * Only shows the activity_opensource layout and does nothing else.
 */
package kr.caldatix.apps.deemocover;

import android.app.Activity;
import android.os.Bundle;

public class OpenSourceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);
    }
}
