/*
 * Supplier that repeats TaskModeStore.isPackageForeground for a fixed user, uid and package, and
 * turns any throwable, including the rejection of a non-system uid, into false.
 */
package app.minimap.task;

import java.util.function.BooleanSupplier;

import app.launcher.TaskModeStore;

/** True while the package runs in the foreground for the user. */
public class ForegroundCheck implements BooleanSupplier {
    public final int userId;
    public final int uid;
    public final String pkg;

    public ForegroundCheck(int userId, int uid, String pkg) {
        this.userId = userId;
        this.uid = uid;
        this.pkg = pkg;
    }

    @Override
    public boolean getAsBoolean() {
        try {
            return TaskModeStore.isPackageForeground(userId, uid, pkg);
        } catch (Throwable t) {
            return false;
        }
    }
}
