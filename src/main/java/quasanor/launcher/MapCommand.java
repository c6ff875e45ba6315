package quasanor.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * A command broadcast to the Amap car edition. Type 0: keyword search (10036, text = keyword).
 * Type 1: go home / to the company (10040, text = "map_go_home" or "map_go_company").
 */
public final class MapCommand implements Runnable {
    public static final String RECV = "AUTONAVI_STANDARD_BROADCAST_RECV";
    public final Context context;
    public final String pkg;
    public final String text;
    public final int type;

    public MapCommand(Context ctx, String pkg, String text, int type) {
        this.context = ctx;
        this.pkg = pkg;
        this.text = text;
        this.type = type;
    }

    @Override
    public void run() {
        Intent i = command(pkg, type == 0 ? 10036 : 10040);
        if (type == 0) {
            i.putExtra("KEYWORDS", text);
        } else {
            i.putExtra("DEST", "map_go_home".equals(text) ? 0 : 1);
            i.putExtra("IS_START_NAVI", 0);
        }
        context.sendBroadcast(i);
    }

    /** Navigate straight to a place (10038); lat/lon are GCJ-02, DEV 0 = no further offset. */
    public static Intent poi(String pkg, String name, double lat, double lon) {
        return command(pkg, 10038).putExtra("POINAME", name).putExtra("LAT", lat).putExtra("LON", lon)
                .putExtra("DEV", 0).putExtra("STYLE", -1);
    }

    public static Intent command(String pkg, int keyType) {
        Intent i = new Intent(RECV).putExtra("KEY_TYPE", keyType).putExtra("SOURCE_APP", "野菜桌面");
        // Reaches the map even when it was force-stopped.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (pkg != null) i.setPackage(LauncherUtils.stripUserSuffix(pkg));
        return i;
    }
}
