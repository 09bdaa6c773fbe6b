/*
 * Opens the app through AppHost, then walks the visible state and prints it line by line. It pairs
 * each playlist title with the description at the same index, sorts the control buttons into shown
 * and hidden, and renders the window's decor view into a bitmap saved as PNG. Logged exceptions
 * are printed last, then the host is stopped.
 */
package com.ralvezo.itzymusicfree.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The README's start: opens the app in its host (AppHost), prints the texts on screen and writes
 * a picture of the screen to target/screen.png. Its name keeps it out of `mvn test`; run it with
 * `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AppHost host = AppHost.open(null);
        Audio564902 activity = host.activity();
        System.out.println("Activity: " + activity.getClass().getName());
        // The title is quoted, and " (hidden)" is added only when the action bar is not showing.
        System.out.println("Action bar: \"" + activity.getActionBar().getTitle() + "\""
                + (activity.getActionBar().isShowing() ? "" : " (hidden)"));
        System.out.println("Playlist:");
        List<String> titles = host.rows();
        // Descriptions are read from the track_row_description views and indexed by each title's
        // position, so the loop expects at least as many descriptions as titles, in the same
        // order.
        List<String> descriptions = host.rows(R.id.track_row_description);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("  " + (i + 1) + ". " + titles.get(i) + " - " + descriptions.get(i));
        }
        System.out.println("Music controls: \"" + host.text(R.id.track_title) + "\"  "
                + host.text(R.id.time_current) + " / " + host.text(R.id.time_total));
        // The six control ids are checked in this order, so the printed names keep it.
        int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder();
        StringBuilder hidden = new StringBuilder();
        for (int id : buttons) {
            // isShown is false when the view or any ancestor is not visible; the printed name is
            // the id's resource entry name, such as "play".
            StringBuilder list = host.onView(id).isShown() ? shown : hidden;
            list.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println("Buttons shown:" + shown + "; hidden:" + hidden);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size, and draw renders the whole
        // window into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so it lands in target/ when run from the
        // project root; try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        List<String> exceptions = host.exceptions();
        // An empty list prints "none"; otherwise the list itself is printed.
        System.out.println("Exceptions logged: " + (exceptions.isEmpty() ? "none" : exceptions));
        host.stop();
    }
}
