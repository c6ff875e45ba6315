package config;

import java.util.ArrayList;
import java.util.HashMap;

/** 桌面的全部设置。公开字段由 ConfigStore 原样存成 JSON。 */
public class LauncherConfig {
    public static final String[] FEATURE_KEYS = {"home", "apps", "map", "media", "lyrics",
            "voice", "garden", "ball", "weather", "settings"};
    public static final String[] STYLES = {"classic", "card", "glass"};
    public static final String[] ANIMATIONS = {"none", "fade", "slide", "zoom"};

    public int customDpi;
    public int performanceTier;
    public String homeKey = "home";
    public boolean keepScreenOn;
    public boolean releaseOnLock;
    public boolean autoStart;
    public boolean autoTimeSync;
    public boolean quickToggle;
    /** 悬浮球：点一下做的动作；菜园现在是否显示在桌面上。 */
    public String ballAction = "system_home";
    public boolean gardenShown;
    public boolean dockItem0 = true, dockItem1 = true, dockItem2 = true, dockItem3 = true,
            dockItem4 = true, dockItem5 = true, dockItem6 = true;
    public HashMap<String, Boolean> featureFlags = new HashMap<>();
    public TaskConfig[] slots = new TaskConfig[0];
    /** slots 是画中画布局的（Shizuku 模式连着时）；另一种布局的格子存在 otherSlots，换回来时对调。 */
    public boolean pipLayout;
    public TaskConfig[] otherSlots = new TaskConfig[0];
    public String mapPackage;
    public HashMap<String, String> labels = new HashMap<>();
    public float landscapeScaleX, landscapeScaleY, portraitScaleX, portraitScaleY;
    public String dayWallpaperMode = "single", nightWallpaperMode = "single";
    public int dayIntervalMinutes = 30, nightIntervalMinutes = 30;
    public boolean dayShuffle, nightShuffle;
    /** 轮播的壁纸 id（filesDir/wallpapers 下的文件名），白天、夜间各一组。 */
    public ArrayList<String> dayWallpapers = new ArrayList<>(), nightWallpapers = new ArrayList<>();
    public boolean compactMode;
    public boolean followSystem = true;
    public boolean showHints = true;
    public String openTarget = "window";
    public int sizeIndex;
    public String style = STYLES[0];
    public boolean extraEnabled;
    public String animation = ANIMATIONS[1];
    public int speedIndex;
    public int voiceId;
    /** Pets installed on this unit (id -> name) and whether picked ones are kept in the cloud. */
    public java.util.LinkedHashMap<String, String> pets = new java.util.LinkedHashMap<>();
    public boolean petCloud = true;

    /** 功能开关：FEATURE_KEYS 里的功能没关就算开着。 */
    public boolean feature(String key) {
        return !Boolean.FALSE.equals(featureFlags.get(key));
    }

    /** 给 Dock（dock=true）或窗口格子改名；空字符串恢复默认名。 */
    public void setLabel(boolean dock, int index, String s) {
        String key = (dock ? "dock" : "slot") + index;
        if (s == null || s.trim().isEmpty()) labels.remove(key);
        else labels.put(key, s.trim());
    }
}
