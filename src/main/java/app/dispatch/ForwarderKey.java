package app.dispatch;

import app.diagnostics.DeviceDiagnostics;

/** 按显示屏建输入转发器的方式；kind 3：InputManager.createInputForwarder（安卓 8.1 / 9）。 */
public final class ForwarderKey {
    public final int kind;

    public ForwarderKey(int kind) {
        this.kind = kind;
    }

    /** 给该显示屏建一个转发器；建不了返回 null。 */
    public Object create(int displayId) {
        if (kind != 3 || DeviceDiagnostics.createForwarderMethod == null || DeviceDiagnostics.inputManager == null) return null;
        try {
            return DeviceDiagnostics.createForwarderMethod.invoke(DeviceDiagnostics.inputManager, displayId);
        } catch (Throwable t) {
            AppLog.warn("createInputForwarder(" + displayId + "): ", DeviceDiagnostics.rootCause(t), "YecaiInject9");
            return null;
        }
    }
}
