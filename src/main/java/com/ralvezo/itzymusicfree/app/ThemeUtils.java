package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads resources and colours from a context's theme. */
final class ThemeUtils {
    /** Returns the resource id that the theme attribute points at, or 0 when the theme has none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a reference is followed to the last resource. An
        // attribute holding a plain value rather than a resource can leave resourceId 0 even when
        // this returns true.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Returns a context that uses the given theme on top of the context's own. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, which the music controls are drawn in. */
    static int getControlColor(Context context) {
        // Read from the context's theme; Color.BLACK is used when the theme does not set the
        // attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        // Recycled right after reading; a must not be used after this.
        a.recycle();
        return color;
    }

    /**
     * The colour of controls that are switched off: the theme's secondary text colour, or the
     * control colour at half its alpha when the theme has none.
     */
    static int getInactiveColor(Context context, int controlColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color;
        if (a.hasValue(0)) {
            color = a.getColor(0, controlColor);
        } else {
            // Keeps RGB and halves alpha: 0xFF202020 becomes 0x7F202020, and 0x80FFFFFF becomes
            // 0x40FFFFFF.
            color = (controlColor & 0x00FFFFFF) | ((Color.alpha(controlColor) / 2) << 24);
        }
        a.recycle();
        return color;
    }

    /** Returns the colour of the theme attribute (a colour or a colour resource), 0 when none. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // For a colour state list, getColor gives its default colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
