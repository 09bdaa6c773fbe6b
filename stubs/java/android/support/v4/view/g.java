// Stand-in for the Android support library's menu item helper (obfuscated as g): hands the work
// to the framework's MenuItem action view, showing a framework ProgressBar in it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    /**
     * Shows an indeterminate progress spinner in place of the item. A MenuItem does not hand out
     * its menu's context, so the spinner is made with the application's context.
     */
    public static void b(MenuItem item) {
        ProgressBar progressBar = new ProgressBar(ActivityThread.currentApplication(), null,
                android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }

    /** Removes the spinner, so the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
