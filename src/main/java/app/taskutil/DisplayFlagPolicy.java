/*
 * Static helpers for a launcher's task and window handling, in three groups. The first is
 * geometry: computeSnapFraction, rescaleFraction and computeClampedPosition all split a width into
 * the left, centre and right zones of classifyRatio, so a fraction stored by one maps back through
 * the others. The second turns stack snapshots into per-task records and tests for top tasks. The
 * third makes reflective calls into hidden ActivityManager, ActivityTaskManager and WindowManager
 * services to move, focus and remove tasks, lock rotation and set IME policy. The help config is
 * loaded once through getInstance, which reads both copies with readStreamBytes.
 */
package app.taskutil;

import app.dispatch.AppLog;
import app.dispatch.DelayedShowRunnable;
import app.dispatch.WindowFocusListener;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import config.TaskConfig;

import app.function.TaskValueFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

import quasanor.launcher.TaskLog;
import quasanor.launcher.TaskCallback;
import quasanor.launcher.BuildInfo;

import app.minimap.task.StackSnapshot;
import app.minimap.task.TaskSlot;

public abstract class DisplayFlagPolicy {

    /**
     * Cached help config, written only inside getInstance under the class lock. It is volatile so
     * that the unlocked first read in getInstance sees a fully built object.
     */
    public static volatile HelpConfig instance = null;

    public static boolean initialized = false;

    /**
     * 反射转发：ActivityManager.getService().<methodName>(args...)
     *
     * <p>
     *   ActivityManager.getService() 是 hidden 方法，类型化绑定不可行。
     *   本方法通过反射让 Java 编译器把调用的返回值当成 {@link Object} 处理。
     *   </p>
     *
     * @param methodName  要调用的 IActivityManager 方法名
     * @param paramTypes  方法参数类型数组（等同于 Method.invoke 的 paramTypes）
     * @param args        方法实参
     * @return          反射调用的返回值；某些 void 方法可能返回 {@code null}
     * @throws ClassNotFoundException    若找不到 {@code android.app.IActivityManager}
     * @throws IllegalAccessException    若反射目标方法不可访问
     * @throws NoSuchMethodException      若找不到目标方法签名
     * @throws InvocationTargetException 若目标方法内部抛出异常
     */
    public static Object invokeActivityManager(String methodName, Class[] paramTypes, Object... args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getService is static, so it is invoked with a null receiver. A null result becomes
        // IllegalStateException, which callers that catch Throwable also absorb.
        Object iam = ActivityManager.class.getMethod("getService").invoke(null);
        if (iam == null) {
            throw new IllegalStateException("ActivityManager service unavailable");
        }
        Class<?> iamClazz = Class.forName("android.app.IActivityManager");
        // The method is resolved on the IActivityManager interface, so paramTypes must match the
        // interface signature exactly.
        return iamClazz.getMethod(methodName, paramTypes).invoke(iam, args);
    }

    // 按小窗中心所在的三分区取左端 / 中心 / 右端，换算成占面板宽度的比例，钳在 [0, 1]。
    public static float computeSnapFraction(float localX, float winWidth, float panelW) {
        // A zero or negative panel width returns 0 instead of dividing.
        if (panelW <= 0f) return 0f;
        float centerOffset = localX + winWidth / 2f;
        // The zone is chosen from the window centre. For example, localX 100, winWidth 200 and
        // panelW 1200 give a centre of 200 and a ratio of 0.167, which is the left zone, so the
        // result is 100 / 1200 ≈ 0.083. The left edge lies left of the centre and the right edge
        // right of it, so the snapped value stays in the centre's zone.
        int cls = classifyRatio(centerOffset / panelW);
        float snapOffset;
        if (cls == RATIO_LEFT) snapOffset = localX;
        else if (cls == RATIO_RIGHT) snapOffset = localX + winWidth;
        else snapOffset = centerOffset;
        float snapped = snapOffset / panelW;
        // NaN inputs would pass through Math.max and Math.min unchanged, so they are mapped to 0
        // here.
        if (Float.isNaN(snapped)) return 0f;
        return Math.max(0f, Math.min(1f, snapped));
    }

