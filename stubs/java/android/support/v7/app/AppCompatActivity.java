// Stand-in for the Android support library's AppCompatActivity: hands the work to the
// framework's android.app.Activity (its own action bar and non-configuration instance).
package android.support.v7.app;

import android.app.Activity;

/**
 * Each call wraps the framework bar in a new object; AppCompat returns its one own bar.
 */
public class AppCompatActivity extends Activity {

    /** The framework's action bar of this activity, wrapped; null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) return null;
        return new ActionBar(actionBar);
    }

    /**
     * The framework asks for this on a configuration change; the subclass's custom instance is
     * what gets kept.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Nothing is kept unless a subclass returns something. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
