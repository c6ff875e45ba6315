/*
 * Maps a package to a category label in two steps. First, a fixed table of common in-car
 * navigation, music and video packages, filled once by the static block, is checked. Otherwise the
 * category the app declares in its ApplicationInfo is turned into one of eight labels. An
 * undeclared or unmapped category, or a package that is not installed, gives the caller's
 * fallback.
 */
package quasanor.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;

/** 应用分类：常见车机应用按包名认，其余看应用自己声明的类别。 */
public class AppCategories {
    /**
     * Insertion order is kept, so iterating yields navigation, then music, then video packages. A
     * package listed in two arrays would keep the later label.
     */
    public static final LinkedHashMap<String, String> CATEGORIES = new LinkedHashMap<>();

    static {
        String[] nav = {"com.autonavi.amapauto", "com.autonavi.minimap", "com.baidu.BaiduMap",
                "com.baidu.naviauto", "com.tencent.map", "com.tencent.wecarnavi", "com.sogou.map.android.maps"};
        for (String p : nav) CATEGORIES.put(p, "导航");
        String[] music = {"com.tencent.qqmusic", "com.tencent.qqmusiccar", "com.netease.cloudmusic",
                "com.kugou.android", "com.kugou.android.auto", "cn.kuwo.kwmusiccar", "cn.kuwo.player",
                "com.ximalaya.ting.android", "fm.xiami.main"};
        for (String p : music) CATEGORIES.put(p, "音乐");
        String[] video = {"com.tencent.qqlive", "com.qiyi.video", "com.youku.phone",
                "tv.danmaku.bili", "com.ss.android.ugc.aweme"};
        for (String p : video) CATEGORIES.put(p, "视频");
    }

    /** 包的分类；认不出时返回 fallback。 */
    public static String categoryOf(Context ctx, String pkg, String fallback) {
        // The table wins, so a listed package keeps its table label whatever category it declares
        // itself.
        String known = CATEGORIES.get(pkg);
        if (known != null) return known;
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // Apps that declare no category report CATEGORY_UNDEFINED and land in the default
            // branch.
            switch (ai.category) {
                case ApplicationInfo.CATEGORY_MAPS: return "导航";
                case ApplicationInfo.CATEGORY_AUDIO: return "音乐";
                case ApplicationInfo.CATEGORY_VIDEO: return "视频";
                case ApplicationInfo.CATEGORY_GAME: return "游戏";
                case ApplicationInfo.CATEGORY_SOCIAL: return "社交";
                case ApplicationInfo.CATEGORY_NEWS: return "资讯";
                case ApplicationInfo.CATEGORY_IMAGE: return "图片";
                case ApplicationInfo.CATEGORY_PRODUCTIVITY: return "工具";
                default: return fallback;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gets the fallback rather than an exception.
            return fallback;
        }
    }
}
