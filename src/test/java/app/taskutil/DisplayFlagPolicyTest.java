/*
 * Tests DisplayFlagPolicy's static helpers and the home grid sizing reached through HomeActivity.
 * Snap, rescale, clamp and closest-delta are checked with fixed numbers. Grid sizes come from
 * LyricCache.computeMinLines after grid.measure at given pixel sizes and orientation. Help text
 * loads from files/help.txt only when its version line is higher than the bundled one and the file
 * is under a size cap. The focus watch reports an activity whose window gets no focus within 3
 * seconds.
 */
package app.taskutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dispatch.LyricCache;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import config.TaskConfig;

/** DisplayFlagPolicy's public calls: snapping, grid sizes for the home's Grid, help text, focus watch. */
@RunWith(RobolectricTestRunner.class)
public class DisplayFlagPolicyTest {

    @Test
    public void snapZonesRescaleClampAndClosestDelta() {
        // 100 maps to 100/900, while 750 gives the full 1.
        assertEquals(100f / 900, DisplayFlagPolicy.computeSnapFraction(100, 200, 900), 1e-6);
        assertEquals(1f, DisplayFlagPolicy.computeSnapFraction(750, 200, 900), 1e-6);
        assertEquals(0.333f, DisplayFlagPolicy.rescaleFraction(0.3f, 1000, 500), 1e-6);
        // 0.9 comes back as 0.8, so the rescaled fraction is capped.
        assertEquals(0.8f, DisplayFlagPolicy.rescaleFraction(0.9f, 1000, 500), 1e-6);
        assertEquals(700f, DisplayFlagPolicy.computeClampedPosition(0.9f, 200, 1000), 1e-4);
        // 10 and 14 are 4 apart but 50 and 48 only 2, so the result is delta -2 with the matched
        // value 48; 10 and 16 are 6 apart, more than 5, so nothing matches and null is returned.
        assertArrayEquals(new float[]{-2, 48}, DisplayFlagPolicy.findClosestDelta(new float[]{10, 50}, new float[]{14, 48}, 5), 0);
        assertNull(DisplayFlagPolicy.findClosestDelta(new float[]{10}, new float[]{16}, 5));
    }

    @Test
    public void homeGridSizesSlotsBySpanAndPixels() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Four slots: one with only a package, two with name lists of two and one entries, and a
        // null slot.
        home.configStore.edit(c -> c.slots = new TaskConfig[]{TaskConfig.of(null, "com.a"),
                TaskConfig.of(Arrays.asList("clock", "media"), null), TaskConfig.of(Arrays.asList("media"), null), null});
        LyricCache lines = home.pages.grid.lines;
        home.pages.grid.measure(580, 1180, 20, false);   // 50 px cells: the spans win
        int[] want = {9, 6, 12, 3, 6, 5, 3, 3};
        // Index i reads slot i / 2 with the flag i % 2 == 0, so want holds each slot's pair in
        // turn: slot 0 gives 9 and 6, slot 3 (null) gives 3 and 3.
        for (int i = 0; i < 8; i++) assertEquals(want[i], lines.computeMinLines(i / 2, i % 2 == 0));
        home.pages.grid.measure(220, 460, 20, false);    // 20 px cells: the pixel size wins
        // With 20 px cells slot 0's first value rises from 9 to 17.
        assertEquals(17, lines.computeMinLines(0, true));
        home.landscape = true;                            // the app span turns
        home.pages.grid.measure(2380, 1180, 20, true);
        // In landscape at the wider size slot 0's first value drops to 6.
        assertEquals(6, lines.computeMinLines(0, true));
    }

    @Test
    public void helpTextNewerCopyWinsWithSizeCap() throws Exception {
        QuasanorApp app = QuasanorApp.instance;
        File up = new File(app.getFilesDir(), "help.txt");
        // The first line holds the version (2 here, above the bundled one); a "# " line starts a
        // topic whose body is the following text.
        Files.write(up.toPath(), "版本：2\n# 新\n正文\n".getBytes("UTF-8"));
        // Clearing instance makes getInstance load again instead of returning a cached object.
        DisplayFlagPolicy.instance = null;
        HelpConfig help = DisplayFlagPolicy.getInstance(app);
        assertEquals("正文", help.topics.get("新"));
        up.delete();
        // Deleting the file doesn't affect the cached instance; getInstance still returns the same
        // object.
        assertSame(help, DisplayFlagPolicy.getInstance(app));
        Files.write(up.toPath(), "版本：1\n# 新\n".getBytes("UTF-8"));   // equal: bundled wins
        assertTrue(DisplayFlagPolicy.loadHelpConfig(app).topics.containsKey("画中画窗口"));
        // 530000 characters after the version line exceed the size cap, so even version 9 is
        // ignored and the bundled version 1 loads.
        char[] big = new char[530_000];
        Arrays.fill(big, 'x');
        Files.write(up.toPath(), ("版本：9\n" + new String(big)).getBytes("UTF-8"));
        assertEquals(1, DisplayFlagPolicy.loadHelpConfig(app).version);
    }

    @Test
    public void windowFocusWatchReportsWindowWithoutFocus() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ArrayList<String> log = new ArrayList<>();
        DisplayFlagPolicy.watchWindowFocus(c.get(), log::add);
        // idleFor advances the main looper's clock by 3 s and runs the watch's delayed check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("[HomeActivity 的窗口 3 秒没拿到焦点]", log.toString());
        // Here the window gains focus within the 3 s, so nothing more is logged even though it
        // loses focus again.
        DisplayFlagPolicy.watchWindowFocus(c.get(), log::add);
        c.windowFocusChanged(true);
        c.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, log.size());
    }
}
