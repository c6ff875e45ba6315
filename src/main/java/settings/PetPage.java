/*
 * Runs the desktop-pet settings page: generating pets from photos in the cloud, picking one of the
 * generated candidates, importing pictures, the cloud-save choice, and deleting installed pets. A
 * picked photo comes back through onActivityResult. upload sends it, downloads the candidate
 * images into the cache and stores the result in host, so the rebuilt page shows the candidates.
 * choose then copies the tapped candidate into pet storage and adds it to the config. busy and
 * host are the page state that buildItems reads on every reload. The constructor registers a
 * config listener, and onDetach removes it and closes any open dialogs.
 */
package settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import app.dispatch.AppLog;
import app.dispatch.MediaTask;
import app.dispatch.TaskRunnable;
import app.feedback.FeedbackTask;
import app.feedback.FilePicker;
import app.feedback.PickRequest;
import app.ui.Ui;
import cloud.Account;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import config.LauncherConfig;
import net.Http;
import pet.PetConfig;
import pet.PetEntry;
import pet.PetHostStartService;
import pet.PetManager;
import pet.PetPreviewView;
import pet.PetPreviews;
import pet.PetStorage;
import pet.PetTask;

/** 桌面小形象：拿照片去云端生成、挑一张装上，或直接导入图片；已装的可删。 */
public class PetPage extends SettingsPage {
    /**
     * Request codes passed to the picker; onActivityResult tells the three flows apart by them.
     */
    public static final int REQ_SINGLE = 41, REQ_GROUP = 42, REQ_IMPORT = 43;
    public final Dialogs dialogs = new Dialogs();
    public final Account account = QuasanorApp.instance.account;
    /** The generation whose candidates are offered, or null. */
    public PetHostStartService host;
    /**
     * Progress text shown in place of the generate buttons while an upload runs; null when idle.
     */
    String busy;

    /** Pets added elsewhere (import, cloud sync) save the config: the open page shows them. */
    final Runnable onConfig = this::reload;

    public PetPage(SettingsActivity activity) {
        super(activity);
        PetManager.start(activity);
        // While registered, every config save made elsewhere rebuilds this page, until onDetach
        // removes the listener.
        store.listeners.add(onConfig);
    }

    @Override
    public String[] getCategories() {
        return new String[] {"pet"};
    }

    @Override
    public void buildItems(String category) {
        LauncherConfig cfg = store.current();
        addSection("桌面小形象", "拿一张照片让云端生成桌面上的小形象，挑一张装上；也可以直接导入图片。");
        if (!account.isLoggedIn()) {
            addNote("用照片生成要先登录野菜账号");
        } else if (busy != null) {
            addNote(busy);
        } else {
            LinearLayout row = helper.newGroup();
            row.addView(helper.newButton("单人照生成", v -> pick(REQ_SINGLE)), helper.buttonParams(0));
            row.addView(helper.newButton("合照生成", v -> pick(REQ_GROUP)), helper.buttonParams(10));
            container.addView(row, helper.rowParams(8));
        }
        if (host != null) {
            addNote("生成好了，点一张装上：");
            LinearLayout row = helper.newGroup();
            for (int i = 0; i < PetHostStartService.CANDIDATES; i++) {
                // Candidate file names and preview keys both use genId and the index, the same
                // names upload downloaded the images to.
                PetPreviewView v = preview(candidate(host, i), "gen" + host.genId + "-" + i);
                // Copied into an effectively final local so each click listener keeps its own
                // index.
                int index = i;
                v.setOnClickListener(x -> choose(index));
                row.addView(v, new LinearLayout.LayoutParams(Ui.dp(context, 120), Ui.dp(context, 120)));
            }
            container.addView(row, helper.rowParams(8));
        }
        addChoice("存到云端", new String[] {"不存", "存"}, cfg.petCloud ? 1 : 0, i -> {
            // cfg is the config object read when the page was built; the flag is set on it and
            // then committed.
            cfg.petCloud = i == 1;
            AppLog.commit(store, store.current);
            if (cfg.petCloud) PetManager.sync();
        });
        LinearLayout imp = helper.newGroup();
        imp.addView(helper.newButton("从图片导入", v -> pick(REQ_IMPORT)), helper.buttonParams(0));
        container.addView(imp, helper.rowParams(8));
        for (PetEntry e : PetConfig.entries(cfg)) {
            LinearLayout row = helper.newGroup();
            row.addView(preview(PetStorage.image(context, e.id), e.id), new LinearLayout.LayoutParams(Ui.dp(context, 64), Ui.dp(context, 64)));
            row.addView(Ui.textView(context, e.name, 15f, Ui.titleColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(helper.newButton("删除", v -> dialogs.builder().setTitle("删掉「" + e.name + "」？")
                    .setPositiveButton("删除", (d, w) -> {
                        // The delete task runs synchronously here, so reload follows its
                        // completion.
                        new TaskRunnable(13, this, e).run();
                        reload();
                    }).setNegativeButton("不删", null).show()), helper.buttonParams(10));
            container.addView(row, helper.rowParams(8));
        }
    }

    PetPreviewView preview(File file, String key) {
        PetPreviewView v = new PetPreviewView(context);
        PetPreviews.load(v, key, file, Ui.dp(context, 120));
        return v;
    }

    /**
     * Cache path for candidate i of a generation. Example: genId 7 and index 2 give
     * petgen/7-2.jpg. upload writes these files and choose reads them.
     */
    static File candidate(PetHostStartService h, int i) {
        return new File(PetManager.context.getCacheDir(), "petgen/" + h.genId + "-" + i + ".jpg");
    }

    void pick(int request) {
        FilePicker.pick(this, new PickRequest("image/*", null, request));
    }

    /** The picked photo or pictures come back here. */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick or an empty result does nothing.
        if (result != Activity.RESULT_OK || data == null) return;
        if (request == REQ_IMPORT) {
            ArrayList<String> paths = new ArrayList<>();
            // Several selected images arrive as ClipData, and a single one arrives as getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) paths.add(data.getClipData().getItemAt(i).getUri().toString());
            } else if (data.getData() != null) {
                paths.add(data.getData().toString());
            }
            // Import runs on the pet executor and receives the application context rather than the
            // activity.
            PetManager.executor.execute(new TaskRunnable(4, paths, context.getApplicationContext()));
        } else if (data.getData() != null) {
            // Any request other than import is a generation, with kind group for REQ_GROUP and
            // single otherwise.
            UploadRequest req = new UploadRequest(data.getData(), request == REQ_GROUP ? "group" : "single");
            // A group photo needs everyone's consent first (TaskRunnable 12 -> DialogAction 13).
            if (request == REQ_GROUP) handler.post(new TaskRunnable(12, this, req));
            else upload(req, false);
        }
    }

