package kr.caldatix.apps.deemocover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStoredValues() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Utils.PREFERENCE_NAME, 0).edit()
                .putInt("height", 150).putString("color", "1E90FF").putString("text", "hello").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.height_controller)).getProgress());
        assertEquals("150", ((TextView) activity.findViewById(R.id.height_value)).getText().toString());
        assertEquals("1E90FF", ((EditText) activity.findViewById(R.id.color_controller)).getText().toString());
        assertEquals("hello", ((EditText) activity.findViewById(R.id.text_controller)).getText().toString());
    }
}
