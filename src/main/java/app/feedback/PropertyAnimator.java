package app.feedback;

import android.animation.ObjectAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Shows a download's progress on a bar (animated) and its outcome on a label. */
public final class PropertyAnimator {
    public final ProgressBar bar;
    public final TextView label;

    public PropertyAnimator(ProgressBar bar, TextView label) {
        this.bar = bar;
        this.label = label;
        bar.setMax(1000);
    }

    /** progress 0..1; error is null on success; done ends the download. */
    public void onProgress(float progress, String error, boolean done) {
        if (error != null) {
            bar.setProgress(0);
            label.setText(error);
            return;
        }
        ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), Math.round(progress * 1000)).setDuration(200).start();
        label.setText(done ? "已下好" : "下载中 " + Math.round(progress * 100) + "%");
    }
}