    /** Uploads the photo (FeedbackTask mode 1) and fetches the candidates the server offers. */
    public void upload(UploadRequest req, boolean consent) {
        // The token is read on the calling thread, before the background work starts.
        String token = account.get("token");
        busy = "上传中，生成要一会儿…";
        reload();
        BackgroundExecutor.execute(() -> {
            int genId = (Integer) new FeedbackTask(this, token, req.uri, req.kind, consent).run();
            // A non-positive id becomes an IOException, so the failure callback reports it.
            if (genId <= 0) throw new IOException("服务器没给编号");
            PetHostStartService h = new PetHostStartService(genId, req.kind);
            // Every candidate is downloaded before success is reported; if a download throws, the
            // failure callback runs instead.
            for (int i = 0; i < PetHostStartService.CANDIDATES; i++) Http.download(h.imagePath(i), candidate(h, i), token);
            return h;
        }, v -> {
            busy = null;
            // Setting host makes the next buildItems show the candidate row.
            host = (PetHostStartService) v;
            reload();
        }, (msg, e) -> {
            busy = null;
            showMessage("没传上去：" + msg);
            reload();
        });
    }

    /** Picks candidate index on the server (MediaTask) and installs it here. */
    void choose(int index) {
        // host, token and petCloud are captured now, so the background task uses the values from
        // the moment of the tap even if the page state changes later.
        PetHostStartService h = host;
        String token = account.get("token");
        boolean keep = store.current().petCloud;
        // The installed pet id is g followed by the generation number, for example g7.
        String id = "g" + h.genId;
        BackgroundExecutor.execute(() -> {
            new MediaTask(token, h, index, 0).run();
            File dest = PetStorage.image(context, id);
            // Creates the storage directory if it is missing, so the copy has a folder to write
            // into.
            dest.getParentFile().mkdirs();
            Files.copy(candidate(h, index).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Not kept in the cloud: the server forgets it right away.
            if (!keep) Http.request("DELETE", "/pets/" + id, null, token);
            return id;
        }, v -> {
            // Config changes happen in the success callback, after the file is in place.
            PetTask.markSeen(context, id);
            PetConfig.add(store.current(), id, "形象 " + h.genId);
            AppLog.commit(store, store.current);
            store.broadcastRefresh();
            PetManager.refresh();
            // Clearing host removes the candidate row on the rebuild.
            host = null;
            showMessage("装好了");
            reload();
        }, (msg, e) -> showMessage("没装上：" + msg));
    }

    /** The consent box with the dialog's padding. */
    public View padded(CheckBox box) {
        FrameLayout f = new FrameLayout(context);
        int p = Ui.dp(context, 20);
        // Leaves 20 dp at the sides, 10 dp above and none below.
        f.setPadding(p, p / 2, p, 0);
        f.addView(box);
        return f;
    }

    @Override
    public void onDetach() {
        dialogs.dismissAll();
        store.listeners.remove(onConfig);
    }

    /** Dialogs opened from this page; closed when the page leaves. */
    public final class Dialogs {
        final ArrayList<AlertDialog> shown = new ArrayList<>();

        public AlertDialog.Builder builder() {
            // Each builder overrides show so that every dialog it opens is recorded, and its
            // dismiss listener removes the dialog again.
            return new AlertDialog.Builder(activity) {
                @Override
                public AlertDialog show() {
                    AlertDialog d = super.show();
                    shown.add(d);
                    return d;
                }
            }.setOnDismissListener(d -> shown.remove(d));
        }

        void dismissAll() {
            // Loops over a copy, which keeps the loop apart from removals made by the dismiss
            // listener; clear then empties the list regardless.
            for (AlertDialog d : new ArrayList<>(shown)) d.dismiss();
            shown.clear();
        }
    }
}
