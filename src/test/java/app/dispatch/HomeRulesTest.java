/*
 * Each test takes one part of the running app, from QuasanorApp.instance or a freshly built
 * HomeActivity, feeds it inputs and reads its fields or files back.
 */
package app.dispatch;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import config.LauncherConfig;
import voice.VoiceAssistant;

/** Rules under the home's jobs: scale clamping, lyric trimming, token entries, audio frames. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Test
    public void scalesAreClampedPerOrientationAndZeroClearsBoth() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LauncherConfig c = home.configStore.current();
        home.landscape = false;
        // In portrait, 1.4 for x comes back as 1.0 while 0.6 stays; put(0, null) in landscape
        // leaves that pair at 1.0.
        home.editor.commit(null, 1.4f, 0.6f);
        home.landscape = true;
        home.editor.put(0, null);
        assertEquals("1.0 0.6 1.0 1.0", c.portraitScaleX + " " + c.portraitScaleY + " " + c.landscapeScaleX + " " + c.landscapeScaleY);
        // A negative y of -0.2 in landscape ends with all four scales at 0.0, so the portrait pair
        // is cleared as well.
        home.editor.commit(null, 0.7f, -0.2f);
        assertEquals("0.0 0.0 0.0 0.0", c.portraitScaleX + " " + c.portraitScaleY + " " + c.landscapeScaleX + " " + c.landscapeScaleY);
    }

    @Test
    public void lyricCacheTrimsTheOldestAndASavedLyricDropsItsMiss() throws Exception {
        LyricCache cache = QuasanorApp.instance.lyrics;
        File dir = (File) cache.store;
        cache.setOffFlag("k", true);
        assertTrue(new File(dir, "k.off").exists());
        cache.saveMiss("k", 2);
        for (int i = 0; i < 801; i++) new File(dir, "m" + i + ".miss").createNewFile();
        // Modification times of 0, 1 s, up to 800 s make m0 the oldest and k.miss, written just
        // now, the newest of the 802 .miss files; the trim removes only m0 and m1.
        for (int i = 0; i < 801; i++) new File(dir, "m" + i + ".miss").setLastModified(i * 1000L);
        cache.trimOldest();
        assertFalse(new File(dir, "m0.miss").exists() || new File(dir, "m1.miss").exists());
        assertTrue(new File(dir, "m2.miss").exists() && new File(dir, "k.miss").exists());
        cache.saveLyric("k", "[00:01]你好", null, true);
        assertFalse(new File(dir, "k.miss").exists());
    }

    @Test
    public void tokenEntriesAllowTwoTakesAndExpire() {
        LyricCache e = new LyricCache();
        e.addEntry(24, 7L, 1000);
        e.addEntry(24, 8L, 1000);
        // Key 9 was never added, so an exact take fails; with the key-only flag the same call
        // succeeds by taking an entry under 24, here 7.
        assertFalse(e.takeEntry(24, 9L, false, 0, 1500));
        assertTrue(e.takeEntry(24, 9L, true, -1, 1500));
        assertTrue(e.takeEntry(24, 7L, false, 0, 1500));
        // Both takes of 7 are used: the key alone now finds 8, which expires at 3000.
        assertTrue(e.takeEntry(24, 9L, true, -1, 1500));
        assertFalse(e.takeEntry(24, 8L, false, 0, 3000));
    }

    @Test
    public void audioFramesKeepAHistoryOf30AndAHoldSendsNothing() {
        VoiceAssistant va = VoiceAssistant.get(QuasanorApp.instance);
        va.state = 2;
        va.buffering = true;
        va.holdUntil = SystemClock.elapsedRealtime() + 60_000;
        // After 35 frames under a hold, the history keeps only the last 30, so its first seq is
        // frameSeq - 29, and nothing reaches recording or pending.
        for (int i = 0; i < 35; i++) va.sink.appendAudio(new byte[]{1, 2}, -30);
        assertEquals(va.frameSeq - 29, va.frames.peekFirst().seq);
        assertEquals(0, va.recording.size() + va.pending.size());
        va.holdUntil = 0;
        // With the hold cleared, one more frame keeps the history at 30 and leaves 1 pending and 2
        // recording; the level of 5 is only seen after the main looper runs.
        va.sink.appendAudio(new byte[]{1, 2}, -30);
        assertEquals(30, va.frames.size());
        assertEquals("1 2", va.pending.size() + " " + va.recording.size());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, va.level);
        va.state = 0;
    }
}
