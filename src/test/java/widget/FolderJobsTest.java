package widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.elrerex.launcher.HomeActivity;
import job.BaseJob;

/** The home's folder grouping runs as a JobRunner job (TaskRunnable default). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FolderJobsTest {
    @Test
    public void groupingIsRefusedWhileAJobRunsAndAFailedJobFreesTheRunner() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.pages.openApps();
        FolderPanel panel = (FolderPanel) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        CountDownLatch release = new CountDownLatch(1);
        assertTrue(FolderPanel.jobs.submit(new BaseJob() {
            public void execute() throws Exception {
                release.await();
                throw new IllegalStateException("job failed");
            }
        }));
        String before = panel.hint.getText().toString();
        panel.getChildAt(2).performClick();
        assertEquals(before, panel.hint.getText().toString());
        release.countDown();
        for (int i = 0; i < 100 && FolderPanel.jobs.busy.get(); i++) Thread.sleep(10);
        panel.getChildAt(2).performClick();
        assertEquals("正在分组…", panel.hint.getText().toString());
        for (int i = 0; i < 150 && !panel.hint.getText().toString().startsWith("建好了"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(panel.hint.getText().toString().startsWith("建好了"));
    }
}