    // 容器尺寸从 fromSize 变为 toSize 时重算比例：左区、右区保持贴边距离（分别不超过 0.333 / 不低于 0.667），中区不变。
    public static float rescaleFraction(float fraction, float fromSize, float toSize) {
        // Non-positive sizes leave the fraction as it is.
        if (fromSize <= 0f || toSize <= 0f) return fraction;
        int cls = classifyRatio(fraction);
        if (cls == RATIO_CENTER) return fraction;
        // The left zone keeps its pixel distance from the left edge: 0.1 at 1000 becomes 0.2 at
        // 500, which is 100 px both times. The 0.333 cap keeps the result inside the left zone.
        if (cls == RATIO_LEFT) return Math.min(fraction * fromSize / toSize, 0.333f);
        // The right zone keeps its distance from the right edge: 0.9 going from 1000 to 500 gives
        // 1 − 0.1 × 2 = 0.8. The 0.667 floor keeps the result in the right zone.
        return Math.max(1f - (1f - fraction) * fromSize / toSize, 0.667f);
    }

    // 把各个栈展开成逐个任务的记录；包名只保留合法的 Java 包名，否则为 null。
    public static ArrayList buildTaskRecords(ArrayList list) {
        // Stacks are visited in descending order of the key from TaskValueFunction(2). Sorting a
        // copy leaves the caller's list order untouched.
        Comparator<StackSnapshot> cmp = Comparator.<StackSnapshot>comparingInt(new TaskValueFunction(2));
        ArrayList<StackSnapshot> sorted = new ArrayList<>(list);
        sorted.sort(cmp.reversed());
        ArrayList<TaskSlot> out = new ArrayList<>();
        for (StackSnapshot stack : sorted) {
            // A stack on a negative display id contributes no records at all.
            if (stack.displayId < 0) continue;
            int[] taskIds = stack.taskIds;
            // Any inconsistent stack aborts the whole call, and records already built are
            // discarded.
            if (taskIds == null) throw new IllegalArgumentException("Missing taskIds");
            int[] taskUserIds = stack.taskUserIds;
            if (taskUserIds != null && taskUserIds.length != taskIds.length) {
                throw new IllegalArgumentException("Mismatched taskUserIds");
            }
            String[] taskNames = stack.taskNames;
            if (taskNames != null && taskNames.length != taskIds.length) {
                throw new IllegalArgumentException("Mismatched taskNames");
            }
            // The loop walks from the last index down, so each stack's top task (the last entry,
            // as isTopTask reads it) is emitted first.
            for (int i = taskIds.length - 1; i >= 0; i--) {
                int taskId = taskIds[i];
                if (taskId < 0) continue;
                // Without per-task user ids, every task inherits the stack's userId.
                int userId = taskUserIds != null ? taskUserIds[i]
                        : stack.userId;
                // taskNames 里可能是 "unknown"，它不能当包名用。
                String pkg = taskNames != null ? taskNames[i]
                        : null;
                String realPkg = null;
                if (pkg != null && !pkg.isEmpty() && !"unknown".equals(pkg)) {
                    // 只取 '/' 之前的部分，且必须是合法的 Java 包名。
                    int slash = pkg.indexOf('/');
                    if (slash >= 0) {
                        pkg = pkg.substring(0, slash);
                    }
                    // For example, "a.b/.C" keeps "a.b", while "1a.b" fails the pattern and
                    // realPkg stays null.
                    if (pkg.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
                        realPkg = pkg;
                    }
                }
                out.add(new TaskSlot(stack.displayId, taskId, userId, realPkg));
            }
        }
        return out;
    }

    // 判断 taskId 是否是该栈（displayId 需匹配）最顶上的任务。
    public static boolean isTopTask(int displayId, int taskId, StackSnapshot stack) {
        // Display ids of zero or below never count as a match, even if the stack carries that id.
        if (displayId <= 0 || taskId < 0 || stack.displayId != displayId) return false;
        int[] taskIds = stack.taskIds;
        return taskIds != null && taskIds.length != 0 && taskIds[taskIds.length - 1] == taskId;
    }

    // 按比例所在的三分区算出左端位置，再钳进 [0, containerSize - size]。
    public static float computeClampedPosition(float fraction, float size, float containerSize) {
        // The margin is at least 0, so a window wider than the container is pinned at position 0.
        float margin = Math.max(0f, containerSize - size);
        int cls = classifyRatio(fraction);
        float raw;
        // The fraction marks the left edge, the right edge or the centre depending on its zone,
        // mirroring computeSnapFraction. For example, 0.083 in 1200 with size 200 gives 100, and
        // 0.9 in 1000 with size 200 gives 900 − 200 = 700.
        if (cls == RATIO_LEFT) raw = containerSize * fraction;
        else if (cls == RATIO_RIGHT) raw = containerSize * fraction - size;
        else raw = containerSize * fraction - size / 2f;
        return Math.max(0f, Math.min(margin, raw));
    }

