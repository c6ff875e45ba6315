/*
 * True only for a connected service whose remote binder is still alive.
 */
package util;

import app.debug.dump.ShizukuConnection;
import shell.IPrivService;

public final class PrivilegeCheck {
    /** Shizuku 里的特权服务连着且活着。 */
    public static boolean isShizukuReady() {
        IPrivService s = ShizukuConnection.service;
        return s != null && s.asBinder().isBinderAlive();
    }
}
