package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

/**
 * Stand-in for the Android support library's AppCompatActivity: its action bar and fragment
 * manager are the framework's.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // This returns the framework bar, not the library's own ActionBar type.
        return getActionBar();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
