package com.ralvezo.itzymusicfree.app;

import android.content.Context;

/** Looks up the titles of the app's activities. */
final class ActivityTitles {
    /**
     * Returns the title of the activity at the given index of R.array.activity_000_classes: the
     * string "<class name>_activity_title". For -1, an index outside the list or a class without
     * such a string, the app's name (R.string.app_name) is returned.
     */
    static String getTitle(Context context, int index) {
        // The list is read on every call, so the title always follows the current resources.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no string has that name, for example
            // "Audio564902_activity_title".
            int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        // Reached for -1, an index past the list, or a missing title string.
        return context.getString(R.string.app_name);
    }
}
