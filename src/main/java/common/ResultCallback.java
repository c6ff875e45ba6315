package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import net.ValueCallback;
import quasanor.launcher.CrashLog;
import quasanor.launcher.DebugLog;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.MapPackages;
import quasanor.launcher.NavCallback;

/**
 * Kind 2: the cloud place search answered (a JSONArray of places). Navigates the map straight to the
 * first place by its coordinates; with no usable place, or if the map refuses, the fallback runs.
 */
public final class ResultCallback implements ValueCallback {
    public final int kind;
    public final String pkg;
    public final NavFallback fallback;
    public final Context context;
    public final String dest;
    public final NavCallback callback;
    public final String shownMap;

    public ResultCallback(int kind, String pkg, NavFallback fallback, Context ctx, String dest,
                          NavCallback callback, String shownMap) {
        if (kind != 2) throw new IllegalArgumentException("ResultCallback " + kind);
        this.kind = kind;
        this.pkg = pkg;
        this.fallback = fallback;
        this.context = ctx;
        this.dest = dest;
        this.callback = callback;
        this.shownMap = shownMap;
    }

    @Override
    public void accept(Object value) {
        // The timeout path may have given up already.
        if (!fallback.claim()) return;
        try {
            JSONObject place = quasanor.launcher.MapQuery.pick((JSONArray) value);
            if (place == null) {
                DebugLog.add("  云端没查到「" + dest + "」，改普通导航");
                fallback.navigate();
                return;
            }
            String name = place.getString("name");
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            Intent intent = LauncherUtils.buildViewIntent(uri(name, lat, lon), pkg);
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                DebugLog.add("  地图不接按坐标开导，改普通导航");
                fallback.navigate();
                return;
            }
            DebugLog.add("  云端查到「" + name + "」，按坐标开导");
            LauncherUtils.startIntentForMap(context, pkg, intent, shownMap);
            callback.onPlace(name, lat, lon);
        } catch (Exception e) {
            CrashLog.report("MapNav.cloud", e);
            fallback.navigate();
        }
    }

    /** Drive-to-coordinates deep link of the map (GCJ-02 coordinates). */
    String uri(String name, double lat, double lon) {
        String n = Uri.encode(name);
        switch (MapPackages.mapType(pkg)) {
            case 2:
                return "androidamap://navi?sourceApplication=quasanor&poiname=" + n + "&lat=" + lat + "&lon=" + lon
                        + "&dev=0&style=2";
            case 3:
                return "baidumap://map/navi?location=" + lat + "," + lon + "&query=" + n
                        + "&coord_type=gcj02&src=andr.example.app";
            default: // com.tencent.map
                return "qqmap://map/routeplan?type=drive&to=" + n + "&tocoord=" + lat + "," + lon + "&referer=quasanor";
        }
    }
}
