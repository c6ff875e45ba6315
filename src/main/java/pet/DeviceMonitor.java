package pet;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;

import app.dispatch.TaskRunner;

/**
 * Which input device drives the pet: the primary one is a touch screen, the secondary one a key
 * device (knob, steering-wheel keys). A removed device is forgotten after a grace time (TaskRunner
 * 6/7, so a quick replug keeps it); while one is active, TaskRunner 8 keeps lastActiveTime fresh.
 */
public final class DeviceMonitor {
    public static final long FORGET_MS = 5000L, KEEP_ALIVE_MS = 30000L;
    public static volatile String primaryDevice, secondaryDevice, activeDevice;
    public static volatile long lastActiveTime;
    static int primaryId = -1, secondaryId = -1;
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final TaskRunner forgetPrimary = new TaskRunner(6), forgetSecondary = new TaskRunner(7),
            keepAlive = new TaskRunner(8);
    static InputManager input;

    public static void start(Context ctx) {
        if (input != null) return;
        input = ctx.getSystemService(InputManager.class);
        if (input == null) return;
        input.registerInputDeviceListener(new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) {
                added(id);
            }
            @Override public void onInputDeviceRemoved(int id) {
                if (id == primaryId) handler.postDelayed(forgetPrimary, FORGET_MS);
                if (id == secondaryId) handler.postDelayed(forgetSecondary, FORGET_MS);
            }
            @Override public void onInputDeviceChanged(int id) {
            }
        }, handler);
        for (int id : input.getInputDeviceIds()) added(id);
    }

    static void added(int id) {
        InputDevice d = input.getInputDevice(id);
        if (d == null || d.isVirtual()) return;
        if (d.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            handler.removeCallbacks(forgetPrimary);
            primaryId = id;
            primaryDevice = d.getName();
        } else if (d.getKeyboardType() != InputDevice.KEYBOARD_TYPE_NONE || d.supportsSource(InputDevice.SOURCE_DPAD)) {
            handler.removeCallbacks(forgetSecondary);
            secondaryId = id;
            secondaryDevice = d.getName();
        } else {
            return;
        }
        update();
        reschedule();
    }

    /** The active device is the touch screen when there is one, else the key device. */
    public static void update() {
        String now = primaryDevice != null ? primaryDevice : secondaryDevice;
        if (now != null && !now.equals(activeDevice)) lastActiveTime = SystemClock.uptimeMillis();
        activeDevice = now;
    }

    public static void reschedule() {
        handler.removeCallbacks(keepAlive);
        if (activeDevice != null) handler.postDelayed(keepAlive, KEEP_ALIVE_MS);
    }
}
