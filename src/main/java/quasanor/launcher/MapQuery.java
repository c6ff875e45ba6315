package quasanor.launcher;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.elrerex.launcher.QuasanorApp;
import net.BackgroundTask;
import net.Http;

/**
 * Kind 0: cloud place search. POST /place/search {keyword, lat?, lon?} with the account token;
 * the answer {"places": [{name, address, lat, lon}, ...]} (GCJ-02, best first) is returned as the array.
 */
public final class MapQuery implements BackgroundTask {
    public final int kind;
    public final Context context;
    public final String keyword;

    public MapQuery(int kind, Context ctx, String keyword) {
        if (kind != 0) throw new IllegalArgumentException("MapQuery " + kind);
        this.kind = kind;
        this.context = ctx;
        this.keyword = keyword;
    }

    @Override
    public Object run() throws IOException, JSONException {
        JSONObject body = new JSONObject().put("keyword", keyword);
        // Near the car when a position is known, so "加油站" finds one close by.
        Location loc = LauncherUtils.lastKnownLocation(context);
        double[] saved = loc == null ? LauncherUtils.savedLocation(context) : null;
        if (loc != null) body.put("lat", loc.getLatitude()).put("lon", loc.getLongitude());
        else if (saved != null) body.put("lat", saved[0]).put("lon", saved[1]);
        String token = QuasanorApp.instance.account.get("token");
        JSONObject answer = Http.request("POST", "/place/search", body, token);
        JSONArray places = answer.optJSONArray("places");
        return places != null ? places : new JSONArray();
    }

    /** The first place with a name and coordinates, as {name, lat, lon}; null when there is none. */
    public static JSONObject pick(JSONArray list) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) continue;
            String name = p.optString("name", "").trim();
            double lat = p.optDouble("lat", p.optDouble("latitude"));
            double lon = p.optDouble("lon", p.optDouble("longitude"));
            if (name.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)) continue;
            return new JSONObject().put("name", name).put("lat", lat).put("lon", lon);
        }
        return null;
    }
}
