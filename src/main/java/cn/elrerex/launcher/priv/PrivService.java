/*
 * Runs as a binder service in a privileged process and lets a client create and drive virtual
 * displays, inject input events, run a few system commands and read diagnostics. onTransact turns
 * each transaction code into a call: it reads the arguments from the parcel in a fixed order,
 * calls the matching method or helper, and writes the result into the reply. Three pieces of state
 * are shared across binder threads: the map of virtual displays, the last error text and a lazily
 * built DisplayManager. A display id must first come from createDisplay, because setSurface,
 * setBounds and releaseDisplay look the id up in the map and do nothing for an unknown id.
 */
package cn.elrerex.launcher.priv;

import app.diagnostics.InputHelper;
import helper.ParcelHelper;
import app.taskutil.DisplayFlagPolicy;
import app.debug.dump.DisplayOrientationReport;
import app.debug.dump.DisplayRecord;
import shell.IPrivService;
import app.debug.dump.LogUtils;
import app.debug.dump.ShellContext;
import app.minimap.task.TaskSnapshot;
import app.dispatch.AppLog;
import app.dispatch.TaskRunnable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** 在 Shizuku 进程里跑的特权 binder 服务：建虚拟屏、注入输入事件、改几项系统设置。 */
public class PrivService extends Binder implements IPrivService {

	public static final int NO_FLAGS = 0;

	/** 显示ID → 虚拟屏。 */
	public final ConcurrentHashMap<Integer/*displayId*/, VirtualDisplay> virtualDisplays = new ConcurrentHashMap<>();

	/**
	 * Volatile, so a binder thread reading it through getLastError or code 3 sees the latest write
	 * made on another thread; it starts empty, and the shown code overwrites it only on failure
	 * and never clears it.
	 */
	public volatile String lastError = "";
	/**
	 * May be null if the reflective lookup fails; queryInfo, dumpPlayers, grantAppPermissions and
	 * calibrate check for null before using it.
	 */
	public final Context context;
	public DisplayManager displayManager;

	public PrivService() {
		// Passing null makes the other constructor fetch the system context by reflection.
		this(null);
	}

	public PrivService(Context context) {
		// Registers this object under the descriptor, so a client in the same process gets it back
		// directly; the same string is written and enforced in onTransact and must stay identical.
		attachInterface(this, "cn.elrerex.launcher.priv.IPrivService");
		if (context == null) {
			context = systemContext();
		}
		this.context = context;
	}

