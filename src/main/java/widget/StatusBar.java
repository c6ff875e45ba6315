/*
 * Shows the clock, date, Wi-Fi bars and battery in a horizontal bar. While the bar is attached, it
 * registers for time, battery and Wi-Fi broadcasts and redraws at once. refresh() reads the Wi-Fi
 * state again, redraws everything and triggers the panel refresher. onBattery stores the level and
 * redraws only while visible. update() writes the stored fields into the four text views, and
 * clock and date change only on a full update.
 */
package widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dispatch.ActionReceiver;
import media.PanelRefresher;
import quasanor.launcher.BuildInfo;

/** Top bar of the home: clock, date, Wi-Fi level and battery. */
public class StatusBar extends LinearLayout {
    public final TextView clock, date, wifi, battery;
    public final ActionReceiver receiver = new ActionReceiver(this, 4);
    public boolean visible;
    /** Wi-Fi bars 0..4, -1 when unknown. */
    public int wifiLevel = -1;
    /**
     * -1 hides the battery text.
     */
    public int batteryPercent = -1;
    public boolean charging;

    public StatusBar(Context ctx) {
        super(ctx);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(24, 8, 24, 8);
        clock = text(ctx, 28, 0);
        date = text(ctx, 14, 1);
        wifi = text(ctx, 14, 0);
        battery = text(ctx, 14, 0);
        update(this, true);
    }

    private TextView text(Context ctx, int sp, float weight) {
        TextView t = new TextView(ctx);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(sp);
        t.setPadding(12, 0, 12, 0);
        t.setSingleLine(true);
        // The date gets zero width and weight 1, so it fills the free space and pushes Wi-Fi and
        // battery to the end.
        addView(t, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return t;
    }

    public void onBattery(Intent i) {
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division floors: level 45 of scale 50 gives 90; a missing level or bad scale
        // gives -1.
        batteryPercent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        // Any non-zero plug type counts as charging.
        charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // While detached, the values are only stored and are drawn by the next update.
        if (visible) update(this, false);
    }

    /** Bars 0..4 for an RSSI; a missing reading gives 0. */
    public static int signalLevel(StatusBar bar, int rssi) {
        // Five levels give 0..4, the same range the bar strip can show.
        return rssi == Integer.MIN_VALUE ? 0 : WifiManager.calculateSignalLevel(rssi, 5);
    }

    /** Redraws the bar; full also re-reads the clock and date. */
    public static void update(StatusBar bar, boolean full) {
        if (full) {
            Date now = new Date();
            bar.clock.setText(clockText(bar.getContext()));
            bar.date.setText(new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(now));
        }
        // The substring length is the bar count: level 3 shows three bars, level 0 shows "WiFi "
        // with none, and -1 shows nothing.
        bar.wifi.setText(bar.wifiLevel < 0 ? "" : "WiFi " + "▂▄▆█".substring(0, bar.wifiLevel));
        bar.battery.setText(bar.batteryPercent < 0 ? "" : (bar.charging ? "充电 " : "电量 ") + bar.batteryPercent + "%");
    }

    /** The time in the user's 12/24-hour choice ("下午3:05" or "15:05"). */
    public static String clockText(Context ctx) {
        // "a" prints the AM/PM marker, which the Chinese locale renders in Chinese.
        return new SimpleDateFormat(DateFormat.is24HourFormat(ctx) ? "HH:mm" : "ah:mm", Locale.CHINA).format(new Date());
    }

    /** Time ticks and other changes: read Wi-Fi again and redraw everything. */
    public void refresh() {
        WifiManager wm = getContext().getApplicationContext().getSystemService(WifiManager.class);
        // A network id of -1 means Wi-Fi is on but not connected, which hides the bars.
        if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null && wm.getConnectionInfo().getNetworkId() != -1)
            wifiLevel = signalLevel(this, wm.getConnectionInfo().getRssi());
        else wifiLevel = -1;
        update(this, true);
        // Clock and media slots follow the tick too.
        PanelRefresher.trigger();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before registering so the battery broadcast delivered during registration is drawn.
        visible = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        f.addAction(WifiManager.RSSI_CHANGED_ACTION);
        f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        BuildInfo.registerReceiver(getContext(), receiver, f, false);
        // Draws at once instead of waiting for the first minute tick.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared so that battery broadcasts arriving later only store their values.
        visible = false;
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
