/*
 * Runs one of many small jobs chosen by a fixed integer id, each reading or changing static state
 * held by other classes. The jobs cover home observers, the pet worker, device tracking, the
 * Shizuku connection and its notices, panel refresh, media cleanup, key log saving, key-source
 * diagnostics, the hint overlay, floating-map coverage and the window watchdog. Case 18 posts a
 * new TaskRunner(19) to another handler. Cases 24 and 26 loop on the calling thread until they are
 * interrupted or their source ends, so they belong on a background thread. Ids 1, 16 and 17 do
 * nothing, and any id outside 0–28 goes to the watchdog branch.
 */
package app.dispatch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityWindowInfo;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.system.KeyMapService;
import hint.HintOverlay;
import media.BroadcastRecord;
import media.InputClock;
import media.KeyLog;
import media.KeySourceMonitor;
import media.MediaWatcher;
import media.PanelRefresher;
import media.Privilege;
import media.SourceEvent;
import minimap.AccessibilityHelper;
import minimap.FloatLog;
import minimap.HomeObserver;
import minimap.LauncherModel;
import app.minimap.task.MapCoordinates;
import app.minimap.task.WindowStats;
import minimap.WindowWatchdog;
import panel.Panel;
import panel.PanelEntry;
import pet.DeviceMonitor;
import pet.PetManager;
import pet.PetTask;
import shizuku.ShizukuBridge;
import app.debug.dump.ProcessInputStream;
import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import shell.IPrivService;
import web.WebClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class TaskRunner implements Runnable {
    /**
     * Chosen once in the constructor and never changed, so the same instance always runs the same
     * branch each time it is posted.
     */
    public final int taskId;
    public TaskRunner(int taskId) { this.taskId = taskId; }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                // Drops any queued releaseTask from the main handler, then deactivates every
                // registered observer and empties the shared list, so later registrations start
                // from an empty list.
                HomeActivity.mainHandler.removeCallbacks(HomeActivity.releaseTask);
                ArrayList<HomeObserver> observers = HomeActivity.observers;
                for (HomeObserver observer : observers) observer.setActive(false);
                observers.clear();
                break;
            }
            case 1:
                break;
            case 2:
                DeferredInit.start();
                break;
            case 3:
                PetManager.refresh();
                break;
            case 4:
                Context ctx = PetManager.context;
                if (ctx != null) {
                    // Only one pet job is started at a time: while busy is set, a request just
                    // raises queued, and otherwise busy is set before the refresh and the
                    // PetTask(1, ctx) submission; this branch never clears busy.
                    if (PetManager.busy) PetManager.queued = true;
                    else { PetManager.busy = true; PetManager.refresh(); PetManager.executor.execute(new PetTask(1, ctx)); }
                }
                break;
            case 5:
                WebClient aiHttp = QuasanorApp.instance.webClient;
                // The state is logged after reset, so the log shows the client's state once it has
                // been reset.
                aiHttp.reset();
                AppLog.logState(aiHttp, aiHttp.state);
                break;
            case 6:
                // Cases 6 and 7 differ only in which remembered device slot they clear before
                // recomputing and rescheduling.
                DeviceMonitor.primaryDevice = null; DeviceMonitor.update(); DeviceMonitor.reschedule();
                break;
            case 7:
                DeviceMonitor.secondaryDevice = null; DeviceMonitor.update(); DeviceMonitor.reschedule();
                break;
            case 8:
                // Uptime is monotonic, so wall-clock changes do not move lastActiveTime; with no
                // active device nothing is stamped or rescheduled.
                if (DeviceMonitor.activeDevice != null) { DeviceMonitor.lastActiveTime = SystemClock.uptimeMillis(); DeviceMonitor.reschedule(); }
                break;
            case 9:
                // Cases 9 and 10 are identical: each listener runs in list order on the calling
                // thread.
                for (Runnable l : ShizukuManager.listeners) l.run();
                break;
            case 10:
                for (Runnable l : ShizukuManager.listeners) l.run();
                break;
            case 11:
                // The user service did not connect in time
                if (ShizukuConnection.isBinding && ShizukuConnection.service == null) {
                    ShizukuConnection.isBinding = false;
                    ShizukuConnection.lastError = "Shizuku 没能把野菜的服务进程起来（多半被系统的自启管理拦了）。打开一次 Shizuku 应用再回到野菜就好；中兴等车机可以在系统的「自启管理」里允许 Shizuku 自启";
                    Log.w("QuasanorShizuku", "服务进程 20 秒没连上，算这次失败");
                    // Any failure while unbinding is only logged, so the state notification and
                    // the reconnect below still run.
                    try { ShizukuBridge.unbindUserService(ShizukuConnection.userServiceName); }
                    catch (Throwable t) { AppLog.warn("unbindUserService: ", t, "QuasanorShizuku"); }
                    ShizukuManager.notifyStateChanged();
                    // The noticeShown flag limits this notice to one showing, and it appears only
                    // in Shizuku mode.
                    if (!ShizukuConnection.noticeShown && ShizukuManager.isShizukuMode()) {
                        ShizukuConnection.noticeShown = true;
                        QuasanorApp app = QuasanorApp.instance;
                        if (app != null && app.started) {
                            LauncherModel model = app.model;
                            // When wasRecentlyRestarted is true the notice asks the user to open
                            // the Shizuku app and adds no suffix; otherwise it suggests restarting
                            // the launcher and appends where the permission button is.
                            model.notice = "Shizuku 连不上，"
                                    + (ShizukuManager.wasRecentlyRestarted() ? "打开一次 Shizuku 应用再回来" : "请尝试重启野菜桌面")
                                    + (ShizukuManager.wasRecentlyRestarted() ? "" : "（系统与工具 → 权限 里有按钮）");
                            // The listener is read once into a local, so the null check and the
                            // call use the same reference.
                            UiCallback listener = model.noticeListener; if (listener != null) listener.run();
                        }
                    }
                    // Reconnection is scheduled whether or not a notice was shown.
                    ShizukuConnection.scheduleReconnect();
                }
                break;
            case 12:
                Context shCtx = ShizukuConnection.appContext;
                if (shCtx != null) {
                    // A missing Shizuku package ends the case, because the break in the catch
                    // leaves the switch.
                    try { shCtx.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0); }
                    catch (PackageManager.NameNotFoundException e) { break; }
                    try {
                        IBinder b = ShizukuBridge.binder;
                        // A binder that answers a ping means Shizuku is running and no notice is
                        // needed; an exception from the ping counts as not alive.
                        if (b != null && b.pingBinder()) break;
                    } catch (Throwable ignored) {}
                    // Shizuku is installed and was granted before, but its binder is not alive
                    if (ShizukuConnection.appContext.getSharedPreferences("shizuku", Context.MODE_PRIVATE).getBoolean("granted_once", false) && ShizukuManager.isShizukuMode()) {
                        QuasanorApp app = QuasanorApp.instance;
                        if (app != null && app.started) {
                            LauncherModel model = app.model;
                            model.notice = "Shizuku 没有自己启动，先用普通模式的布局：打开 Shizuku 点一次启动（让它开机自启见「系统与工具 → 权限」）";
                            UiCallback listener = model.noticeListener; if (listener != null) listener.run();
                        }
                    }
                }
                break;
            case 13:
                // Cancels a pending bind: clearing the flag and removing bindTimeoutTask means the
                // timeout no longer fires for a bind that was given up.
                if (ShizukuConnection.isBinding && ShizukuConnection.service == null) {
                    ShizukuConnection.isBinding = false;
                    ShizukuConnection.handler.removeCallbacks(ShizukuConnection.bindTimeoutTask);
                }
                break;
            case 14:
                // Binds only when there is no service, no bind in flight and the service reports
                // alive, so two binds are never started from here at once.
                if (ShizukuConnection.service == null && !ShizukuConnection.isBinding
                    && ShizukuConnection.isServiceAlive()) {
                    ShizukuConnection.bindUserService();
                }
                break;
            case 15:
                // The returned text is discarded; the call is made only for whatever it does
                // internally.
                ShizukuManager.getStatusText(ShizukuConnection.appContext);
                break;
            case 16:
                break;
            case 17:
                break;
            case 18:
                // Moves the refresh onto PanelRefresher's handler by posting case 19 there, so the
                // panels are refreshed on that handler's thread.
                PanelRefresher.handler.post(new TaskRunner(19));
                break;
            case 19:
                // For each panel, data is refreshed before layout, so the layout is built from
                // current data.
                for (PanelEntry entry : PanelRefresher.entries) { Panel panel = entry.panel; panel.refreshData(); panel.refreshLayout(); }
                break;
            case 20:
                // The connect timeout is cancelled first, and disconnect errors are ignored so the
                // three fields are always cleared afterwards.
                MediaWatcher.handler.removeCallbacks(MediaWatcher.connectTimeout);
                if (MediaWatcher.browser != null) {
                    try { MediaWatcher.browser.disconnect(); } catch (Throwable ignored) {}
                }
                MediaWatcher.browser = null; MediaWatcher.controller = null; MediaWatcher.metadata = null;
                // The card drops the old song and cover; a media center still wanted is tried again in 30 s.
                quasanor.launcher.SingingStatus ss = quasanor.launcher.SingingStatus.get();
                ss.song = null;
                new TaskRunnable(23, ss, null).run();
                // The lambda reads MediaWatcher.context when it runs 30 s later, not now; no retry
                // is posted if the status is unavailable or disabled.
                if (ss.available && ss.enabled) MediaWatcher.handler.postDelayed(() -> MediaWatcher.start(MediaWatcher.context), 30000);
                break;
            case 21:
                // Stamps the time of the latest input with monotonic uptime.
                InputClock.lastEventTime = SystemClock.uptimeMillis();
                break;
            case 22: {
                String text;
                Context c;
                synchronized (KeyLog.class) {
                    // saveScheduled is cleared under the lock before the snapshot, so a change
                    // made after this point schedules another save instead of being lost.
                    KeyLog.saveScheduled = false;
                    ArrayList<String> s = KeyLog.lines;
                    // The break leaves the switch from inside the synchronized block, which
                    // releases the lock; nothing is saved without lines or a context.
                    if (s == null || KeyLog.context == null) break;
                    text = KeyLog.format(s);
                    c = KeyLog.context;
                }
                try {
                    // The write happens outside the lock using the snapshot taken above; apply()
                    // queues the write asynchronously, and a RuntimeException is dropped so the
                    // log simply stays unsaved.
                    c.getSharedPreferences("keylog", Context.MODE_PRIVATE).edit().putString("log", text).apply();
                } catch (RuntimeException ignored) {}
                break;
            }
            case 23:
                // Restarts only when a logcat thread already exists, so this never starts reading
                // by itself.
                if (KeySourceMonitor.logcatThread != null) KeySourceMonitor.restartLogcat();
                break;
            case 24: { // Key events read from logcat
                InputStream p = null;
                if (Privilege.hasRoot()) {
                    try {
                        // With root, logcat runs directly: "-v tag" sets the line format, "-T 1"
                        // begins at the latest line instead of replaying the buffer, and "-e"
                        // keeps only lines matching "key" in any case or "Event code".
                        Process pr = new ProcessBuilder("/system/bin/logcat", "-v", "tag", "-T", "1", "-e", "[Kk][Ee][Yy]|[Ee]vent code").redirectErrorStream(true).start();
                        p = new ProcessInputStream(pr.getInputStream(), pr);
                    } catch (Throwable t) { AppLog.warn("logcat: ", t, "QuasanorPriv"); }
                } else {
                    // Without root, the same filter is passed to the Shizuku service, which
                    // returns a pipe; with no service or a null descriptor, p stays null.
                    IPrivService s = ShizukuConnection.service;
                    if (s != null) try {
                        ParcelFileDescriptor pfd = s.openEventPipe("[Kk][Ee][Yy]|[Ee]vent code");
                        p = pfd != null ? new ParcelFileDescriptor.AutoCloseInputStream(pfd) : null;
                    } catch (Throwable t) { AppLog.warn("logcat: ", t, "QuasanorShizuku"); }
                }
                if (p == null) {
                    Log.w("QuasanorKeySrc", "系统日志读不了");
                    KeySourceMonitor.addLine("系统日志：读不了");
                    break;
                }
                // The stream is published in KeySourceMonitor.logcatStream before reading, so code
                // outside this loop can reach it while the loop blocks.
                KeySourceMonitor.logcatStream = p;
                KeySourceMonitor.addLine("系统日志：开始看");
                // Example: with cutoff 10000, a line read at 10300 is skipped and one read at
                // 10600 is passed on; the interrupt is checked only between lines, and any error
                // ends the loop quietly while try-with-resources closes the reader.
                long cutoff = SystemClock.uptimeMillis();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                        // Lines arriving in the first 500 ms are skipped
                        if (SystemClock.uptimeMillis() - cutoff < 500) continue;
                        KeySourceMonitor.onLogLine(line);
                    }
                } catch (Throwable ignored) {}
                break;
            }
            case 25: // Key mapping service status
                // Reports only while the diagnostics page exists; the "2 seconds" wording in the
                // text is fixed and is not measured here.
                if (KeySourceMonitor.page != null) KeySourceMonitor.addLine("按键映射服务：" + (KeyMapService.isConnected() ? "已连上" : "2 秒了还没连上"));
                break;
            case 26: { // Watch the system broadcast record for new entries
                // seen holds record keys already handled, so each record is reported once; excuse
                // holds the actions present at the start.
                HashSet<String> seen = new HashSet<>(), excuse = new HashSet<>();
                ArrayList<BroadcastRecord> first = KeySourceMonitor.readBroadcasts();
                if (first == null) { KeySourceMonitor.addLine("车机广播：读不了系统的广播记录"); break; }
                // Entries already recorded when watching starts are not reported
                for (BroadcastRecord b : first) { seen.add(b.key); excuse.add(b.action); }
                int baseline = first.size();
                KeySourceMonitor.addLine("车机广播：开始看（记录里已有 " + baseline + " 条"
                        + (first.isEmpty() ? "，系统回了 " + KeySourceMonitor.lastReplyLength + " 字" : "") + "）");
                // Polls every 500 ms while the page is open; an interrupt during sleep ends the
                // loop, and a failed read is skipped until the next poll.
                while (!Thread.currentThread().isInterrupted() && KeySourceMonitor.page != null) {
                    try { Thread.sleep(500); } catch (InterruptedException e) { break; }
                    ArrayList<BroadcastRecord> all = KeySourceMonitor.readBroadcasts();
                    if (all == null) continue;
                    // Walks from the last record to the first; seen.add returns false for a known
                    // key, so repeats across polls are skipped.
                    for (int i = all.size() - 1; i >= 0; i--) {
                        BroadcastRecord b = all.get(i);
                        if (!seen.add(b.key)) continue;
                        String a = b.action;
                        if (a == null || a.isEmpty()) continue;
                        boolean own = false;
                        for (String p : KeySourceMonitor.ownPrefixes) if (a.startsWith(p)) { own = true; break; }
                        if (own) continue;
                        Context mine = KeySourceMonitor.context;
                        // Actions starting with one of ownPrefixes or with this app's package name
                        // are dropped before being shown.
                        if (mine != null && a.startsWith(mine.getPackageName())) continue;
                        // Every new foreign broadcast is shown as a line, even when it is not
                        // turned into an event below.
                        KeySourceMonitor.addLine("新广播 " + KeySourceMonitor.shortName(b.action) + (b.extras.isEmpty() ? "" : " " + KeySourceMonitor.shortExtras(b.extras.toString())));
                        // MEDIA_BUTTON is shown but is never turned into an event.
                        if ("android.intent.action.MEDIA_BUTTON".equals(b.action)) continue;
                        // send becomes true if keyPattern matches the action, any extra key or any
                        // extra value.
                        boolean send = KeySourceMonitor.keyPattern.matcher(b.action).find();
                        if (!send) for (Map.Entry<String, String> e : b.extras.entrySet())
                            if (KeySourceMonitor.keyPattern.matcher(e.getKey()).find()
                                || KeySourceMonitor.keyPattern.matcher(e.getValue()).find()) { send = true; break; }
                        // Without a key match, actions seen at the start or beginning with
                        // "android." are dropped; with a match they pass even if listed in excuse.
                        if (!send && (excuse.contains(b.action) || b.action.startsWith("android."))) continue;
                        StringBuilder detail = new StringBuilder(b.action);
                        // The detail is the action followed by one key=value line per extra,
                        // leaving out keys matching noisePattern and the key "STRIPPED".
                        for (Map.Entry<String, String> e : b.extras.entrySet()) {
                            if (KeySourceMonitor.noisePattern.matcher(e.getKey()).find()
                                || "STRIPPED".equals(e.getKey())) continue;
                            detail.append('\n').append(e.getKey()).append('=').append(e.getValue());
                        }
                        int dot = a.lastIndexOf('.');
                        // Example: "a.b.PLAY" gives "PLAY"; an action with no dot or ending in a
                        // dot, such as "a.b.", is used whole.
                        String tail = dot >= 0 && dot < a.length() - 1 ? a.substring(dot + 1) : a;
                        StringBuilder p = new StringBuilder("车机广播 ").append(tail);
                        // Show only the first short key-related extra in the summary
                        for (Map.Entry<String, String> e : b.extras.entrySet())
                            if (KeySourceMonitor.keyPattern.matcher(e.getKey()).find()
                                && e.getValue().length() <= 24) {
                                p.append(" · ").append(e.getKey()).append('=').append(e.getValue()); break;
                            }
                        // Each broadcast that passes becomes one SourceEvent tagged "bc", carrying
                        // the detail, the summary and the action.
                        KeySourceMonitor.add(new SourceEvent(0, "bc", "", detail.toString(), p.toString(), b.action));
                    }
                }
                break;
            }
            case 27:
                // The hide task is cancelled and the message cleared first; removal errors are
                // ignored and the view reference is always dropped.
                HintOverlay.handler.removeCallbacks(HintOverlay.hideTask);
                HintOverlay.message = null;
                if (HintOverlay.view != null) {
                    try { HintOverlay.windowManager.removeView(HintOverlay.view); } catch (Throwable ignored) {}
                    HintOverlay.view = null;
                }
                break;
            case 28: { // Check which windows cover the floating map
                KeyMapService svc = AccessibilityHelper.service; MapCoordinates coords = MapCoordinates.instance;
                // Without the accessibility service or the map coordinates there is nothing to
                // check, and the covered state is left unchanged.
                if (svc == null || coords == null) break;
                Rect mapRect = null;
                // The bounds are copied so later changes to coords.bounds do not affect this pass.
                if (coords.isShowing()) { Rect bounds = coords.bounds; if (!bounds.isEmpty()) mapRect = new Rect(bounds); }
                // A hidden map or empty bounds is reported as not covered and ends the pass.
                if (mapRect == null || mapRect.isEmpty()) { coords.setCovered(false); break; }
                String mapPkg = coords.mapPackage; String ownPkg = svc.getPackageName();
                ArrayList<String> descriptions = new ArrayList<>(); boolean covered = false, ownSeen = false, mapSeen = false, anyOverlap = false;
                String coverer = null;
                ArrayList<AccessibilityWindowInfo> wins = null;
                try {
                    List<AccessibilityWindowInfo> wl = svc.getWindows();
                    // The windows are copied into a list this code owns, because the sort below
                    // reorders it.
                    wins = new ArrayList<>(wl);
                } catch (Throwable wt) {
                    Log.w("QuasanorFloat", "看窗口失败: " + wt); descriptions.add("看窗口失败");
                }
                if (wins != null) {
                // The loop stops at the first launcher application window, so only windows sorted
                // before it can count as covering the map.
                Collections.sort(wins, new IntPairComparator(21));
                long mapRectArea = (long) mapRect.width() * mapRect.height();
                Rect b = new Rect(), o = new Rect();
                for (AccessibilityWindowInfo w : wins) {
                    int type = w.getType(); boolean skip = type == AccessibilityWindowInfo.TYPE_INPUT_METHOD
                            || type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY
                            || type == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER;
                    String pkg = AccessibilityHelper.packageOf(w);
                    // A window is own only if it is the launcher package and of application type;
                    // launcher windows of any other type are neither described nor counted.
                    boolean own = ownPkg.equals(pkg) && type == AccessibilityWindowInfo.TYPE_APPLICATION;
                    w.getBoundsInScreen(b);
                    // Percentage of the map area covered by this window
                    long ox = Math.min(b.right, mapRect.right) - Math.max(b.left, mapRect.left);
                    long oy = Math.min(b.bottom, mapRect.bottom) - Math.max(b.top, mapRect.top);
                    long mapArea = (long) (mapRect.right - mapRect.left) * (mapRect.bottom - mapRect.top);
                    int percent = ox > 0L && oy > 0L && mapArea > 0L
                            ? (int) Math.min(100L, Math.round(ox * oy * 100.0 / mapArea)) : 0;
                    if (own || !ownPkg.equals(pkg)) {
                        String label = pkg == null ? "无包名" : pkg.equals(ownPkg) ? "桌面"
                                : pkg.equals(mapPkg) ? "悬浮地图" : "com.android.systemui".equals(pkg) ? "系统界面"
                                : "android".equals(pkg) ? "系统" : "看不到的应用";
                        // Unknown packages are labelled as built-in or installed from their system
                        // flags; if the lookup fails, the generic label stays.
                        if ("看不到的应用".equals(label)) try { ApplicationInfo ai = svc.getPackageManager().getApplicationInfo(pkg, 0);
                                label = (ai.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                                        | ApplicationInfo.FLAG_SYSTEM)) != 0 ? "系统自带应用" : "装的应用"; } catch (Throwable ig) {}
                        descriptions.add(label + '·' + (type == AccessibilityWindowInfo.TYPE_APPLICATION ? "应用"
                                : type == AccessibilityWindowInfo.TYPE_INPUT_METHOD ? "输入法"
                                : type == AccessibilityWindowInfo.TYPE_SYSTEM ? "系统层"
                                : type == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER ? "分屏条"
                                : type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY ? "无障碍层"
                                : AppLog.join("类型", type))
                                + "·L" + w.getLayer() + '·' + WindowStats.formatRect(b.left, b.top, b.right, b.bottom)
                                + (percent > 0 ? "·压地图位" + percent + "%" : "")
                                + (w.isFocused() ? "·焦点" : ""));
                    }
                    // Input method, accessibility overlay and split divider windows are described
                    // but affect none of the flags.
                    if (skip) continue;
                    if (own) { ownSeen = true; break; }
                    // The map counts as seen only when its own window overlaps at least half of
                    // the map area.
                    if (mapPkg != null && mapPkg.equals(pkg) && percent >= 50) mapSeen = true;
                    // Launcher and map windows never count as overlap or as a coverer.
                    if (ownPkg.equals(pkg) || mapPkg != null && mapPkg.equals(pkg)) continue;
                    if (percent > 0) anyOverlap = true;
                    o.set(b);
                    // coverer is the first other window whose overlap is at least half the map area.
                    // A window with no package is named "系统".
                    if (o.intersect(mapRect) && (!((long) o.width() * o.height() < mapRectArea * 0.5f))
                            && coverer == null) coverer = pkg == null ? "系统" : pkg;
                }
                // If the scan never reached a launcher application window, no coverer is reported.
                if (!ownSeen) { coverer = null; }
                }
                String rectText = WindowStats.formatRect(mapRect.left, mapRect.top, mapRect.right, mapRect.bottom);
                boolean hasCoverer = coverer != null;
                // The record is written under the WindowStats lock, so a reader never sees it half
                // written.
                synchronized (WindowStats.class) {
                    WindowStats.record(System.currentTimeMillis(), descriptions, ownSeen, rectText, hasCoverer, anyOverlap);
                    covered = coverer != null;
                }
                coords.setCovered(covered);
                // Seeing the map re-arms resending and resets the resend count; relaunchCount is
                // not reset in this method.
                if (mapSeen) { coords.armed = true; coords.resendCount = 0; }
                else if (ownSeen && coords.armed && coords.isRunning(coords.mapPackage)) {
                    Rect bounds = coords.bounds;
                    if (!bounds.isEmpty() && coords.isShowing()) {
                        long now = SystemClock.uptimeMillis();
                        // Example: a pass at 12000 acts only if the last send was at 10000 or
                        // earlier and the last resend at 7000 or earlier.
                        if (now - coords.lastSentTime >= 2000 && now - coords.lastResendTime >= 5000) {
                            coords.lastResendTime = now;
                            // After two resends without the map coming back, relaunch it (at most three times)
                            if (coords.resendCount >= 2 && coords.relaunchCount < 3) {
                                coords.resendCount = 0; coords.relaunchCount++;
                                FloatLog.log("补发了两次坐标悬浮地图还没回来，第 " + coords.relaunchCount + " 次重新拉起它");
                                coords.relaunch(coords.mapPackage);
                            } else {
                                coords.resendCount++;
                                FloatLog.log("无障碍看到悬浮地图的窗口不在了，马上补发一次坐标");
                                // A copy of the current bounds is queued as pendingBounds before
                                // sendBounds(true), so later changes to bounds do not alter it.
                                coords.pendingBounds = new Rect(bounds);
                                coords.sendBounds(true);
                            }
                        }
                    }
                }
                break;
            }
            default:
                // Any other id starts the watchdog only when it is idle and has pending work:
                // attempts are reset, a check runs at once on this thread and repeatTask is posted
                // 120 000 ms (two minutes) later.
                if (!WindowWatchdog.running && !WindowWatchdog.pending().isEmpty()) {
                    WindowWatchdog.attempts = 0;
                    WindowWatchdog.checkTask.run();
                    WindowWatchdog.handler.postDelayed(WindowWatchdog.repeatTask, 120_000);
                }
        }
    }
}
