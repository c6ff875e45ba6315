/*
 * Probes whether a 64×64 virtual display with the window backend's flags can be made. It tries the
 * active privileged service first and otherwise the app's own DisplayManager. The probe display is
 * released at once, and any failure, including a thrown error, reads as no.
 */
package app.minimap.task;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;

import app.debug.dump.DisplayHost;
import app.dispatch.LyricCache;
import shizuku.ShizukuBridge;

/** Probes whether a trusted virtual display can really be made. */
public class ScreenHelper {

    public static boolean canCreateVirtualDisplay(Context ctx) {
        try {
            LyricCache s = ShizukuBridge.getActiveService();
            if (s != null) {
                // Uses the same name, size, density and flags as the fallback below, so both paths
                // test the same request.
                DisplayHost h = s.createDisplay("quasanor-probe", 64, 64, DisplayMetrics.DENSITY_DEFAULT, null, WindowManager.FLAGS);
                h.release();
                return true;
            }
            // Without a privileged service only the app's own rights are left.
            VirtualDisplay vd = ctx.getSystemService(DisplayManager.class)
                    .createVirtualDisplay("quasanor-probe", 64, 64, DisplayMetrics.DENSITY_DEFAULT, null, WindowManager.FLAGS);
            if (vd == null) return false;
            vd.release();
            return true;
        } catch (Throwable t) {
            // Any Throwable from either path, not only exceptions, makes the answer false.
            return false;
        }
    }
}
