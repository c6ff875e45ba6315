package quasanor.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Waits (15 s, run() is the timeout) for Amap's answer to our 10036 search on
 * AUTONAVI_STANDARD_BROADCAST_SEND, then starts navigation to the first place it found (10038).
 * The answer carries the places as JSON in EXTRA_RESULT: an array, or an object with "poi_list".
 */
public final class MapLaunchReceiver extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String pkg;
    public final String dest;
    public final NavCallback callback;
    public boolean done;

    public MapLaunchReceiver(Context ctx, String pkg, String dest, NavCallback callback) {
        this.context = ctx;
        this.pkg = pkg;
        this.dest = dest;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (done || intent.getIntExtra("KEY_TYPE", 0) != 10036) return;
        String result = intent.getStringExtra("EXTRA_RESULT");
        if (result == null) return;
        try {
            String json = result.trim();
            JSONArray list = json.startsWith("[") ? new JSONArray(json) : new JSONObject(json).optJSONArray("poi_list");
            JSONObject place = MapQuery.pick(list);
            if (place == null) return;
            finish();
            String name = place.optString("name");
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            DebugLog.add("  高德搜到了，直接开导去「" + name + "」");
            context.sendBroadcast(MapCommand.poi(pkg, name, lat, lon));
            callback.onPlace(name, lat, lon);
        } catch (Exception e) {
            CrashLog.report("MapNav.result", e);
        }
    }

    /** Timeout: the search page stays open in the map for the user to pick. */
    @Override
    public void run() {
        if (done) return;
        finish();
        DebugLog.add("  15 秒没等到高德的搜索结果，留在它的搜索页让你自己挑");
    }

    void finish() {
        done = true;
        handler.removeCallbacks(this);
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
