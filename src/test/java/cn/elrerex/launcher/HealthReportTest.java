/*
 * Opens the settings activity on its health page and rebuilds the diagnostic items directly, then
 * checks every item's row: the title reads as a status mark plus the item title, in that status's
 * colour, and the copy button puts a report containing every title on the clipboard.
 */
package cn.elrerex.launcher;

import static app.feedback.PermissionsPageTest.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.diagnostics.DeviceDiagnostics;
import app.ui.Ui;
import report.ReportItem;

/** 体检报告 in SettingsActivity: one row per item, marked and coloured by status, and the copy button. */
@RunWith(RobolectricTestRunner.class)
public class HealthReportTest {

    @Test
    public void rowsFollowTheStatusAndTheReportIsCopied() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "health")).setup().get();
        LinearLayout list = (LinearLayout) a.body.getChildAt(0);
        ArrayList<ReportItem> items = DeviceDiagnostics.collectDeviceInfo(a);
        assertTrue(items.size() > 3);
        String[] marks = {"✓", "!", "✗", "·"};
        int[] colors = {Ui.onColor, Ui.warnColor, Ui.offColor, Ui.bodyColor};
        for (int i = 0; i < items.size(); i++) {
            ReportItem it = items.get(i);
            // Statuses outside 0..3 fall back to index 3, so an item with status 7 is expected as
            // "· " plus its title in the body colour.
            int s = it.status >= 0 && it.status < 4 ? it.status : 3;
            // Child 0 of the list is not an item row, hence i + 1; the first child of each row is
            // its title view.
            TextView title = (TextView) ((ViewGroup) list.getChildAt(i + 1)).getChildAt(0);
            assertEquals(marks[s] + " " + it.title, title.getText().toString());
            assertEquals(colors[s], title.getCurrentTextColor());
        }
        click(list, "复制报告");
        String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        for (ReportItem it : items) assertTrue(it.title, copied.contains(it.title));
    }
}
