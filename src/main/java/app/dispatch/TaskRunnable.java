/*
 * Wraps many unrelated jobs in one Runnable type: an opcode picks the branch in run, and payload
 * and extra are cast to whatever that branch expects, so a mismatched pair throws
 * ClassCastException. Instances are posted to handlers or executors, so each branch runs on
 * whichever thread receives it. Several branches write the current LauncherConfig and then persist
 * it through the store's owner. Opcode 26 chains into 27 by posting a new instance to the main
 * handler, carrying a background download's result back to the main thread. Any opcode above 28,
 * or a negative one, runs a Job through a JobRunner.
 */
package app.dispatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.system.BallService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import cloud.Backoff;
import cloud.BackgroundExecutor;
import cloud.Account;
import cloud.ValueSink;
import config.BallAction;
import config.ConfigStore;
import config.LauncherConfig;
import quasanor.launcher.AccessoryRef;
import core.BitmapPreloader;
import core.JobRunner;
import quasanor.launcher.MediaSession;
import core.PackageEntry;
import core.PreloadItem;
import core.ServiceConnector;
import quasanor.launcher.SingingStatus;
import job.BaseJob;
import job.Job;
import layout.Span;
import layout.SpanList;
import pet.PetCache;
import pet.PetConfig;
import pet.PetEntry;
import pet.PetFrame;
import pet.PetImporter;
import pet.PetPreviewView;
import pet.PetPreviews;
import pet.PetStorage;
import settings.BackgroundRenderCallback;
import settings.BackgroundRenderTask;
import settings.DialogAction;
import settings.DockPage;
import settings.EnableOnCheck;
import settings.MapPage;
import settings.MoreMenu;
import settings.MoreMenuEntry;
import settings.PackagePage;
import settings.PetPage;
import app.feedback.PropertyAnimator;
import settings.SettingsPage;
import settings.UploadRequest;
import style.AnimationRegistry;
import style.Palette;
import voice.VoiceEngine;
import widget.FolderPanel;
import widget.FrameEditor;
import widget.GraphicsPanel;

//持有一个命令码，以及附带的payload/extra载荷，把不同任务包成一种类型的对象统一调度
//一共30种，具体的看下面
public final class TaskRunnable implements Runnable {
    /**
     * Untyped inputs whose meaning depends on opcode; either may be null where a branch allows it,
     * as extra does for opcode 27 after a successful download.
     */
    public final Object payload, extra;
    public final int opcode;

