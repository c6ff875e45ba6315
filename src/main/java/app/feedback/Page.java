package app.feedback;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/** 设置里的一页：挂在一个 Activity 上，能弹一句提示。 */
public class Page {
    public final Activity activity;

    public Page(Activity activity) {
        this.activity = activity;
    }

    /** Result of an activity this page started (or of the built-in file picker). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void showMessage(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