    public static void moveTaskToHome(int taskId) {
        // The method does nothing unless BuildInfo.hasStackIds() is true and taskId is
        // non-negative.
        if (BuildInfo.hasStackIds() && taskId >= 0) {
            int fullscreenStackId;
            try {
                Class<?> stackIdCls = Class.forName("android.app.ActivityManager$StackId");
                // The constant is read reflectively, and 1 is used when the lookup fails.
                fullscreenStackId = stackIdCls.getField("FULLSCREEN_WORKSPACE_STACK_ID").getInt(null);
            } catch (Throwable t2) {
                fullscreenStackId = 1;
            }
            try {
                TaskLog.log("任务 " + taskId + " 搬回主屏");

                // IActivityManager.moveTaskToStack(int taskId, int stackId, boolean toFront)
                invokeActivityManager("moveTaskToStack", new Class[]{Integer.TYPE, Integer.TYPE, Boolean.TYPE}, new Object[]{taskId, fullscreenStackId, Boolean.TRUE});
            } catch (Throwable t) {
                Log.w("QuasanorTask", "moveTaskToStack(" + taskId + "): " + t);
            }
        }
    }

    public static HelpConfig getInstance(Context context) {
        HelpConfig inst = instance;
        // This is double-checked locking. The value is re-read inside the lock so that threads
        // racing on the first call load the config only once.
        if (inst == null) {
            synchronized (DisplayFlagPolicy.class) {
                inst = instance;
                if (inst == null) {
                    inst = loadHelpConfig(context.getApplicationContext());
                    instance = inst;
                }
            }
        }
        return inst;
    }

    // API 31+ 用 setDisplayImePolicy，旧版用 setShouldShowIme；force 为 true 时输入法不在该屏显示。
    public static boolean imeOnMain(int displayId, boolean force) {
        // Returns false without attempting anything when BuildInfo.usesActivityManager() is true.
        if (BuildInfo.usesActivityManager()) return false;
        try {
            Class<?> wmgCls = Class.forName("android.view.WindowManagerGlobal");
            Object wm = wmgCls.getMethod("getWindowManagerService").invoke(null);
            if (wm == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int policy = force ? 1 : 0;
                wm.getClass().getMethod("setDisplayImePolicy", new Class[]{Integer.TYPE, Integer.TYPE})
                        .invoke(wm, displayId, policy);
            } else {
                wm.getClass().getMethod("setShouldShowIme", new Class[]{Integer.TYPE, Boolean.TYPE})
                        .invoke(wm, displayId, !force);
            }
            // true only means the reflective call did not throw.
            return true;
        } catch (Throwable t) {
            Log.w("QuasanorTask", "imeOnMain(" + displayId + "): " + t);
            return false;
        }
    }

    public static String classifyTaskKind(TaskConfig cfg) {
        // A null or blank config yields "", which getGridSpan maps to {3, 3} and getTaskPixelSize
        // to {0, 0}. The app and bar flags are checked before the type tag.
        if (cfg == null || cfg.isBlank()) return "";
        if (cfg.isApp()) return "app";
        if (cfg.isBar()) return "bar";
        String tag = cfg.type;
        if (tag == null) return "";
        // The five listed tags give "big", "shortcuts" gives "shortcuts", and any other non-null
        // tag gives "small".
        switch (tag) {
            case "lyrics":
            case "dest":
            case "media":
            case "weather":
            case "monitor":
                return "big";
            case "shortcuts":
                return "shortcuts";
            default:
                return "small";
        }
    }

    // 分别读安装包内置的和 filesDir 里的帮助，取版本更高的那份。
    public static HelpConfig loadHelpConfig(Context context) {
        String bundled = "";
        // If the bundled asset is missing or unreadable, bundled stays "" and the failure is
        // logged.
        try (InputStream in = context.getAssets().open("help/help.txt")) {
            bundled = new String(readStreamBytes(in), StandardCharsets.UTF_8);
        } catch (IOException t) {
            Log.w("QuasanorHelp", "安装包里的帮助读不出来", t);
        }
        String uploaded = "";
        File override = new File(context.getFilesDir(), "help.txt");
        // The copy in filesDir is read only when it exists as a regular file.
        if (override.isFile()) {
            try (InputStream fis = new FileInputStream(override)) {
                uploaded = new String(readStreamBytes(fis), StandardCharsets.UTF_8);
            } catch (IOException t) {
                Log.w("QuasanorHelp", "云端那份读不出来", t);
            }
        }
        // The comparison is strict, so the bundled text wins when both versions are equal.
        String best = HelpConfig.versionOf(uploaded) > HelpConfig.versionOf(bundled) ? uploaded : bundled;
        return HelpConfig.parse(best);
    }

