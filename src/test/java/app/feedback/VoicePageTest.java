/*
 * Tests the voice page's sample preview and voice choice against a CloudServer started through the
 * Cloud helpers. Two tiny sample files are put on the server, fetched once into the cache and
 * registered with ShadowMediaPlayer, so preparing a player on those URLs succeeds. A signed-in
 * non-member hears a sample, but the choice is refused with a toast. Once the server marks the
 * device hash as a member, a reopened page saves the choice and stops the old preview. A screen
 * off/on pair checks the wake-word status, and a third sample with no media info drops the player.
 */
package app.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import cloud.Cloud;
import cn.elrerex.launcher.QuasanorApp;
import net.Http;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class VoicePageTest {
    /**
     * Opens the list through the button text and presses item "which" in the latest AlertDialog,
     * so each call acts on the newest dialog only.
     */
    static void choose(VoicePage page, int which) {
        assertTrue(Cloud.click(page.activity, "试听、选音色"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void samplePlaysFromTheServerAndOnlyAMembersChoiceIsSaved() throws Exception {
        CloudServer server = Cloud.start();
        Cloud.signIn();
        QuasanorApp app = QuasanorApp.instance;
        for (int id = 1; id <= 2; id++) { // samples the stand-in serves; the player (a shadow) accepts them
            String url = Http.url("https://update.launcher.example/voice-samples/" + id + ".mp3");
            // Three ID3 header bytes are all the file holds; the player is a shadow and doesn't
            // decode it.
            Cloud.file(server, "voice-samples/" + id + ".mp3", new byte[] {'I', 'D', '3'});
            Http.download(url, new File(app.getCacheDir(), id + ".mp3"), null);
            // The 1000 and 0 are the sample's duration and preparation delay in ms for
            // ShadowMediaPlayer.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        VoicePage first = (VoicePage) Cloud.open("voice").page;
        Cloud.until(() -> first.assistant.offReason.startsWith("不是会员"));
        choose(first, 1);
        MediaPlayer player = first.assistant.previewPlayer;
        Cloud.until(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("云端音色是会员功能，开通会员后可用", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.configs.current().voiceId);

        server.setMember(app.account.deviceHash(), true); // the purchase; the page asks again when opened
        VoicePage page = (VoicePage) Cloud.open("voice").page;
        Cloud.until(() -> page.assistant.member);
        choose(page, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // the first preview stopped
        assertEquals(2, app.configs.current().voiceId);
        // The screen going off and on again reopens the microphone: no restart counted.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        page.assistant.recorder.frameCount = 1;
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_ON));
        PermissionsPageTest.idle();
        String wake = page.assistant.wakeStatus();
        // Listening is stopped before the assert, so it ends even when the check fails.
        page.assistant.stopListening("");
        assertTrue(wake, wake.startsWith("在听唤醒词") && !wake.contains("重开过"));

        choose(page, 3); // no playable sample: the player is dropped and the page says so (PageTask 3)
        assertNull(page.assistant.previewPlayer);
        assertEquals("试听没放出来，看看网络再试", ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
