package quasanor.launcher;

/** Known map apps and how each one takes a destination. */
public final class MapPackages {
    /** Maps tried in this order when nothing else picks one (Amap first). */
    public static final String[] DEFAULTS = {"com.autonavi.amapauto", "com.autonavi.minimap", "com.baidu.BaiduMap",
            "com.tencent.map", "com.baidu.naviauto", "com.tencent.wecarnavi"};

    /**
     * 1 = Amap car edition (takes AUTONAVI_STANDARD broadcasts), 2 = Amap phone (androidamap://),
     * 3 = Baidu phone (baidumap://), 0 = anything else. A "@user" suffix is ignored.
     */
    public static int mapType(String pkg) {
        if (pkg == null) return 0;
        String p = LauncherUtils.stripUserSuffix(pkg);
        if (p.startsWith("com.autonavi.amapauto")) return 1;
        if (p.equals("com.autonavi.minimap")) return 2;
        if (p.equals("com.baidu.BaiduMap")) return 3;
        return 0;
    }

    /** A package name that can be handed a destination: not null, not blank, no stray spaces. */
    public static boolean isUsable(String pkg) {
        return pkg != null && !pkg.isEmpty() && pkg.trim().equals(pkg) && pkg.indexOf('.') > 0;
    }
}
