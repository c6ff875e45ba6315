package core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

/** 车机工具页认识的应用，以及每个包装没装（查一次记住，包有变动时清掉重查）。 */
public final class PackageRegistry {
    public static final PackageEntry[] ENTRIES = {
            new PackageEntry(shizuku.ShizukuBridge.PACKAGE, "Shizuku", "真画中画、一次给全权限、读方向盘键"),
            new PackageEntry("com.autonavi.amapauto", "高德地图车机版", "悬浮地图、导航"),
            new PackageEntry("com.baidu.naviauto", "百度地图车机版", "导航"),
            new PackageEntry("com.tencent.wecarnavi", "腾讯地图车机版", "导航"),
            new PackageEntry("com.tencent.qqmusiccar", "QQ音乐车机版", "音乐、歌词"),
            new PackageEntry("com.netease.cloudmusic.iot", "网易云音乐车机版", "音乐、歌词"),
            new PackageEntry("com.kugou.android.auto", "酷狗音乐车机版", "音乐、歌词"),
            new PackageEntry("cn.kuwo.kwmusiccar", "酷我音乐车机版", "音乐、歌词"),
            new PackageEntry("com.ximalaya.ting.android.car", "喜马拉雅车机版", "有声书、电台"),
            new PackageEntry("com.android.chrome", "Chrome 浏览器", "网页"),
    };

    static final HashMap<String, PackageState> states = new HashMap<>();

    public static synchronized PackageState state(String pkg) {
        PackageState s = states.get(pkg);
        if (s == null) {
            s = new PackageState();
            states.put(pkg, s);
        }
        return s;
    }

    /** Looks the package up once; the result stays until ActionReceiver 0 clears it. */
    public static PackageState resolve(Context ctx, String pkg) {
        PackageState s = state(pkg);
        if (!s.resolved) {
            try {
                s.info = ctx.getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                s.info = null;
            }
            s.resolved = true;
        }
        return s;
    }
}
