/*
 * Turns picture paths into pets in two phases. importPath can run on a worker thread: it decodes
 * the picture scaled down, writes it as a PNG under a new local id, and records either a PetEntry
 * or a failure in the shared lists. finish then drains those lists under the imported lock. On the
 * main thread it adds the pets to the config, commits, broadcasts, rescans the pet folders and
 * reports how many failed. Imports that complete after a finish call wait for the next one.
 */
package pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.dispatch.AppLog;
import cn.elrerex.launcher.QuasanorApp;
import config.ConfigStore;
import config.LauncherConfig;

/** Imports pictures as pets (TaskRunnable 4, on a worker); finish() installs them in the config. */
public final class PetImporter {
    static final ArrayList<PetEntry> imported = new ArrayList<>();
    /**
     * Count of failed imports since the last finish; it is guarded by the imported lock, not by
     * its own.
     */
    static int failed;

    /** path is a file path or a content:// / file:// Uri string. */
    public static void importPath(Context ctx, String path) {
        try {
            // The decode keeps the longer side at or above 512 px, halving the sample while it
            // can. A 3000 px picture goes 1 → 2 (1500) → 4 (750) and stops because 375 < 512, so
            // it is stored at 750 px.
            Bitmap b = PetPreviews.decode(ctx, path, 512);
            if (b == null) throw new IOException("读不出来");
            // The id is "local-" plus the first eight characters of a random UUID, which also
            // names the pet's folder under PetStorage.
            String id = "local-" + UUID.randomUUID().toString().substring(0, 8);
            File f = PetStorage.image(ctx, id);
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The bitmap is recycled even when writing the file throws, so a failed import
                // does not keep its pixels.
                b.recycle();
            }
            // The display name is the last path segment without its extension, so /sdcard/cat.jpg
            // becomes cat. A name like .hidden stays whole because dot must be above 0. A path
            // with no segment uses the id.
            String name = Uri.parse(path).getLastPathSegment();
            if (name == null) name = id;
            int dot = name.lastIndexOf('.');
            // This lock is needed because importPath may run on a worker while finish drains the
            // same list.
            synchronized (imported) {
                imported.add(new PetEntry(id, dot > 0 ? name.substring(0, dot) : name));
            }
        } catch (IOException | RuntimeException e) {
            Log.w("LauncherPet", "导入失败：" + path, e);
            synchronized (imported) {
                failed++;
            }
        }
    }

    static InputStream open(Context ctx, String path) throws IOException {
        if (path.contains("://")) {
            InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(path));
            if (in == null) throw new IOException("打不开");
            return in;
        }
        return new FileInputStream(path);
    }

    /** Adds the imported pets to the config on the main thread, saves, and rescans. */
    public static void finish() {
        ArrayList<PetEntry> done;
        int bad;
        // Snapshot and reset happen together under the lock, so no import is counted twice or lost
        // between them.
        synchronized (imported) {
            done = new ArrayList<>(imported);
            imported.clear();
            bad = failed;
            failed = 0;
        }
        // Config edits, the broadcast and the toast all run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            ConfigStore store = QuasanorApp.instance.configs;
            LauncherConfig cfg = store.current();
            for (PetEntry e : done) PetConfig.add(cfg, e.id, e.name);
            AppLog.commit(store, cfg);
            store.broadcastRefresh();
            // The rescan puts the new ids into PetCache so they count as installed.
            PetManager.refresh();
            // The toast is skipped when PetManager has no context yet; the pets are still added.
            if (bad > 0 && PetManager.context != null) {
                android.widget.Toast.makeText(PetManager.context, bad + " 张没导进来（不是图片或打不开）", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