    public static int[] getGridSpan(String kind, boolean isLandscape) {
        int[] span;
        // kind must not be null, because a switch on a null String throws NullPointerException.
        switch (kind) {
            case "app": span = new int[]{9, 6}; break;
            case "bar": span = new int[]{12, 3}; break;
            case "big": span = new int[]{6, 5}; break;
            case "small": span = new int[]{5, 3}; break;
            case "shortcuts": span = new int[]{6, 3}; break;
            default: span = new int[]{3, 3}; break;
        }
        // In landscape, app, bar and shortcuts swap their columns and rows, so bar {12, 3} becomes
        // {3, 12}. The other kinds keep their spans.
        if (isLandscape) {
            return ("app".equals(kind) || "bar".equals(kind) || "shortcuts".equals(kind))
                    ? new int[]{span[1], span[0]} : span;
        }
        return span;
    }

    public static int[] getTaskPixelSize(String kind, boolean isLandscape) {
        int[] px;
        switch (kind) {
            case "app": px = new int[]{320, 200}; break;
            case "bar": px = new int[]{480, 120}; break;
            case "big": px = new int[]{240, 180}; break;
            case "small": px = new int[]{180, 120}; break;
            case "shortcuts": px = new int[]{240, 120}; break;
            // An unknown kind returns {0, 0} straight away, skipping the landscape swap.
            default: return new int[]{0, 0};
        }
        if (isLandscape) {
            // Unlike getGridSpan, app keeps its orientation here; only bar and shortcuts are
            // swapped.
            return ("bar".equals(kind) || "shortcuts".equals(kind))
                    ? new int[]{px[1], px[0]} : px;
        }
        return px;
    }

