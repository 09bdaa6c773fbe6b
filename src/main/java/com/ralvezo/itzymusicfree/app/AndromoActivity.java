package com.ralvezo.itzymusicfree.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. onCreate lets the subclass set its content view, and once the
 * subclass has built its views (onPostCreate) the theme's colours are handed to
 * applyToolbarColors.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag worked out once and then kept: isSet tells whether value holds the result yet. */
    static class CachedFlag {
        /**
         * False until value has been worked out; before then value means nothing.
         */
        boolean isSet;
        boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, as AppCompatActivity needs before a content view is set.
        initContentView();
    }

    /**
     * The subclass's onCreate has found its views by now. The theme's colorPrimary becomes the
     * background colour (-1 when the theme has none, which leaves the background as it is); the
     * action button colour is -1, which means the theme's control colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        TypedValue value = new TypedValue();
        // False when the theme does not define colorPrimary, and then ThemeUtils is not asked for
        // it.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            backgroundColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        }
        // Runs after super.onPostCreate, when the subclass's views exist and can be coloured.
        applyToolbarColors(backgroundColor, -1);
    }

    /** Whether this activity shows ads. There are none unless a subclass says otherwise. */
    protected boolean isAdEnabled() {
        return false;
    }

    /** Sets the activity's content view; called from onCreate. */
    protected abstract void initContentView();

    /** Loads the activity's ads again. The base has no ads to load. */
    public void reloadAds() {
    }

    /** The kind of activity, such as "Audio". */
    protected abstract String getActivityType();

    /** The title shown for this activity. */
    protected abstract String getActivityTitle();

    /** The class names of the app's activities (without the package). */
    public abstract String[] getActivityClasses();

    /**
     * Ends the subclass's onCreateOptionsMenu once it has filled the menu. Returns true so the
     * menu is shown.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returning false here would keep the menu from being shown.
        return true;
    }

    /**
     * Applies the theme's colours to the subclass's views: logoTextColor is the background colour
     * and actionButtonColor the control colour, -1 meaning "leave it to the theme". The base has no
     * views to colour.
     */
    protected void applyToolbarColors(int logoTextColor, int actionButtonColor) {
    }
}
