/*
 * Runs the feedback page of SettingsActivity against a CloudServer that is started before each
 * test and stopped after it, checking the bodies collected in server.feedback. crash() seeds
 * DropBox entries timed against one fixed now. send() fills the form, clicks 发送 and returns the
 * status TextView, which the tests poll with Cloud.until.
 */
package app.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.DropBoxManager;
import android.widget.*;

import java.util.List;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.minimap.task.WindowRecord;
import cloud.Cloud;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {
    CloudServer server;
    SettingsActivity activity;
    long now = System.currentTimeMillis();

    @Before
    public void up() throws Exception {
        server = Cloud.start();
        activity = Cloud.open("feedback");
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * The entry's time is now minus ago, so a larger ago means an older entry.
     */
    void crash(String tag, long ago, String text) {
        shadowOf(activity.getSystemService(DropBoxManager.class)).addData(tag, now - ago, text.getBytes());
    }

    /**
     * The first EditText on the page takes the text and the second the contact; the first CheckBox
     * sets whether diagnostics are sent along.
     */
    TextView send(String text, String contact, boolean diag) {
        List<EditText> fields = Cloud.find(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(text);
        fields.get(1).setText(contact);
        Cloud.find(activity.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(diag);
        assertTrue(Cloud.click(activity, "发送"));
        return ((FeedbackPage) activity.page).status;
    }

    @Test
    public void pageSendsTextContactAndDiagnostics() throws Exception {
        ShadowProcess.setUid(1000); // the system uid may read DropBox
        crash("system_server_watchdog", 60000, "Blocked in handler on main thread");
        TextView status = send("桌面卡了", "138", true);
        Cloud.until(() -> status.getText().toString().startsWith("发出去了"));
        Map<String, Object> body = server.feedback.get(0);
        assertEquals("桌面卡了", body.get("text"));
        assertEquals("138", body.get("contact"));
        assertEquals("sideload", body.get("channel"));
        assertTrue((String) body.get("diag"), ((String) body.get("diag")).contains("系统卡死（system_server_watchdog）\nBlocked in handler"));

        // With the server stopped, the send fails and the status starts with 没发出去：.
        server.stop();
        send("再来一条", "", false);
        Cloud.until(() -> status.getText().toString().startsWith("没发出去："));
    }

    @Test
    public void crashesAreGroupedRankedAndCutToTheBudget() throws Exception {
        ShadowProcess.setUid(1000);
        // A window made in-process while privileged (dumpsys gives no report here).
        WindowRecord window = QuasanorApp.instance.windows.backend.createDisplay("pip", 320, 240, 160, null);
        // Two header lines and twenty "at x" lines come first, then LINE13 as the 23rd line; its
        // absence below shows that each entry is cut before that line.
        String other = "Process: com.other.app\nSubject: boom\n" + "at x\n".repeat(20) + "LINE13\n";
        crash("data_app_crash", 50000, other);
        crash("data_app_crash", 40000, other);
        String tomb = ">>> /system/bin/surfaceflinger <<<\nsignal 11 (SIGSEGV)\n";
        crash("SYSTEM_TOMBSTONE", 30000, tomb);
        crash("SYSTEM_TOMBSTONE", 20000, tomb);
        crash("SYSTEM_RESTART", 10000, "y".repeat(3000)); // more than the budget leaves
        crash("data_app_crash", 5000, "Process: " + activity.getPackageName() + "\nSubject: own\n");
        // A prefix of 61440 - 2500 = 58940 characters leaves about 2500 for the crash section.
        // That is less than the 3000-character SYSTEM_RESTART entry needs, so it is the one group
        // counted as left out.
        String prefix = "p".repeat(61440 - 2500);
        FeedbackPage page = (FeedbackPage) activity.page;
        new FeedbackTask(page, true, prefix, "t", null).run();
        String crashes = ((String) server.feedback.get(0).get("diag")).substring(prefix.length());
        assertTrue(crashes, crashes.contains("原生崩溃（SYSTEM_TOMBSTONE）共 2 次") && crashes.contains("应用崩溃（data_app_crash）共 2 次"));
        assertFalse(crashes.contains("LINE13") || crashes.contains("yyy"));
        assertTrue(crashes.endsWith("（还有 1 组放不下）\n"));
        // Groups come newest first: the own-app crash at 5 s ago, the tombstones at 20 and 30 s,
        // the other app at 40 and 50 s.
        int own = crashes.indexOf("Subject: own"), sf = crashes.indexOf("surfaceflinger"); // newest first
        assertTrue(own > 0 && own < sf && sf < crashes.indexOf("com.other.app"));

        // Not privileged, no service: the window section is the placeholder and DropBox is not read.
        ShadowProcess.setUid(10100);
        new FeedbackTask(page, true, "", "t", null).run();
        assertEquals("系统窗口记录（画中画那几块屏）：\n（Shizuku 没连上，读不到系统窗口记录）\n", server.feedback.get(1).get("diag"));
        // Releases the display created at the start of the test.
        window.release();
    }
}
