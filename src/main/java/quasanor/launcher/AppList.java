/*
 * Caches the launchable apps (those with a MAIN/LAUNCHER activity) as package → label. reload
 * builds a whole new map and swaps it in. label and isInstalled read that snapshot first and ask
 * PackageManager only on a miss. Before the first reload the map is empty, so every query goes to
 * PackageManager.
 */
package quasanor.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;

/** 装着的、能从桌面打开的应用：包名 → 名字。reload() 重读。 */
public class AppList {
    public final Context context;
    /**
     * The map is replaced as a whole and never edited after publishing. A reader therefore sees
     * either the old map or the new one.
     */
    private volatile HashMap<String, CharSequence> labels = new HashMap<>();

    public AppList(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void reload() {
        PackageManager pm = context.getPackageManager();
        HashMap<String, CharSequence> m = new HashMap<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            String pkg = ri.activityInfo.packageName;
            // A package with several launcher activities keeps the label of the first one
            // returned.
            if (!m.containsKey(pkg)) m.put(pkg, ri.loadLabel(pm));
        }
        labels = m;
    }

    /** 应用名；列表里没有就问 PackageManager，没装返回 null。 */
    public CharSequence label(String pkg) {
        CharSequence l = labels.get(pkg);
        // A null package returns null here instead of reaching PackageManager.
        if (l != null || pkg == null) return l;
        try {
            PackageManager pm = context.getPackageManager();
            // This covers installed apps with no launcher entry, which reload leaves out.
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isInstalled(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        // The cached map answers only for launchable apps; other installed packages need the
        // PackageManager lookup below.
        if (labels.containsKey(pkg)) return true;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