    public static boolean moveTaskToDisplay(int taskId, int destDisplayId) {
        // Below API 31 (S), or with a negative id, the method returns false without making the
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || taskId < 0 || destDisplayId < 0) return false;
        try {
            Class<?> atmCls = Class.forName("android.app.ActivityTaskManager");
            Object atm = atmCls.getMethod("getService").invoke(null);
            atm.getClass().getMethod("moveRootTaskToDisplay", new Class[]{Integer.TYPE, Integer.TYPE})
                    .invoke(atm, taskId, destDisplayId);
            // true only means moveRootTaskToDisplay did not throw.
            return true;
        } catch (Throwable t) {
            Log.w("QuasanorTask", "moveRootTaskToDisplay(" + taskId + " → " + destDisplayId + "): " + t);
            return false;
        }
    }

    public static boolean removeTask(int taskId) {
        try {
            if (BuildInfo.usesActivityManager()) {
                Object result = invokeActivityManager("removeTask", new Class[]{Integer.TYPE}, Integer.valueOf(taskId));
                // On this path, a result that is not a Boolean counts as failure.
                return (result instanceof Boolean) && ((Boolean) result).booleanValue();
            } else {
                Class<?> atmCls = Class.forName("android.app.ActivityTaskManager");
                Object atm = atmCls.getMethod("getService").invoke(null);
                Object result = atm.getClass().getMethod("removeTask", Integer.TYPE).invoke(atm, taskId);
                if (result instanceof Boolean) {
                    return ((Boolean) result).booleanValue();
                }
                // On this path, a non-Boolean result, such as the null that Method.invoke returns
                // for void methods, counts as success.
                return true;
            }
        } catch (Throwable e) {
            AppLog.warn("removeTask: ", e, "QuasanorTask");
            return false;
        }
    }

    // 在阈值内找离各锚点最近的目标，返回 {偏移, 目标}；都超出阈值时返回 null。
    public static float[] findClosestDelta(float[] anchors, float[] axisTargets, float threshold) {
        float bestTarget = 0.0F;
        // Float.MAX_VALUE serves as the "nothing found yet" sentinel that is tested on return.
        float bestDelta = Float.MAX_VALUE;
        for (float anchor : anchors) {
            for (float target : axisTargets) {
                float delta = target - anchor;
                // The strict < keeps the first pair found on ties. For example, anchors {10, 50},
                // targets {0, 48} and threshold 5 leave only 50→48 inside the threshold, which
                // gives {-2, 48}.
                if (Math.abs(delta) <= threshold && Math.abs(delta) < Math.abs(bestDelta)) {
                    bestDelta = delta;
                    bestTarget = target;
                }
            }
        }
        // Returns null when no pair is within the threshold, including when either array is empty.
        return bestDelta != Float.MAX_VALUE ? new float[]{bestDelta, bestTarget} : null;
    }

    public static boolean setFocusedTask(int taskId) {
        try {
            if (BuildInfo.usesActivityManager()) {
                invokeActivityManager("setFocusedTask", new Class[]{Integer.TYPE}, Integer.valueOf(taskId));
            } else {
                Class<?> atmCls = Class.forName("android.app.ActivityTaskManager");
                Object atm = atmCls.getMethod("getService").invoke(null);
                atm.getClass().getMethod("setFocusedTask", Integer.TYPE).invoke(atm, taskId);
            }
            return true;
        } catch (Throwable e) {
            AppLog.warn("setFocusedTask: ", e, "QuasanorTask");
            return false;
        }
    }

    private static final int RATIO_LEFT = 0;

    private static final int RATIO_CENTER = 1;

    private static final int RATIO_RIGHT = 2;

    // 把比例分成左 / 中 / 右三区。
    public static int classifyRatio(float f) {
        // The boundaries 1/3 and 2/3 themselves count as centre. NaN fails both comparisons and
        // also lands in the centre zone.
        return f < 0.33333334f ? RATIO_LEFT : f > 0.6666667f ? RATIO_RIGHT : RATIO_CENTER;
    }

    // 锁定指定屏的旋转：忽略 App 的方向请求、固定到用户旋转、冻结在 0 度；任一步成功就返回 true。
    public static boolean lockRotation(int displayId) {
        // Returns false without attempting anything when BuildInfo.usesActivityManager() is true.
        if (BuildInfo.usesActivityManager()) return false;
        boolean anyOk = false;
        try {
            Class<?> wmgCls = Class.forName("android.view.WindowManagerGlobal");
            Object wm = wmgCls.getMethod("getWindowManagerService").invoke(null);
            if (wm == null) return false;

            // Each step has its own try block, so one missing method does not skip the steps after
            // it.
            try {
                wm.getClass().getMethod("setIgnoreOrientationRequest", new Class[]{Integer.TYPE, Boolean.TYPE})
                        .invoke(wm, displayId, Boolean.TRUE);
                anyOk = true;
            } catch (Throwable t) {
                Log.w("QuasanorTask", "setIgnoreOrientationRequest(" + displayId + "): " + t);
            }

            try {
                wm.getClass().getMethod("setFixedToUserRotation", new Class[]{Integer.TYPE, Integer.TYPE})
                        .invoke(wm, displayId, 2);
                anyOk = true;
            } catch (Throwable t) {
                Log.w("QuasanorTask", "setFixedToUserRotation(" + displayId + "): " + t);
            }

            try {
                wm.getClass().getMethod("freezeDisplayRotation", new Class[]{Integer.TYPE, Integer.TYPE})
                        .invoke(wm, displayId, Surface.ROTATION_0);
                anyOk = true;
            } catch (Throwable t) {
                Log.w("QuasanorTask", "freezeDisplayRotation(" + displayId + "): " + t);
            }
        } catch (Throwable t) {
            // This catch covers the service lookup; if the lookup fails, no step ran and anyOk is
            // still false.
            Log.w("QuasanorTask", "lockRotation(" + displayId + "): " + t);
        }
        return anyOk;
    }

    // 监听窗口焦点，3000ms 后交给 DelayedShowRunnable 处理记下的焦点状态。
    public static void watchWindowFocus(Activity act, TaskCallback log) {
        View decor;
        try {
            // If the window or decor view cannot be obtained, the method returns without
            // registering a listener or posting.
            decor = act.getWindow().getDecorView();
        } catch (Throwable t) {
            return;
        }
        // This one-element array is a mutable flag that the listener and the delayed runnable
        // share.
        boolean[] focused = {false};
        WindowFocusListener listener = new WindowFocusListener(focused, 0);
        try {
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(listener);
        } catch (Throwable t) {
            return;
        }
        // The runnable goes to the main looper whatever thread calls this method. It is posted
        // only after the listener was registered.
        new Handler(Looper.getMainLooper()).postDelayed(
                new DelayedShowRunnable(decor, listener, act, focused, log, 0),
                3000L);
    }

    // 从流里读到尽头，超过 512KB 就抛异常。
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is read in chunks of 8192 bytes.
        byte[] buf = new byte[8192];
        while (true) {
            int n = in.read(buf);
            // read returns -1 at end of stream; a return of 0 also ends the loop.
            if (n <= 0) break;
            baos.write(buf, 0, n);
            // The size is checked after each write, so exactly 524288 bytes are accepted and
            // 524289 throw. At most one chunk beyond the limit is ever buffered.
            if (baos.size() > 524288) throw new IOException("帮助文本太大");
        }
        return baos.toByteArray();
    }

}