	/** 通过反射获取系统Context。 */
	private Context systemContext() {
		try {
			Class<?> at = Class.forName("android.app.ActivityThread");
			Object thread = at.getMethod("currentActivityThread").invoke(null);
			// In a process started without an activity thread, currentActivityThread returns null,
			// so systemMain creates one before the system context is asked for.
			if (thread == null) {
				thread = at.getMethod("systemMain").invoke(null);
			}
			return (Context) at.getMethod("getSystemContext").invoke(thread);
		} catch (Throwable e) {
			// Any failure yields a null context rather than an exception, so the service can still
			// be constructed.
			AppLog.logError("systemContext: ", e, "QuasanorPriv");
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent binder calls build only one instance; it uses the non-public
	 * Context constructor by reflection and wraps the context in ShellContext.
	 */
	public final synchronized DisplayManager getDisplayManager() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		if (displayManager == null) {
			Constructor<DisplayManager> constructor = DisplayManager.class.getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			displayManager = constructor.newInstance(new ShellContext(context));
		}
		return displayManager;
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	@Override
	public final void setBounds(int displayId, int width, int height, int density) {
		VirtualDisplay virtualDisplay = virtualDisplays.get(displayId);
		if (virtualDisplay != null) {
			virtualDisplay.resize(width, height, density);
		}
	}

	@Override
	public final void setSurface(int displayId, Surface surface) {
		VirtualDisplay virtualDisplay = virtualDisplays.get(displayId);
		if (virtualDisplay != null) {
			virtualDisplay.setSurface(surface);
		}
	}

	@Override
	public final void releaseDisplay(int displayId) {
		// Removing the display before releasing it means no later call can find a released display
		// under this id.
		VirtualDisplay virtualDisplay = virtualDisplays.remove(displayId);
		if (virtualDisplay != null) {
			virtualDisplay.release();
		}
	}

	@Override
	public final int createDisplay(String name, int width, int height, int dpi, Surface surface, int flags) {
		try {
			// Returns the system-assigned display id, or -1 with lastError set when the system
			// returns null or any step throws.
			VirtualDisplay virtualDisplay = getDisplayManager().createVirtualDisplay(name, width, height, dpi, surface, flags);
			if (virtualDisplay == null) {
				lastError = "系统没有建出虚拟屏";
				return -1;
			}
			int displayId = virtualDisplay.getDisplay().getDisplayId();
			// Keyed by the id the system assigned, which is also the id the client uses in later
			// calls.
			virtualDisplays.put(displayId, virtualDisplay);
			return displayId;
		} catch (Throwable e) {
			lastError = e.toString();
			AppLog.logError("createDisplay: ", e, "QuasanorPriv");
			return -1;
		}
	}

	@Override
	public final void injectMotionEvent(MotionEvent motionEvent, int mode) {
		if (motionEvent != null) {
			InputHelper.injectEvent(context, motionEvent, mode);
		}
	}

	@Override
	public final void injectKeyEvent(KeyEvent keyEvent, int mode) {
		if (keyEvent != null) {
			InputHelper.injectEvent(context, keyEvent, mode);
		}
	}

	@Override
	public final String getLastError() {
		return lastError;
	}

	@Override
	public final boolean setFocusedTask(int taskId) {
		return DisplayFlagPolicy.setFocusedTask(taskId);
	}

	@Override
	public final int getVersion() {
		// Code 2 in onTransact writes the same constant directly, so the two must change together.
		return 131;
	}

	@Override
	public final String queryInfo(int flags) {
		// 检查真画中画的前提：系统版本、权限、能否建可信虚拟屏；返回空串表示没问题
		StringBuilder r = new StringBuilder();
		// Returns an empty string when every check passes, a single line starting with × for the
		// first blocking problem, or lines starting with ! for warnings only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Context c = context;
			if (c == null) return "×Shizuku 没给服务进程 Context，更新一下 Shizuku 再试";
			// Checks the two permissions in order and reports only the first one that is missing.
			for (String p : new String[]{"ADD_TRUSTED_DISPLAY", "INJECT_EVENTS"}) {
				if (c.checkSelfPermission("android.permission." + p) != PackageManager.PERMISSION_GRANTED) {
					return "×Shizuku 的身份没有 " + p + " 权限（这台车机的系统改过），开不了真画中画";
				}
			}
			try {
				// A 16x16 probe at 160 dpi with no surface, built with the caller's flags and
				// released at once, only tests whether the system accepts those flags.
				VirtualDisplay probe = getDisplayManager().createVirtualDisplay(
						"quasanor-probe", 16, 16, 160, null, flags);
				if (probe == null) return "×试建可信虚拟屏没建出来";
				probe.release();
			} catch (Throwable e) {
				Log.w("QuasanorPriv", "check: " + e);
				return "×试建可信虚拟屏失败：" + e.getMessage();
			}
			boolean needUsbDebug = false;
			try {
				// 用反射读小米 / 红米的系统属性
				Method getProp = Class.forName("android.os.SystemProperties")
						.getMethod("get", String.class);
				String miui = (String) getProp.invoke(null, "ro.miui.ui.version.name");
				String mios = (String) getProp.invoke(null, "ro.mi.os.version.name");
				if ((miui != null && !miui.isEmpty()) || (mios != null && !mios.isEmpty())) {
					needUsbDebug = !"1".equals(getProp.invoke(null, "persist.security.adbinput"));
				}
			} catch (Throwable ignore) { }
			if (needUsbDebug) {
				r.append("!小米 / 红米要在开发者选项里打开「USB 调试（安全设置）」，不然窗口能看到、点不动\n");
			}
			return r.toString();
		}
		return "×安卓 9 及以下开不了真画中画（没有可信虚拟屏）";
	}

	@Override
	public final boolean removeTask(int taskId) {
		return DisplayFlagPolicy.removeTask(taskId);
	}

	@Override
	public final boolean imeOnMain(int displayId) {
		return DisplayFlagPolicy.imeOnMain(displayId, true);
	}

	@Override
	public final boolean moveTaskToDisplay(int taskId, int displayId) {
		return DisplayFlagPolicy.moveTaskToDisplay(taskId, displayId);
	}

	@Override
	public final boolean lockRotation(int displayId) {
		return DisplayFlagPolicy.lockRotation(displayId);
	}

	@Override
	public final String dumpPlayers() {
		Context c = context;
		if (c == null) return "";
		StringBuilder r = new StringBuilder();
		ArrayList<DisplayRecord> list = InputHelper.listPlayers(c);
		for (DisplayRecord x : list) {
			// One line per record, with its fields separated by single spaces.
			r.append(x.playerId + " " + x.packageName + " " + x.usage + " " + x.state + " " + x.contentType + " " + x.uid);
			r.append('\n');
		}
		return r.toString();
	}

	@Override
	public final String getLogLines(String filter, long since) {
		return LogUtils.getLogLines(filter, since);
	}

	@Override
	public final String buildOrientationReport(int[] displayIds) {
		return DisplayOrientationReport.buildReport(displayIds);
	}

	@Override
	public final boolean setEnabled(boolean enabled) {
		// 兼容模式：让所有活动都能改变窗口大小
		StringBuilder r = new StringBuilder();
		appendCommandResult(r, "兼容模式", "/system/bin/settings", "put", "global",
				"force_resizable_activities", enabled ? "1" : "0");
		// Success is detected from the "好了" marker, which appendCommandResult writes only when the
		// command exits with code 0.
		return r.toString().contains("好了");
	}

	@Override
	public final Bundle getStats() {
		return TaskSnapshot.fetchSnapshot(context).toBundle();
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Codes in the user call range must carry the descriptor token, so each client has to
		// write the interface token before its arguments.
		if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
			data.enforceInterface("cn.elrerex.launcher.priv.IPrivService");
		}
		// In every case the arguments are read in the same order the client writes them; Java
		// evaluates call arguments left to right, which keeps the parcel reads in that order.
		switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("cn.elrerex.launcher.priv.IPrivService");
				return true;
			case 16777115: // 释放全部虚拟屏后退出服务进程
				// Each release has its own try, so one failing display does not stop the others
				// from being released before the process exits.
				for (VirtualDisplay d : virtualDisplays.values()) {
					try { d.release(); } catch (Throwable ignore) { }
				}
				System.exit(0);
				reply.writeNoException();
				return true;
			case 2: reply.writeNoException(); reply.writeInt(131);
				return true;
			case 3: {
				String error = lastError;
				reply.writeNoException(); reply.writeString(error);
				return true;
			}
			case 4: {
				// Arguments are read in this order: name, width, height, dpi, an optional Surface,
				// then flags.
				int displayId = createDisplay(data.readString(), data.readInt(), data.readInt(), data.readInt(),
						(Surface) ParcelHelper.readTypedObject(data, Surface.CREATOR), data.readInt());
				reply.writeNoException(); reply.writeInt(displayId);
				return true;
			}
			case 5: setSurface(data.readInt(), (Surface) ParcelHelper.readTypedObject(data, Surface.CREATOR));
				reply.writeNoException();
				return true;
			case 6: setBounds(data.readInt(), data.readInt(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case 7: releaseDisplay(data.readInt());
				reply.writeNoException();
				return true;
			// Codes 8 and 9 write nothing into the reply, so the caller gets no result back from
			// these calls.
			case 8: injectMotionEvent((MotionEvent) ParcelHelper.readTypedObject(data, MotionEvent.CREATOR), data.readInt());
				return true;
			case 9: injectKeyEvent((KeyEvent) ParcelHelper.readTypedObject(data, KeyEvent.CREATOR), data.readInt());
				return true;
			case 10: {
				// Boolean results travel as an int: 1 for true, 0 for false.
				int result = DisplayFlagPolicy.setFocusedTask(data.readInt()) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 11: {
				int result = DisplayFlagPolicy.removeTask(data.readInt()) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 12: {
				Bundle stats = getStats();
				reply.writeNoException();
				// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a
				// return value.
				ParcelHelper.writeTypedObject(reply, stats, 1);
				return true;
			}
			case 13: {
				int result = DisplayFlagPolicy.lockRotation(data.readInt()) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 14: {
				String result = grantAppPermissions(data.readString());
				reply.writeNoException(); reply.writeString(result);
				return true;
			}
			case 15: {
				String result = queryInfo(data.readInt());
				reply.writeNoException(); reply.writeString(result);
				return true;
			}
			case 16: {
				ParcelFileDescriptor pipe = openEventPipe(data.readString());
				reply.writeNoException();
				ParcelHelper.writeTypedObject(reply, pipe, 1);
				return true;
			}
			case 17: {
				String result = DisplayOrientationReport.buildReport(data.createIntArray());
				reply.writeNoException(); reply.writeString(result);
				return true;
			}
			case 18: {
				// Any nonzero int means enable.
				int result = setEnabled(data.readInt() != 0) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 19: {
				String result = dumpPlayers();
				reply.writeNoException(); reply.writeString(result);
				return true;
			}
			case 20: {
				int result = calibrate(data.createIntArray(),
						data.readFloat(), data.readFloat(), data.readInt());
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 21: {
				String result = LogUtils.getLogLines(data.readString(), data.readLong());
				reply.writeNoException(); reply.writeString(result);
				return true;
			}
			case 22: {
				int result = DisplayFlagPolicy.moveTaskToDisplay(data.readInt(), data.readInt()) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
			case 23: {
				// This code takes the boolean from the client, whereas the imeOnMain method always
				// passes true.
				int result = DisplayFlagPolicy.imeOnMain(data.readInt(), data.readInt() != 0) ? 1 : 0;
				reply.writeNoException(); reply.writeInt(result);
				return true;
			}
		}
		// Codes that match no case fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

	@Override
	public final ParcelFileDescriptor openEventPipe(String filter) {
		// A null or empty filter, or one longer than 200 characters, gives null without starting
		// logcat.
		if (filter == null || filter.isEmpty() || filter.length() > 200) return null;
		try {
			ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
			// -v tag：只输出标签和正文；-T 1：从最近一行开始跟；-e：按关键字过滤
			Process p = new ProcessBuilder("/system/bin/logcat",
					"-v", "tag", "-T", "1", "-e", filter)
					.redirectErrorStream(true).start();
			// The process and both pipe ends go to a daemon thread, so that thread does not keep
			// the service process alive.
			Thread thread = new Thread(new TaskRunnable(6, p, pipe), "quasanor-logcat");
			thread.setDaemon(true);
			thread.start();
			// Index 0 of createPipe is the read end, which is handed to the caller.
			return pipe[0];
		} catch (Throwable e) {
			lastError = e.toString();
			AppLog.logError("logcat: ", e, "QuasanorPriv");
		}
		return null;
	}

	// 给本应用补授常用的系统权限，返回逐项结果
	@Override
	public final String grantAppPermissions(String pkg) {
		Context c = context;
		// The package to grant to is this process's own context package.
		String target = c == null ? null : c.getPackageName();
		if (target == null) return "拿不到野菜的包名";
		StringBuilder r = new StringBuilder();
		// Notification access is granted only for a component of the target package, for example
		// "target/.Listener", since the argument must begin with the package name and a slash.
		if (pkg != null && pkg.startsWith(target + "/")) {
			appendCommandResult(r, "通知使用权", "/system/bin/cmd", "notification", "allow_listener", pkg);
		}
		// Each command runs on its own, so one failure does not stop later grants; the result has
		// one line per item.
		appendCommandResult(r, "悬浮窗", "/system/bin/appops", "set", target, "SYSTEM_ALERT_WINDOW", "allow");
		appendCommandResult(r, "修改系统设置", "/system/bin/appops", "set", target, "WRITE_SETTINGS", "allow");
		appendCommandResult(r, "安装未知应用", "/system/bin/appops", "set", target, "REQUEST_INSTALL_PACKAGES", "allow");
		appendCommandResult(r, "不省电", "/system/bin/cmd", "deviceidle", "whitelist", "+" + target);
		appendCommandResult(r, "使用情况访问", "/system/bin/appops", "set", target, "GET_USAGE_STATS", "allow");
		appendCommandResult(r, "读广播记录（DUMP）", "/system/bin/pm", "grant", target, "android.permission.DUMP");
		// Shizuku 开机自启需要的权限
		appendCommandResult(r, "Shizuku 开机自启要的权限", "/system/bin/pm", "grant", "moe.shizuku.privileged.api", "android.permission.WRITE_SECURE_SETTINGS");
		return r.toString();
	}

	@Override
	public final int calibrate(int[] displayIds, float x, float y, int mode) {
		Context c = context;
		// Returns 0 when there is no context.
		return c == null ? 0 : InputHelper.calibrate(c, displayIds, x, y, mode);
	}

	@Override
	public final boolean isLockedFeature(int taskId) {
		return DisplayFlagPolicy.setFocusedTask(taskId);
	}

	/**
	 * Runs the command directly, without a shell, with stderr merged into stdout, and appends one
	 * line of the form "title：result".
	 */
	public static void appendCommandResult(StringBuilder sb, String title, String... command) {
		String result;
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String message;
			try (InputStream input = process.getInputStream()) {
				byte[] buffer = new byte[2048];
				int count = input.read(buffer);
				// Only a single read of at most 2048 bytes is kept; it is decoded with the
				// platform default charset and trimmed.
				message = count > 0 ? new String(buffer, 0, count).trim() : "";
			}
			int code = process.waitFor();
			// Exit code 0 gives "好了"; for example, exit code 2 with output "Unknown" gives
			// "失败（2：Unknown）".
			result = code == 0 ? "好了" : "失败（" + code + (message.isEmpty() ? "" : "：" + message) + "）";
		} catch (Throwable e) {
			// Start or wait failures are reported with the exception message instead of an exit
			// code.
			result = "失败（" + e.getMessage() + "）";
		}
		sb.append(title).append('：').append(result).append('\n');
	}

}
