/*
 * Stand-in for the Android support library's AppCompatActivity (served only from Google's
 * repository): the framework's Activity, its fragment manager as the support one.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
