// Stand-in for the Android support library's ActionBar: hands the work to the framework's
// android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title from a string resource. */
    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }

    /** Shows the bar. */
    public void show() {
        actionBar.show();
    }
}
