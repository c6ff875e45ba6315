package app.minimap.task;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.RemoteException;
import android.view.Surface;

import app.dispatch.LyricCache;
import shizuku.ShizukuBridge;

/**
 * The picture-in-picture backend: the windows' virtual displays come from the active privileged
 * service (this app with system rights, or the Shizuku user service).
 */
public class WindowManager {
    /** public | own content only | supports touch | destroy content on removal | trusted (1<<10). */
    public static final int FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | 1 << 6 | 1 << 8 | 1 << 10;

    public final Context context;

    public WindowManager(Context context) {
        this.context = context;
    }

    /** 0 = no backend, 1 = Shizuku service, 2 = this app with system rights. */
    public int priority() {
        LyricCache s = ShizukuBridge.getActiveService();
        return s == null ? 0 : s.kind == 3 ? 2 : 1;
    }

    public String describe() {
        switch (priority()) {
            case 2: return "系统权限直接建虚拟屏";
            case 1: return "经 Shizuku 服务建虚拟屏";
            default: return "没有可用的后端（Shizuku 没运行，也没有系统权限），画中画开不了";
        }
    }

    /** A new window display, recorded in WindowRecord.all until released. */
    public WindowRecord createDisplay(String name, int width, int height, int dpi, Surface surface)
            throws RemoteException {
        LyricCache s = ShizukuBridge.getActiveService();
        if (s == null) throw new IllegalStateException(describe());
        return new WindowRecord(s.createDisplay(name, width, height, dpi, surface, FLAGS), name);
    }
}
