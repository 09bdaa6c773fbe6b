/*
 * Robolectric tests, drawing through native graphics, that check the first screen and
 * AspectRatioImageView's measurement. The first test opens the app through AppHost and reads the
 * action bar, playlist rows, control visibility and texts, and the logged exceptions, then stops
 * the host. The second builds a bare Activity and gives the image view attributes that point at a
 * parent FrameLayout carrying the id recycler. It then measures that parent at exactly 400x300 and
 * checks the size the image takes.
 */
package com.ralvezo.itzymusicfree.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's first screen, opened the way AppStart opens it, and AspectRatioImageView's sizing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreenTest {

    @Test
    public void opensWithThePlaylistAndStoppedControls() {
        AppHost host = AppHost.open(null);
        Audio564902 activity = host.activity();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals("Music", String.valueOf(activity.getActionBar().getTitle()));
        // Each contains check passes the whole row list as its failure message, so a failure shows
        // what was actually listed; other rows may appear alongside these three.
        List<String> rows = host.rows();
        assertTrue(rows.toString(), rows.contains("Welcome Tone"));
        assertTrue(rows.toString(), rows.contains("Sample Song"));
        assertTrue(rows.toString(), rows.contains("Local Radio Live"));
        assertTrue(host.onView(R.id.play).isShown());
        // Stopped controls: play is on screen while pause is GONE, not merely invisible.
        assertEquals(View.GONE, host.onView(R.id.pause).getVisibility());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals("0:00", host.text(R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), host.text(R.id.track_title));
        // Comparing the list's text with "[]" puts any logged exception into the failure message.
        assertEquals("[]", host.exceptions().toString());
        host.stop();
    }

    /**
     * Target 400x300, widthRatio 0.5: the limits are 200x300, and a 600x400 image scaled to fit
     * them (ratio 1/3) is 200x133.
     */
    @Test
    public void aspectRatioImageViewFollowsTheTargetRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .addAttribute(R.attr.targetViewId, "@id/recycler")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        // The parent gets the id that targetViewId names, so it is the 400x300 target the image
        // sizes itself against.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        // For the 600x400 bitmap, the height limit allows 300/400 = 0.75 and the width limit
        // allows 1/3; the tighter 1/3 applies, and 400/3 = 133.3 gives 133.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        parent.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Measuring the parent with EXACTLY specs measures the image as its child without
        // attaching anything to a window.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(133, image.getMeasuredHeight());
    }
}
