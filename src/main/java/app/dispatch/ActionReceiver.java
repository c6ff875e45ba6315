/*
 * Routes a broadcast to one handler chosen by the opcode fixed at construction; target is the
 * object that handler casts and acts on. Most opcodes forward straight to a refresh or reload on
 * the target. Opcode 0 invalidates cached package rows, 4 feeds battery and Wi-Fi changes into a
 * status bar, 5 and 11 report screen on or off, and 10 handles boot plus a one-shot network time
 * sync. Every other value treats the target as a dock tile to clear. The target must have the type
 * its opcode casts to, or onReceive throws ClassCastException.
 */
package app.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.feedback.SystemLinkClick;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.QuasanorApp;

import config.LauncherConfig;
import core.PackageRegistry;
import core.PackageState;
import overlay.DockTile;
import overlay.OverlayCard;
import overlay.OverlayPanel;
import overlay.OverlayStrip;
import quasanor.launcher.BuildInfo;
import settings.PackagePage;
import voice.ScreenStateTask;
import voice.VoiceAssistant;
import widget.GraphicsPanel;
import widget.SlotPanel;
import widget.StatusBar;

/**
 * 广播按 opcode 分给不同目标处理。
 */
public final class ActionReceiver extends BroadcastReceiver {
    /**
     * Object the selected branch casts and acts on; null only for the manifest-created boot
     * instance.
     */
    public final Object target;
    /**
     * Selects the branch in onReceive; unlisted values, such as 9 or 12, fall to the dock-tile
     * default.
     */
    public final int opcode;

    public ActionReceiver(Object target, int opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    /** The manifest's boot receiver (opcode 10). */
    public ActionReceiver() {
        this(null, 10);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (opcode) {
            case 0: {
                // With no data URI the package is the empty string, which matches no registry
                // entry, so the branch returns without reloading.
                String pkg = intent.getData() != null
                        ? intent.getData().getSchemeSpecificPart() : "";
                SettingsActivity act = (SettingsActivity) target;
                act.findPage(PackagePage.class);
                boolean touchedSelf = false;
                // Scans the first ten registry entries; each match drops its resolved flag and
                // cached info so the row is looked up again.
                for (int i = 0; i < 10; i++) {
                    if (PackageRegistry.ENTRIES[i].packageName.equals(pkg)) {
                        PackageState row = PackageRegistry.state(pkg);
                        row.resolved = false;
                        row.info = null;
                        touchedSelf = true;
                    }
                }
                // A package change that touches no registry entry leaves the settings page
                // untouched.
                if (!touchedSelf) return;
                String cur = act.currentPage;
                // Only these three pages show registry rows, so any other current page is not
                // reloaded.
                if ("market".equals(cur) || "bootanim".equals(cur) || "voice".equals(cur))
                    act.reloadPage();
                return;
            }
            case 1: {
                ((QuasanorApp) target).refresh();
                return;
            }
            case 2: {
                ((SlotPanel) target).reload();
                return;
            }
            case 3: {
                ((GraphicsPanel) target).reloadSettings();
                return;
            }
            case 4: {
                StatusBar bar = (StatusBar) target;
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    bar.onBattery(intent);
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
                    // A missing RSSI extra arrives as Integer.MIN_VALUE, which is still passed to
                    // signalLevel.
                    bar.wifiLevel = StatusBar.signalLevel(bar, intent.getIntExtra(
                            WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE));
                    // The level is stored even while hidden, but the bar is redrawn only when
                    // visible.
                    if (bar.visible) StatusBar.update(bar, true);
                } else {
                    bar.refresh();
                }
                return;
            }
            case 5: {
                // Any action other than screen-on, screen-off included, counts as off; the work
                // runs later on the assistant's handler, not inside onReceive.
                boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                ((VoiceAssistant) target).handler.post(new ScreenStateTask(this, screenOn, 1));
                return;
            }
            case 6: {
                ((OverlayPanel) target).refresh();
                return;
            }
            case 7: {
                ((OverlayCard) target).refresh();
                return;
            }
            case 8: {
                ((OverlayStrip) target).refresh();
                return;
            }
            case 10: {
                // Boot (manifest): 开机自启 starts the home; 网络时间 waits for the network (this
                // receiver registered with a target) and then syncs once, as 「立即校时」 does.
                Context app = context.getApplicationContext();
                LauncherConfig cfg = QuasanorApp.instance.configs.current();
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    if (cfg.autoStart) app.startActivity(new Intent(app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The receiver registered here carries the application context as target,
                    // which is what lets the connectivity branch below proceed.
                    if (cfg.autoTimeSync) BuildInfo.registerReceiver(app, new ActionReceiver(app, 10), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), false);
                    return;
                }
                NetworkInfo net = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                // The target-less manifest instance ignores connectivity broadcasts; the
                // registered one also waits until the active network is actually connected.
                if (target == null || net == null || !net.isConnected()) return;
                // Unregistering before the sync makes it happen once: later connectivity changes
                // no longer reach this receiver.
                app.unregisterReceiver(this);
                new SystemLinkClick(null, 0).syncTime(app);
                return;
            }
            case 11: {
                ((window.Windows) target).onScreen(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
                return;
            }
            default: {
                // A tile that is already unchecked needs nothing, so repeated broadcasts are
                // harmless.
                DockTile tile = (DockTile) target;
                if (!tile.isChecked()) return;
                tile.setChecked(false);
                // The page follows the cleared tile, as after a tap.
                new ClickDispatcher(tile, tile.index, -1).onClick(tile);
                return;
            }
        }
    }
}
