/*
 * Shows a 50–100 % page-size slider for the current orientation. reloadSettings reads the stored
 * scale, where a value of 0 or less means full size, and sets the bar and label from it. Dragging
 * only updates the label. Releasing the bar commits the value as both scale components through the
 * editor, then posts a TaskRunnable on the main handler. While attached, the panel listens for
 * configuration changes.
 */
package widget;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dispatch.ActionReceiver;
import app.dispatch.HomeCallbacks;
import app.dispatch.TaskRunnable;
import cn.elrerex.launcher.HomeActivity;
import config.LauncherConfig;
import quasanor.launcher.BuildInfo;

/** Page size for the current orientation (50..100 %), kept in the config's scale values. */
public class GraphicsPanel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public final HomeCallbacks host;
    public final TextView label;
    public final SeekBar bar;
    public final ActionReceiver receiver = new ActionReceiver(this, 3);

    public GraphicsPanel(HomeCallbacks host) {
        super(host.home);
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(32, 24, 32, 24);
        label = new TextView(host.home);
        bar = new SeekBar(host.home);
        // Progress 0..50 stands for 50..100 %.
        bar.setMax(50);
        addView(label);
        addView(bar);
        reloadSettings();
        bar.setOnSeekBarChangeListener(this);
    }

    /** Scale of the current orientation; 0 (never set) means full size. */
    public static float scaleOf(HomeActivity home) {
        LauncherConfig c = home.configStore.current();
        float s = home.landscape ? c.landscapeScaleX : c.portraitScaleX;
        return s <= 0 ? 1f : s;
    }

    public void reloadSettings() {
        // Example: scale 0.75 gives p = 75 and progress 25; SeekBar clamps values outside 0..50.
        int p = Math.round(scaleOf(host.home) * 100);
        bar.setProgress(p - 50);
        label.setText((host.home.landscape ? "横屏" : "竖屏") + "页面大小：" + p + "%");
    }

    /** Hands the saved scale to the page renderer. */
    public void applySettings() {
        host.home.renderer.scale = scaleOf(host.home);
        reloadSettings();
    }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        // The label loses its orientation prefix while dragging, until reloadSettings sets it
        // again.
        if (fromUser) label.setText("页面大小：" + (progress + 50) + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {
        // Example: progress 30 gives a scale of 0.8.
        float v = (s.getProgress() + 50) / 100f;
        host.home.editor.commit(null, v, v);
        HomeActivity.mainHandler.post(new TaskRunnable(21, this, host));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BuildInfo.registerReceiver(getContext(), receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in onAttachedToWindow.
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
