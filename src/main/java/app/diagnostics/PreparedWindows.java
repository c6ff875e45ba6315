package app.diagnostics;

import android.view.InputEvent;

import java.util.concurrent.ConcurrentHashMap;

import app.dispatch.ForwarderKey;

/** 各显示屏的输入转发器，用到时才建，建好后留着复用。 */
public final class PreparedWindows {
    public final ForwarderKey key;
    public final ConcurrentHashMap<Integer, Object> forwarders = new ConcurrentHashMap<>();

    public PreparedWindows(ForwarderKey key) {
        this.key = key;
    }

    /** 把事件转给该显示屏；转发器建不出来或转发失败返回 false（失败的转发器丢掉，下次重建）。 */
    public boolean forward(int displayId, InputEvent event) {
        Object f = forwarders.get(displayId);
        if (f == null) {
            f = key.create(displayId);
            if (f == null) return false;
            forwarders.put(displayId, f);
        }
        try {
            Object r = DeviceDiagnostics.forwardEventMethod.invoke(f, event);
            return !Boolean.FALSE.equals(r);
        } catch (Throwable t) {
            forwarders.remove(displayId);
            return false;
        }
    }
}