    public TaskRunnable(int opcode, Object payload, Object extra) {
        this.opcode = opcode;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Builds an opcode-7 task with the page as payload and values as extra; labels is not kept,
     * since opcode 7 reads its keys from LauncherConfig.FEATURE_KEYS.
     */
    public TaskRunnable(DockPage config, String[] labels, boolean[] values) {
        this(7, config, values);
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                BallService.performAction((HomeActivity) payload, (BallAction) extra);
                return;
            case 1: {
                ConfigStore store = ((SettingsBinder) payload).host.store;
                LauncherConfig cfg = store.current();
                // The flag is set to the opposite of the snapshot in extra, not of the live
                // config: a snapshot holding true always stores false, even if the live value
                // already changed.
                cfg.quickToggle = !((LauncherConfig) extra).quickToggle;
                ConfigSaver.save(store, store.owner);
                return;
            }
            case 2: { // 令牌缺失或与传入相同时退避；相同时再刷新
                Account account = (Account) payload;
                String myToken = account.get("token");
                int recent;
                // recent is 2 for a missing or blank token, 1 when the token equals extra, and 0
                // otherwise; only 0 skips the backoff.
                if (myToken == null || myToken.trim().isEmpty()) recent = 2;
                else recent = myToken.equals((String) extra) ? 1 : 0;
                if (recent != 0) {
                    long now = SystemClock.elapsedRealtime();
                    Backoff backoff = account.backoff;
                    // The delay grows only once the previous window has passed, so repeated calls
                    // inside a window do not stack.
                    if (now >= backoff.nextAllowedAt) {
                        long delay = backoff.delayMs;
                        long next;
                        if (delay == 0L) {
                            next = 30000L;
                        } else {
                            // Starting at 30 s the delay doubles up to a 10-minute cap: 30, 60,
                            // 120, 240, 480, then 600 s from then on.
                            next = Math.min(delay * 2L, 600000L);
                        }
                        backoff.delayMs = next;
                        backoff.nextAllowedAt = now + next;
                    }
                    // The refresh runs even when the window has not passed yet; only the delay
                    // bookkeeping is skipped.
                    if (recent == 1) {
                        account.refresh();
                    }
                }
                return;
            }
            case 3: {
                ((ValueSink) payload).accept(extra);
                return;
            }
            case 4: {
                for (String mp : (ArrayList<String>) payload)
                    PetImporter.importPath((Context) extra, mp);
                // finish runs once after every path is imported, and also for an empty list.
                PetImporter.finish();
                return;
            }
            case 5: {
                PetPreviewView view = (PetPreviewView) payload;
                view.loading = false;
                PetFrame frame = (PetFrame) extra;
                // A null frame clears the content and marks the view empty while still ending its
                // loading state.
                view.hasContent = frame != null;
                view.content = frame;
                view.invalidate();
                return;
            }
            case 6: { // 把进程输出抄到管道写端，出错就放弃，最后结束进程
                Process proc = (Process) payload;
                // Index 1 is the write end of a pipe pair, as ParcelFileDescriptor.createPipe
                // orders it.
                ParcelFileDescriptor writeSide = ((ParcelFileDescriptor[]) extra)[1];
                int n;
                byte[] buffer = new byte[4096];
                try (InputStream in = proc.getInputStream();
                        OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide)) {
                    // read returns -1 at end of stream, ending the copy; flushing each chunk hands
                    // data to the reader as it arrives.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (Throwable ignored) {
                } finally {
                    // The process is destroyed on every exit, whether the copy finished or failed.
                    proc.destroy();
                }
                return;
            }
            case 7: {
                String[] labels = LauncherConfig.FEATURE_KEYS;
                ConfigStore store = ((DockPage) payload).store;
                LauncherConfig cfg = store.current();
                boolean[] values = (boolean[]) extra;
                // Both the key array and values need at least ten entries, or the loop throws
                // ArrayIndexOutOfBoundsException before anything is saved.
                for (int i = 0; i < 10; i++) cfg.featureFlags.put(labels[i], values[i]);
                ConfigSaver.save(store, store.owner);
                return;
            }
            case 8: {
                ((Consumer<String>) payload).accept((String) extra);
                return;
            }
            case 9: {
                MapPage page = (MapPage) payload;
                FrameLayout fr = (FrameLayout) extra;
                int w = fr.getWidth(), h = fr.getHeight();
                // Nothing renders before the frame is laid out, since width and height are 0 until
                // then.
                if (page.mapLayer != null && w > 0 && h > 0) {
                    // Each request advances renderGeneration, and the callback receives the number
                    // taken here.
                    final int gen = ++page.renderGeneration;
                    final String prog = MapPage.program;
                    final LauncherConfig lc = page.store.current();
                    MediaSession session = page.session;
                    final Bitmap petBmp = session.hasBitmap() ? session.bitmap() : null;
                    // The render is half size with a 2-pixel floor: a 1280×720 frame gives
                    // 640×360, and a 3-pixel width gives 2.
                    final int bw = Math.max(2, w / 2), bh = Math.max(2, h / 2);
                    // Only the garden program uses the shared garden selection; every other
                    // program gets index 0.
                    final int gi = "garden".equals(prog) ? MapPage.gardenIndex : 0;
                    BackgroundExecutor.execute(
                            new BackgroundRenderTask(page, prog, lc, petBmp, bw, bh, gi),
                            new BackgroundRenderCallback(page, gen, prog, lc, 0), null);
                }
                return;
            }
            case 10: {
                Layout layout = ((TextView) payload).getLayout();
                // getLayout is null before the text is measured, in which case nothing changes.
                if (layout != null && layout.getLineCount() > 0 &&
                        layout.getEllipsisCount(layout.getLineCount() - 1) == 0) {
                    ((TextView) extra).setVisibility(View.GONE);
                }
                return;
            }
            case 11: {
                ((PackagePage) payload).pending.remove(((PackageEntry) extra).packageName);
                return;
            }
            case 12: {
                PetPage page = (PetPage) payload;
                CheckBox cb = new CheckBox(page.context);
                cb.setText("照片里每个人都同意上传和生成，未满 14 周岁的已由监护人同意");
                cb.setTextColor(Palette.textColor);
                cb.setTextSize(15f);
                // getButton is called on the dialog returned by show(), since the AlertDialog's
                // buttons exist only once it has been shown.
                Button ok = page.dialogs.builder()
                        .setTitle("上传合照前确认")
                        .setMessage("合照里每个人的脸都会交给 AI 处理（人脸属于敏感个人信息），只用这一次、不保存。"
                                + "照片里有别人，尤其是孩子，要先取得本人或监护人同意。\n\n"
                                + "装好的形象会在你的账号下存一份，换车机登录能找回；不想存，在本页关掉「存到云端」。")
                        .setView(page.padded(cb))
                        .setPositiveButton("继续", new DialogAction(13, page, (UploadRequest) extra))
                        .setNegativeButton("不用了", null).show()
                        .getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                // Continue stays disabled until EnableOnCheck sees the box ticked.
                if (ok != null) ok.setEnabled(false);
                cb.setOnCheckedChangeListener(new EnableOnCheck(ok));
                return;
            }
            case 13: {
                PetPage page = (PetPage) payload;
                ConfigStore store = page.store;
                LauncherConfig cfg = store.current();
                String petId = ((PetEntry) extra).id;
                PetConfig.remove(cfg, petId);
                // The config is saved and observers told before any files go away.
                store.save(store.owner);
                store.notifyChanged();
                store.broadcastRefresh();
                // Stored files and pending previews are removed only for ids present in PetCache.
                if (PetCache.contains(petId)) {
                    PetStorage.delete(PetStorage.dir(page.context, petId));
                    PetPreviews.cancel(petId);
                    PetCache.ids.remove(petId);
                }
                return;
            }
            case 14: {
                MoreMenuEntry row = (MoreMenuEntry) extra;
                MoreMenu.show((SettingsPage) payload, row.title, row.options, row.callback);
                return;
            }
            case 15: {
                ConfigStore store = ((DockPage) payload).store;
                LauncherConfig cfg = store.current();
                boolean[] values = (boolean[]) extra;
                // values needs at least seven entries, read in slot order 0 to 6.
                cfg.dockItem0 = values[0];
                cfg.dockItem1 = values[1];
                cfg.dockItem2 = values[2];
                cfg.dockItem3 = values[3];
                cfg.dockItem4 = values[4];
                cfg.dockItem5 = values[5];
                cfg.dockItem6 = values[6];
                ConfigSaver.save(store, store.owner);
                return;
            }
            case 16: {
                // The progress is read when the task runs, not when it was created.
                int v = ((SeekBar) extra).getProgress();
                ((IntConsumer) payload).accept(v);
                return;
            }
            case 17: {
                EditText edit = (EditText) extra;
                FolderPanel panel = (FolderPanel) payload;
                InputMethodManager imm = panel.getContext().getSystemService(InputMethodManager.class);
                // The keyboard is hidden through the edit field's window token before the
                // selection is cleared.
                if (imm != null) imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                panel.selection.clear();
                return;
            }

            case 18: {
                InputMethodManager imm = ((Context) payload).getSystemService(InputMethodManager.class);
                // The soft input is requested for the field in extra; with no InputMethodManager
                // nothing happens.
                if (imm != null) imm.showSoftInput((EditText) extra, 0);
                return;
            }
            case 19: {
                FolderPanel editor = (FolderPanel) payload;
                editor.selection.clear();
                LinkedHashMap<?, ?> folders = (LinkedHashMap<?, ?>) extra;
                BoundCallback task = new BoundCallback(folders, 11);
                editor.adapter.submit(task);
                // Reapplies the current search text so the new adapter content is filtered as
                // before, then scrolls to the top.
                editor.filter(editor.searchBox.getText().toString());
                editor.listView.setSelection(0);
                // The hint reports the folder count, e.g. 3 folders gives a message mentioning 3.
                editor.showHint("建好了 " + folders.size() + " 个文件夹，长按文件夹能改名、解散", false);
                return;
            }
            case 20: {
                FrameEditor editor = (FrameEditor) payload;
                for (int i : (ArrayList<Integer>) extra) {
                    Span s = editor.frames.find(i);
                    // Indices with no matching frame are skipped.
                    if (s == null) continue;
                    SpanList sp = editor.frames;  //删掉指定index的框，选中的正是它就清掉选中，缓存置空
                    sp.spans.remove(s);
                    if (sp.selected == i) sp.selected = -1;
                    sp.cache = null;
                }
                // The config drops the slots too, or the next layout brings the frames back.
                if (!editor.frames.spans.isEmpty()) editor.host.activity.editor.dropSlots((ArrayList<Integer>) extra);
                // With no frames left the editor closes with a message instead of refreshing.
                if (editor.frames.spans.isEmpty()) {
                    editor.host.showMessage("删掉空框以后一个框都不剩了，先放点内容");
                    editor.close();
                } else
                    editor.refresh();
                return;
            }
            case 21: {
                ((GraphicsPanel) payload).applySettings();
                ((HomeCallbacks) extra).home.renderer.refresh();
                return;
            }
            case 22: {
                BitmapPreloader preloader = (BitmapPreloader) payload;
                ArrayList<PreloadItem> items = (ArrayList<PreloadItem>) extra;
                for (final PreloadItem item : items) {
                    synchronized (preloader) {
                        // The lock is held only for the cache check, so other threads can use the
                        // preloader while this load runs.
                        if (preloader.cache.containsKey(item.key)) continue;
                    }
                    Bitmap bm = preloader.load(item.key);
                    synchronized (preloader) {
                        // Another thread may have stored this key during the load; its bitmap is
                        // kept and this one is discarded.
                        if (!preloader.cache.containsKey(item.key)) preloader.cache.put(item.key, bm);
                    }
                }
                return;
            }
            case 23: {
                Bitmap bmp = (Bitmap) extra;
                SingingStatus status = (SingingStatus) payload;
                status.background = bmp;
                BoundCallback callback = status.callback;
                // Without a callback only the background field changes; with one, its session
                // drops cached drawing and redraws.
                if (callback != null) {
                    MediaSession session = (MediaSession) callback.target;
                    session.clearCache();
                    session.redraw();
                }
                return;
            }
            case 24: {
                ((ServiceConnector) payload).client.onBinderReady((IBinder) extra);
                return;
            }
            case 25: {
                Context app = (Context) payload;
                BallAction action = (BallAction) extra;
                switch (action.id) {
                    // system_home does nothing here, and garden_toggle always performs garden_on
                    // rather than toggling.
                    case "system_home":
                        break;
                    case "garden_toggle":
                        BallService.performAction(app, new BallAction("garden_on"));
                        break;
                    default:
                        BallService.performAction(app, action);
                        break;
                }
                return;
            }
            case 26: {
                String errMsg = null;
                try {
                    AnimationRegistry.fetch((Context) payload, (AccessoryRef) extra);
                } catch (Throwable e) {
                    Log.w("LauncherFont", "字体没下下来：".concat(((AccessoryRef) extra).id), e);
                    // String.valueOf turns a null message into "null", so it never matches the 404
                    // prefix. An IOException whose message starts with "HTTP 404" gets the
                    // not-released-yet text; every other failure gets the check-network text.
                    errMsg = (e instanceof IOException && String.valueOf(e.getMessage()).startsWith("HTTP 404"))
                            ? "还没上线，过两天再来" : "没下下来，检查一下网络再试";
                }
                // Runs on both success and failure; errMsg stays null on success, and opcode 27
                // delivers it on the main thread.
                AnimationRegistry.mainHandler.post(new TaskRunnable(27, extra, errMsg));
                return;
            }
            case 27: {
                AccessoryRef ref = (AccessoryRef) payload;
                AnimationRegistry.pending.remove(ref.id);
                // The listener is removed with the pending id, so it is notified at most once per
                // download.
                PropertyAnimator anim = AnimationRegistry.listeners.remove(ref.id);
                if (anim != null) {
                    // Progress 1f with the error message, null when the download succeeded.
                    anim.onProgress(1f, (String) extra, true);
                }
                return;
            }
            case 28: {
                VoiceEngine engine = (VoiceEngine) payload;
                // prepare runs on this thread before the first runnable is posted to the engine's
                // handler.
                engine.prepare();
                engine.handler.post(((Runnable[]) extra)[0]);
                return;
            }
            default: { // 跑任务，异常记进日志，最后清掉忙碌标记
                Job job = (Job) extra;
                JobRunner runner = (JobRunner) payload;
                try {
                    ((BaseJob) job).execute();
                } catch (Throwable e) {
                    AppLog.warn("job failed: ", e, "QuasanorJob");
                }
                // The catch above swallows any failure, so the busy flag is always cleared and the
                // runner can start the next job.
                runner.busy.set(false);
                return;
            }
        }
    }
}
