package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;

import app.debug.dump.DisplayRecord;
import quasanor.launcher.BuildInfo;
import shizuku.ShizukuBridge;

/** 安卓 10 起的输入注入（InputManager.injectInputEvent，事件自带显示屏号）和播放器清单。 */
public final class InputHelper {
    /** 注入通道的说明，体检报告里展示。 */
    public static volatile String injectStatus = "未解析";
    public static Method injectMethod;
    public static Method setDisplayIdMethod;
    public static boolean resolved;

    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            injectMethod = Class.forName("android.hardware.input.InputManager")
                    .getMethod("injectInputEvent", InputEvent.class, int.class);
        } catch (Throwable t) {
            Log.w("QuasanorInject", "injectInputEvent 不可用: " + t);
        }
        try {
            setDisplayIdMethod = InputEvent.class.getMethod("setDisplayId", int.class);
        } catch (Throwable t) {
            Log.w("QuasanorInject", "setDisplayId 不可用: " + t);
        }
    }

    /** 解析注入接口并说明走哪条路：本应用自己有注入权限，或经特权服务。 */
    public static boolean initInjector(Context c) {
        // 安卓 8.1 / 9 走按屏转发（IInputForwarder），体检报告读 DeviceDiagnostics.injectStatus。
        if (BuildInfo.isLegacyAndroid()) return DeviceDiagnostics.initInjection(c);
        resolve();
        if (injectMethod == null) {
            injectStatus = "不可用";
            return false;
        }
        if (c.checkSelfPermission("android.permission.INJECT_EVENTS") == PackageManager.PERMISSION_GRANTED) {
            injectStatus = "InputManager（本应用有注入权限）";
        } else if (ShizukuBridge.isAvailable()) {
            injectStatus = ShizukuBridge.getActiveService().kind == 3 ? "InputManager（本应用的系统权限，uid " + android.os.Process.myUid() + "）" : "InputManager（经 Shizuku 服务）";
        } else {
            injectStatus = "没有注入权限（要公签版或连着 Shizuku）";
            return false;
        }
        return true;
    }

    /** 能否把事件指定到某块显示屏。 */
    public static boolean isReady() {
        resolve();
        return setDisplayIdMethod != null;
    }

    /** 注入一个按键或触摸事件；mode 是 InputManager 的注入等待方式。 */
    public static boolean injectEvent(Context ctx, InputEvent event, int mode) {
        resolve();
        if (injectMethod == null) return false;
        try {
            Object im = ctx != null ? ctx.getSystemService(Context.INPUT_SERVICE) : null;
            if (im == null) im = injectMethod.getDeclaringClass().getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(injectMethod.invoke(im, event, mode));
        } catch (Throwable t) {
            Log.w("QuasanorInject", "inject: " + DeviceDiagnostics.rootCause(t));
            return false;
        }
    }

    /** 在每块显示屏的 (x, y) 点一下，看触摸送不送得到；返回送到的屏数。 */
    public static int calibrate(Context ctx, int[] displayIds, float x, float y, int mode) {
        resolve();
        if (displayIds == null || setDisplayIdMethod == null) return 0;
        int done = 0;
        for (int id : displayIds) {
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0);
            try {
                down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                setDisplayIdMethod.invoke(down, id);
                setDisplayIdMethod.invoke(up, id);
                if (injectEvent(ctx, down, mode) & injectEvent(ctx, up, mode)) done++;
            } catch (Throwable t) {
                Log.w("QuasanorInject", "calibrate(" + id + "): " + t);
            } finally {
                down.recycle();
                up.recycle();
            }
        }
        return done;
    }

    /** 系统里正在用音频的播放器（要 shell 身份才拿得到别的应用的）。 */
    public static ArrayList<DisplayRecord> listPlayers(Context ctx) {
        ArrayList<DisplayRecord> list = new ArrayList<>();
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am == null) return list;
        PackageManager pm = ctx.getPackageManager();
        for (AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
            DisplayRecord r = new DisplayRecord();
            r.playerId = hiddenInt(c, "getPlayerInterfaceId");
            r.uid = hiddenInt(c, "getClientUid");
            r.state = hiddenInt(c, "getPlayerState");
            String name = r.uid >= 0 && pm != null ? pm.getNameForUid(r.uid) : null;
            r.packageName = name != null ? name : String.valueOf(r.uid);
            AudioAttributes a = c.getAudioAttributes();
            r.usage = a != null ? a.getUsage() : 0;
            r.contentType = a != null ? a.getContentType() : 0;
            list.add(r);
        }
        return list;
    }

    private static int hiddenInt(Object o, String method) {
        try {
            return (Integer) o.getClass().getMethod(method).invoke(o);
        } catch (Throwable t) {
            return -1;
        }
    }
}
