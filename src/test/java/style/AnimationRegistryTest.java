package style;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.widget.*;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.feedback.PropertyAnimator;
import cloud.Cloud;
import quasanor.launcher.AccessoryRef;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AnimationRegistryTest {
    final Application app = RuntimeEnvironment.getApplication();

    TextView request(String id) {
        TextView label = new TextView(app);
        AnimationRegistry.request(app, new AccessoryRef(id), new PropertyAnimator(new ProgressBar(app), label));
        return label;
    }

    @Test
    public void fontIsStoredOrTheFailureIsReported() throws Exception {
        CloudServer server = Cloud.start();
        byte[] font = {0, 1, 0, 0, 42};
        Cloud.file(server, "fonts/kaiti.ttf", font);
        TextView done = request("kaiti");
        assertEquals("下载中 0%", done.getText().toString());
        TextView missing = request("lishu");
        Cloud.until(() -> "已下好".contentEquals(done.getText()) && "还没上线，过两天再来".contentEquals(missing.getText()));
        assertArrayEquals(font, Files.readAllBytes(AnimationRegistry.file(app, new AccessoryRef("kaiti")).toPath()));
        assertTrue(AnimationRegistry.pending.isEmpty() && AnimationRegistry.listeners.isEmpty());

        server.stop();
        TextView offline = request("heiti");
        Cloud.until(() -> "没下下来，检查一下网络再试".contentEquals(offline.getText()));
        // Once stored, the font is reported at once without the server.
        assertEquals("已下好", request("kaiti").getText().toString());
    }

    @Test
    public void pickedAnimationIsFetchedWithItsProgressOnThePage() throws Exception {
        CloudServer server = Cloud.start();
        Cloud.file(server, "fonts/slide.ttf", new byte[] {1});
        settings.SettingsPage page = Cloud.open("dock").page;
        click(row(page, "切换动画"), "滑动");
        Cloud.until(() -> text(page.container).contains("已下好"));
        click(row(page, "切换动画"), "缩放");
        Cloud.until(() -> text(page.container).contains("还没上线，过两天再来"));
        server.stop();
    }
}
