/*
 * Runs on PetManager.executor; only mode 1 does anything. Whatever happens, run ends by clearing
 * PetManager.busy on the main thread and starting one more sync if one was queued meanwhile. The
 * seen set in the pets preferences is shared with markSeen: sync reads it to skip ids and writes
 * back every id it downloads.
 */
package pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dispatch.AppLog;
import app.dispatch.TaskRunner;
import cloud.Account;
import cn.elrerex.launcher.QuasanorApp;
import config.ConfigStore;
import config.LauncherConfig;
import net.Http;

/**
 * Mode 1: cloud sync on PetManager.executor. Pets kept under the account that this unit has not
 * had yet are downloaded and installed; one deleted here is not fetched again.
 */
public final class PetTask implements Runnable {
    public final int mode;
    public final Context context;

    public PetTask(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Any other mode does nothing but still goes through the finally block, so busy is
            // released.
            if (mode == 1) sync();
        } catch (Exception e) {
            Log.w("LauncherPet", "形象同步失败", e);
        } finally {
            // busy and queued are main-thread-only, so they are reset there. Because exceptions
            // are caught above, a failed sync still frees the slot.
            PetManager.handler.post(() -> {
                PetManager.busy = false;
                if (PetManager.queued) {
                    PetManager.queued = false;
                    PetManager.handler.post(new TaskRunner(4));
                }
            });
        }
    }

    /** Remembers that this unit has had the pet, so the sync does not bring it back after a delete. */
    public static void markSeen(Context ctx, String id) {
        SharedPreferences prefs = ctx.getSharedPreferences("pets", Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<>()));
        seen.add(id);
        prefs.edit().putStringSet("seen", seen).apply();
    }

    void sync() throws Exception {
        QuasanorApp app = QuasanorApp.instance;
        Account account = app.account;
        ConfigStore store = app.configs;
        // With pet cloud off or no login, the sync returns before reading or writing seen.
        if (!store.current().petCloud || !account.isLoggedIn()) return;
        String token = account.get("token");
        JSONArray pets = Http.request("GET", "/pets", null, token).optJSONArray("pets");
        if (pets == null) return;
        SharedPreferences prefs = context.getSharedPreferences("pets", Context.MODE_PRIVATE);
        Set<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<>()));
        ArrayList<PetEntry> added = new ArrayList<>();
        for (int i = 0; i < pets.length(); i++) {
            JSONObject p = pets.getJSONObject(i);
            String id = p.getString("id");
            // An id already on disk is not downloaded again, and in that case it is not added to
            // seen either.
            if (seen.contains(id) || PetCache.contains(id)) continue;
            // If a download throws, the catch in run ends the sync before seen is saved. Ids
            // fetched earlier in the same pass then reach neither seen nor the config.
            Http.download(p.getString("image"), PetStorage.image(context, id), token);
            seen.add(id);
            added.add(new PetEntry(id, p.optString("name", id)));
        }
        // apply writes asynchronously, and the in-memory prefs show the new set at once.
        prefs.edit().putStringSet("seen", seen).apply();
        if (added.isEmpty()) return;
        // The config is changed on the main thread, like the other config writers.
        PetManager.handler.post(() -> {
            LauncherConfig cfg = store.current();
            for (PetEntry e : added) PetConfig.add(cfg, e.id, e.name);
            AppLog.commit(store, cfg);
            store.broadcastRefresh();
        });
        // This goes to the same main handler after the config post, so the rescan runs after the
        // pets are added to the config.
        PetManager.handler.post(new TaskRunner(3));
    }
}
