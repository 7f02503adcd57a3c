/*
 * Runs ProcessATFCheckTask on a 60x40 screenshot, blue on its left half and green on its right,
 * with a 30x10 mask. It then waits for the task's broadcast and decodes every file in the app's
 * external pictures folder. There must be exactly four, of sizes 60x40, 30x10 and twice 10x10, and
 * the file named in the broadcast must be one of them.
 */
package com.elsano.atxremoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.elsano.atxremoteviewer.data.Const;
import com.elsano.atxremoteviewer.helpers.ProcessATFCheckTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessATFCheckTaskTest {

    @Test public void savesTheScreenshotItsCentreAndThirdsThenBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Left half blue, right half green; the mask is 30x10
        Bitmap screenshot = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.BLUE);
        for (int x = 30; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                screenshot.setPixel(x, y, Color.GREEN);
            }
        }
        Bitmap mask = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);

        // execute runs the task asynchronously, so the test polls until at least one broadcast has
        // been recorded.
        new ProcessATFCheckTask(app).execute(screenshot, mask);
        Start.idleUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Const.BROADCAST_ATF_CHECK, broadcast.getAction());
        File saved = new File(broadcast.getStringExtra("saved_file_path"));
        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(4, files.length);
        assertTrue(Arrays.asList(files).contains(saved));

        List<String> sizes = new java.util.ArrayList<>();
        int blueOnly = 0, greenOnly = 0;
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            sizes.add(png.getWidth() + "x" + png.getHeight());
            // Only the 10x10 files are checked, through their corners (0, 0) and (9, 9). Each
            // counter counts squares that are one colour at both corners, and exactly one square
            // must be blue and one green.
            if (png.getWidth() == 10) {
                int corner = png.getPixel(0, 0);
                blueOnly += corner == Color.BLUE && png.getPixel(9, 9) == Color.BLUE ? 1 : 0;
                greenOnly += corner == Color.GREEN && png.getPixel(9, 9) == Color.GREEN ? 1 : 0;
            }
        }
        // Sorting the strings removes any dependence on listFiles order; "10x10" sorts before
        // "30x10" and "60x40".
        sizes.sort(null);
        assertEquals(Arrays.asList("10x10", "10x10", "30x10", "60x40"), sizes);
        assertEquals(1, blueOnly);
        assertEquals(1, greenOnly);
    }
}
