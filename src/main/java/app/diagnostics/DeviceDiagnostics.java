/*
 * Gathers the settings-page health report and holds the static helpers it relies on. The helpers
 * cover nullable Parcelable framing, AES/GCM string encryption with either an AndroidKeyStore key
 * or a caller-supplied key, one-time reflective setup of touch injection, and task moves through
 * the active privileged service. collectDeviceInfo builds an ordered list of ReportItem rows from
 * build properties, signing digests, shared preferences and static state held by other launcher
 * classes. buildReport turns that list, plus launch-guard, sound-event and volume records, into
 * plain text. Injection state lives in public static fields that the synchronized initInjection
 * sets on its first call only.
 */
package app.diagnostics;

import app.dispatch.ForwarderKey;

import config.LauncherConfig;

import home.TopBarState;
import home.WallpaperCarousel;
import home.WallpaperItem;
import home.WallpaperLoader;

import quasanor.launcher.AppState;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.ClockState;
import quasanor.launcher.LauncherUtils;
import app.dispatch.LyricCache;
import quasanor.launcher.MediaSession;
import quasanor.launcher.SingingStatus;
import quasanor.launcher.SongState;

import report.ReportItem;

import shell.IPrivService;
import shizuku.ShizukuBridge;

import app.taskutil.DisplayFlagPolicy;

import util.ForegroundApp;

import voice.AudioDucker;
import voice.VoiceAssistant;
import voice.VoiceRecorder;

import app.minimap.task.MapCoordinates;
import app.minimap.task.ScreenHelper;
import app.minimap.task.TaskSnapshot;
import app.minimap.task.WindowManager;
import app.minimap.task.WindowStats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.QuasanorApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 设置页体检、账号加解密和触摸注入用的静态工具。 */
public abstract class DeviceDiagnostics {
    /**
     * Set by initInjection. When this and forwardEventMethod are both non-null, per-display
     * forwarding counts as usable, and that is exactly what initInjection returns.
     */
    public static java.lang.reflect.Method createForwarderMethod;
    /**
     * Looked up on the IInputForwarder interface rather than on InputManager. It is cleared
     * together with createForwarderMethod so the pair never ends up half set.
     */
    public static java.lang.reflect.Method forwardEventMethod;
    /**
     * The InputManager from the system service or, failing that, from its static getInstance.
     * injectMethod is resolved only when this is non-null.
     */
    public static Object inputManager;
    public static java.lang.reflect.Method injectMethod;

    /**
     * Replaced with a new PreparedWindows on the first initInjection call, whether or not the
     * reflection succeeded.
     */
    public static PreparedWindows forwarder;
    /** 注入通道的说明，体检报告里展示。 */
    public static volatile String injectStatus = "未解析";
    /**
     * Set before any reflection runs, so a failed first attempt is never retried. It is only read
     * and written inside the synchronized initInjection.
     */
    public static boolean injectionTried;

    /** 往包裹里写可空实体：先写一个标志 int，非空再写实体。 */
    public static void writeParcelable(android.os.Parcel p, android.os.Parcelable value, int flags) {
        if (value != null) {
            p.writeInt(1);
            value.writeToParcel(p, flags);
        } else {
            p.writeInt(0);
        }
    }

    /** 从包裹里取可空实体：对应 writeParcelable。 */
    public static <T> T readParcelable(android.os.Parcel p, android.os.Parcelable.Creator<T> creator) {
        // Any non-zero flag counts as present. The creator must read exactly what writeToParcel
        // wrote, otherwise later reads from the same parcel are shifted.
        return p.readInt() != 0 ? creator.createFromParcel(p) : null;
    }

    /** 剥掉反射包装的 InvocationTargetException，取里面的原因。 */
    public static Throwable rootCause(Throwable t) {
        // Unwraps nested wrapper layers one at a time. It stops at the first non-wrapper, or at a
        // wrapper with no cause, which is returned as is, so logs of reflection failures show the
        // underlying exception.
        while (t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** Keystore AES/GCM 解密：前 12 字节是 IV，其后是密文（含 tag）。 */
    public static String decryptWithKeystore(String b64) {
        // Null or empty input returns null without touching the keystore.
        if (b64 == null || b64.isEmpty()) return null;
        try {
            // Decodes with android.util.Base64 NO_WRAP, the same codec encryptWithKeystore encodes
            // with.
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
            // Twelve bytes or fewer cannot hold an IV plus ciphertext. Example: a 28-byte blob
            // splits into a 12-byte IV and 16 bytes that GCM treats as the tag alone, which
            // decrypts to an empty string.
            if (data.length <= 12) return null;
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is bytes 0 to 11 and the tag is 128 bits. A wrong key or altered data fails
            // the tag check in doFinal and lands in the catch.
            c.init(javax.crypto.Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                    new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
            byte[] plain = c.doFinal(data, 12, data.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 用给定密钥解密 encryptWithKey 的结果。 */
    public static String decryptWithKey(String b64, byte[] key) {
        // The key length must suit AES (16, 24 or 32 bytes). Otherwise init throws and the method
        // returns null.
        if (b64 == null || b64.isEmpty() || key == null) return null;
        try {
            // Decodes with java.util.Base64's basic decoder, matching the encoder in
            // encryptWithKey.
            byte[] data = java.util.Base64.getDecoder().decode(b64);
            if (data.length <= 12) return null;
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
            return new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Keystore AES/GCM 加密：IV 前置于密文，Base64。 */
    public static String encryptWithKeystore(String plain) {
        // Null plaintext returns null. An empty string still encrypts, producing the IV plus the
        // 16-byte tag.
        if (plain == null) return null;
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // No parameters are passed, so the keystore cipher picks a fresh IV itself, which is
            // read back with getIV. The decrypt side assumes that IV is 12 bytes.
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output layout is IV followed by ciphertext with the tag appended, which is the
            // layout decryptWithKeystore splits at offset 12.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** 用给定密钥 AES/GCM 加密：随机 12 字节 IV 前置于密文，Base64。 */
    public static String encryptWithKey(String plain, byte[] key) {
        // Same null rule as encryptWithKeystore, extended to a null key.
        if (plain == null || key == null) return null;
        try {
            // A fresh random IV is drawn on every call. Reusing an IV with the same key would
            // break GCM, so this must stay per call and never be cached.
            byte[] iv = new byte[12];
            new java.security.SecureRandom().nextBytes(iv);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            // Uses the java.util.Base64 basic encoder, not the Android codec used by the keystore
            // variant.
            return java.util.Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 初始化触摸注入：反射取 InputManager、injectInputEvent 和输入转发接口。
     * 只做一次，之后直接返回首次的结果。
     *
     * @return 输入转发接口是否都拿到了
     */
    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    public static synchronized boolean initInjection(Context ctx) {
        // Repeat calls return the cached outcome without redoing reflection or replacing
        // forwarder.
        if (injectionTried) {
            return createForwarderMethod != null && forwardEventMethod != null;
        }
        injectionTried = true;
        try {
            // The class is looked up by name so the hidden method lookups below can go through
            // reflection.
            Class<?> imClass = Class.forName("android.hardware.input.InputManager");
            // 先取系统服务，取不到再用 getInstance。
            Object im = ctx.getSystemService(Context.INPUT_SERVICE);
            if (im == null) {
                // getInstance is a static method, so it is invoked with a null receiver.
                im = imClass.getMethod("getInstance").invoke(null);
            }
            inputManager = im;
            if (inputManager != null) {
                // This lookup does not affect the return value. If it fails, the failure is only
                // logged by the catch below.
                injectMethod = imClass.getMethod("injectInputEvent", android.view.InputEvent.class, int.class);
            }
        } catch (Throwable t) {
            // rootCause strips the reflection wrapper so the log shows the real exception.
            android.util.Log.w("YecaiInject9", "injectInputEvent 不可用: " + rootCause(t));
        }
        // 输入转发接口：按显示屏转发触摸。
        if (inputManager != null) {
            // The class is looked up a second time here, so this step does not depend on the first
            // try block having gotten past its own lookup.
            try {
                Class<?> imc = Class.forName("android.hardware.input.InputManager");
                // createInputForwarder takes a display id, which lets touches be forwarded to one
                // display at a time.
                createForwarderMethod = imc.getMethod("createInputForwarder", int.class);
                Class<?> forwarderClass = Class.forName("android.app.IInputForwarder");
                forwardEventMethod = forwarderClass.getMethod("forwardEvent", android.view.InputEvent.class);
                // The status text names 8.1 when BuildInfo.isApi27 is true and 9 otherwise.
                injectStatus = "InputManager / IInputForwarder（安卓 "
                        + (BuildInfo.isApi27() ? "8.1" : "9") + "，按屏转发触摸）";
            } catch (Throwable t) {
                // Clears both fields so a partial success, such as the first lookup working and
                // the second failing, still reads as unavailable.
                createForwarderMethod = null;
                forwardEventMethod = null;
                android.util.Log.w("YecaiInject9", "安卓 9 输入转发接口不可用: " + rootCause(t));
            }
        }
        // Overrides any earlier status when either method is missing. This also covers the case
        // where inputManager was never obtained and the block above was skipped.
        if (createForwarderMethod == null || forwardEventMethod == null) {
            injectStatus = "不可用";
        }
        // Built on the first call regardless of the outcome, using ForwarderKey 3.
        forwarder = new PreparedWindows(new ForwarderKey(3));
        return createForwarderMethod != null && forwardEventMethod != null;
    }

    /** window_rotfix 里记的 on_fp 是否就是当前系统指纹；安卓 8.1/9 路径下恒为 false。 */
    public static boolean isOnFingerprint(Context ctx) {
        // Legacy Android returns before reading any preference.
        if (BuildInfo.isLegacyAndroid()) return false;
        try {
            // Compares the stored value with the full build fingerprint, so a system update that
            // changes the fingerprint turns the result false until the value is written again.
            return Build.FINGERPRINT.equals(ctx.getApplicationContext()
                    .getSharedPreferences("window_rotfix", Context.MODE_PRIVATE).getString("on_fp", ""));
        } catch (Throwable t) {
            return false;
        }
    }

    /** window_rotfix 里记的 no_fp 是否就是当前系统指纹。 */
    public static boolean hasNoFingerprintFlag(Context ctx) {
        // Unlike isOnFingerprint there is no legacy check here, so this reads the preference on
        // every Android version.
        try {
            return Build.FINGERPRINT.equals(ctx.getApplicationContext()
                    .getSharedPreferences("window_rotfix", Context.MODE_PRIVATE).getString("no_fp", ""));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 经当前特权服务处理该显示屏，成功返回 true；没有服务时返回 false。 */
    public static boolean canInjectTouch(int displayId) {
        // Null means no privileged service is active, and the method then reports false without
        // trying anything.
        LyricCache svc = ShizukuBridge.getActiveService();
        if (svc == null) return false;
        boolean v;
        // Mode 3 goes through DisplayFlagPolicy. Every other mode goes through the
        // IPrivService binder, where a RemoteException leaves the result false.
        switch (svc.kind) {
            case 3:
                v = DisplayFlagPolicy.setFocusedTask(displayId);
                break;
            default:
                v = false;
                try {
                    v = ((IPrivService) svc.store).setFocusedTask(displayId);
                } catch (RemoteException e) {
                }
                break;
        }
        if (v) return true;
        return false;
    }

    /** 取或生 Keystore AES/GCM 密钥。 */
    public static SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        // AndroidKeyStore needs load(null) before any lookup. The key material stays inside the
        // keystore and only a handle is returned.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An alias that exists but holds something other than a secret key makes the method throw
        // instead of generating a key over the alias.
        if (ks.containsAlias(ALIAS)) {
            java.security.KeyStore.Entry entry = ks.getEntry(ALIAS, null);
            if (entry instanceof java.security.KeyStore.SecretKeyEntry) {
                return ((java.security.KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            throw new java.security.KeyStoreException("密钥在，这次取不出来");
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key restricted to GCM with no padding, matching the AES/GCM/NoPadding
        // transformation used by both keystore cipher methods. No IV is given here, so the
        // keystore chooses IVs at encrypt time.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build();
        kg.init(spec);
        return kg.generateKey();
    }

    /**
     * 经特权服务把该包的任务逐个移到目标显示屏。
     *
     * @return 0 没有任务，1 至少移成一个，-1 没有服务或一个都没移成
     */
    public static int dispatchToPackage(int displayId, Context ctx, String pkg) {
        // The missing-service check comes before the snapshot, so no task lookup happens without a
        // service.
        LyricCache svc = ShizukuBridge.getActiveService();
        if (svc == null) return -1;
        // Only the main task ids of pkg, taken from a fresh TaskSnapshot, are tried.
        java.util.List<Integer> cands = TaskSnapshot.snapshot(ctx).mainTaskIdsOf(pkg);
        if (cands.isEmpty()) return 0;
        boolean did = false;
        for (int tid : cands) {
            boolean ok;
            // Same split as canInjectTouch: kind 3 goes through DisplayFlagPolicy, every other
            // kind through the IPrivService binder, with a RemoteException counted as a failed
            // move.
            switch (svc.kind) {
                case 3:
                    ok = DisplayFlagPolicy.moveTaskToDisplay(tid, displayId);
                    break;
                default:
                    ok = false;
                    try {
                        ok = ((IPrivService) svc.store).moveTaskToDisplay(tid, displayId);
                    } catch (RemoteException e) {
                    }
                    break;
            }
            // OR-accumulates, so one success among several tasks is enough. Example: with three
            // tasks where only the second moves, did ends true and the method returns 1; if all
            // three fail it returns -1, the same code as having no service.
            did |= ok;
        }
        return did ? 1 : -1;
    }

    /** 收集设置页体检的各项条目。 */
    public static ArrayList<ReportItem> collectDeviceInfo(SettingsActivity a) {
        // Rows are appended in a fixed order, which is also the order buildReport prints them.
        // Several rows are added only when their data exists.
        ArrayList<ReportItem> it = new ArrayList<>();
        int api = Build.VERSION.SDK_INT;
        // 设备
        it.add(new ReportItem(3, "设备", Build.MANUFACTURER + " " + Build.MODEL));
        // 系统
        boolean test = api == Build.VERSION_CODES.O_MR1 || api == Build.VERSION_CODES.P;
        String sys = "Android " + Build.VERSION.RELEASE + "（API " + api + "）"
                + (test ? "，测试支持" : "");
        int sysStatus = (api >= Build.VERSION_CODES.Q) ? 0
                : test ? 1 : 2;
        it.add(new ReportItem(sysStatus, "系统", sys));
        // 芯片
        String soc = (api >= Build.VERSION_CODES.S)
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : Build.HARDWARE;
        it.add(new ReportItem(3, "芯片",
                new StringBuilder().append(soc).append(" · ").append(Build.BOARD).toString()));
        // 屏幕
        DisplayMetrics dm = new DisplayMetrics();
        // getDisplay can return null. dm then keeps its zero fields and the row reads 0 × 0 · 0
        // dpi.
        Display defDisplay = a.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        if (defDisplay != null) defDisplay.getRealMetrics(dm);
        String screen = dm.widthPixels + " × " + dm.heightPixels + " · " + dm.densityDpi + " dpi";
        it.add(new ReportItem(3, "屏幕", screen));
        // 顶部状态栏：负数表示还没有数据，0 表示隐藏着。
        String tb;
        if (TopBarState.state < 0) {
            tb = null;
        } else if (TopBarState.state == 0) {
            tb = "隐藏着（系统报 " + TopBarState.reportedHeight + " px）";
        } else {
            tb = "显示着，系统报高度 " + TopBarState.reportedHeight + " px"
                    + (TopBarState.reservedHeight > 0
                    ? "，系统没报，野菜按标准高度留了 " + TopBarState.reservedHeight + " px" : "");
        }
        // No row is added while the state is negative. The status is 1 whenever reservedHeight is
        // positive, whether the bar is shown or hidden.
        if (tb != null) {
            int tbStatus = TopBarState.reservedHeight > 0 ? 1 : 3;
            it.add(new ReportItem(tbStatus, "顶部状态栏", tb));
        }
        // 运行身份
        boolean systemIdent = android.os.Process.myUid() == android.os.Process.SYSTEM_UID;
        String rolePlain = systemIdent ? "system（uid 1000）"
                : "普通应用（uid " + android.os.Process.myUid() + "）";
        it.add(new ReportItem(systemIdent ? 0 : 1, "运行身份", rolePlain));

        // 平台签名判定
        String platSha = getSigningSha256(a, "android");
        String selfSha = getSigningSha256(a, a.getPackageName());
        String BUILD = "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8";
        // Compares the platform digest with the fixed BUILD constant. equalsIgnoreCase returns
        // false for a null argument, so a failed read gives false.
        boolean isPlatformSign = BUILD.equalsIgnoreCase(platSha);
        // True when this app shares the platform's signer. The null check stops two failed reads
        // from counting as a match.
        boolean isPlatformBuild = platSha != null && platSha.equalsIgnoreCase(selfSha);
        // 平台签名版以系统身份装在了别的私钥的车机上。
        boolean carSelfSigned = !isPlatformSign && !isPlatformBuild && systemIdent
                && BUILD.equalsIgnoreCase(selfSha);
        // Branches are tested in order, so a platform digest equal to BUILD wins even when this
        // app is signed with a different key.
        String platDesc = platSha == null ? "读取失败"
                : isPlatformSign ? "AOSP 公开测试密钥，平台签名版可用"
                : isPlatformBuild ? "厂商私钥 " + abbreviate(platSha) + "，和本应用是同一把"
                : carSelfSigned ? "厂商私钥 " + abbreviate(platSha) + "，和本应用不同，但已以系统身份装上（系统签名校验被关）"
                : "厂商私钥 " + abbreviate(platSha) + "，平台签名版装不上，请用普通签名版";
        // && binds tighter than ||, so status is 0 only when the platform digest was read and it
        // either equals BUILD or equals this app's own digest.
        int platStatus = (platSha == null || !isPlatformSign && !isPlatformBuild) ? 1 : 0;
        it.add(new ReportItem(platStatus, "系统平台签名", platDesc));

        // abbreviate is reached only with a non-null digest. The suffix checks BUILD against this
        // app's digest before it checks the shared-signer case.
        String appDesc = (selfSha == null) ? "读取失败"
                : (abbreviate(selfSha)
                        + (BUILD.equalsIgnoreCase(selfSha) ? "（平台签名版）"
                        : isPlatformBuild ? "（车机平台签名）" : "（普通签名版）")
        );
        it.add(new ReportItem(3, "本应用签名", appDesc));

        // Added only under the system identity.
        if (systemIdent) {
            it.add(new ReportItem(3, "内部接口", "普通版不涉及"));
        }
        // 触摸注入
        boolean injOk = InputHelper.initInjector(a);
        boolean injReady = InputHelper.isReady();
        String injInfo = injOk
                ? (BuildInfo.isLegacyAndroid() ? injectStatus : InputHelper.injectStatus)
                        + (injReady ? "" : "，但无法指定显示屏")
                : "不可用";
        // Status 0 needs both a successful init and isReady. An init that works without a target
        // display still gives status 2 and the 无法指定显示屏 suffix.
        int injStatus = (injOk && injReady) ? 0 : 2;
        it.add(new ReportItem(injStatus, "触摸注入", injInfo));
        // 虚拟屏
        boolean vd = ScreenHelper.canCreateVirtualDisplay(a);
        if (BuildInfo.isLegacyAndroid() && systemIdent) {
            boolean secondaryApps = a.getPackageManager()
                    .hasSystemFeature("android.software.activities_on_secondary_displays");
            String secondaryStr = secondaryApps ? "系统声明支持在副屏运行应用"
                    : "系统没声明支持副屏应用，画中画开不了";
            int secondaryStatus = secondaryApps ? 0 : 2;
            it.add(new ReportItem(secondaryStatus, "副屏应用", secondaryStr));
            String vdStr = vd ? "可以创建，触摸转发器拿得到" : "创建不了或拿不到触摸转发器";
            int vdStatus = vd ? 0 : 2;
            it.add(new ReportItem(vdStatus, "虚拟屏与触摸", vdStr));
            // Any legacy API level other than 27 is labelled Android 9.
            String forwarderTitle = (api == Build.VERSION_CODES.O_MR1) ? "安卓 8.1 兼容" : "安卓 9 兼容";
            it.add(new ReportItem(1, forwarderTitle,
                    "窗口触摸按屏转发；返回键先切焦点再发；输入用主屏的键盘"));
        } else {
            String vdStr = vd ? "可以创建" : "无法创建";
            int vdStatus = vd ? 0 : 2;
            it.add(new ReportItem(vdStatus, "可信虚拟屏", vdStr));
        }
        // 窗口后端
        WindowManager wm = QuasanorApp.instance.windows.backend;
        String backendDesc = wm.describe();
        // The backend counts as ok only with a positive priority; 0 or a negative priority gives
        // status 1.
        boolean backendOk = wm.priority() > 0;
        it.add(new ReportItem(backendOk ? 0 : 1, "窗口后端", backendDesc));
        // 自由窗口
        boolean freeform = a.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT);
        it.add(new ReportItem(3, "自由窗口",
                freeform ? "系统支持 freeform" : "系统未开启 freeform"));
        // 兼容模式
        String compatMode = LauncherUtils.isForceResizable(a)
                ? "已开启" : "未开启";
        it.add(new ReportItem(3, "兼容模式", compatMode));
        // 媒体会话
        QuasanorApp app = QuasanorApp.instance;
        boolean granted = app.media.granted;
        LyricCache lyrics = app.lyrics;
        int titleFixes = lyrics.titleFixCount, staleSkips = lyrics.staleSkipCount;
        String lyricLine = lyrics.currentLine();
        MediaSession media = QuasanorApp.instance.media;
        String foreground = ForegroundApp.current();
        String readable;
        // Without permission, no controller details are read.
        if (!media.granted) {
            readable = "没有权限";
        } else {
            readable = "可以读取（明细没读出来）";
            try {
                // Copies the controllers into a new list before describing them. Any throw keeps
                // the fallback text set just above.
                readable = media.describe(new ArrayList<>(media.controllers), media.preferred, foreground)
                        + (media.ecarxSnapshot() != null ? "；当前用的是亿咖通媒体中心读到的" : "");
            } catch (Throwable ignored) {
            }
        }
        // Example: titleFixes 2, staleSkips 0 and no lyric give readable followed by
        // ；歌名对不上播放器、自己改正过 2 次；当前歌词：没有.
        String mediaStr = readable
                + (titleFixes > 0 ? "；歌名对不上播放器、自己改正过 " + titleFixes + " 次" : "")
                + (staleSkips > 0 ? "；播放器换歌后还报上一首的歌词、跳过 " + staleSkips + " 次" : "")
                + "；当前歌词：" + (lyricLine == null ? "没有" : lyricLine);
        int mediaStatus = granted ? 0 : 1;
        it.add(new ReportItem(mediaStatus, "媒体会话", mediaStr));
        // 亿咖通媒体中心
        SingingStatus sing = SingingStatus.get();
        String mcReport;
        // The row exists only when sing.available is true. Song details are appended only when
        // connection is non-zero and a song is present.
        if (sing.available) {
            String mcConn = !sing.enabled ? "关着（设置 → 组件 → 歌词 里能打开）"
                    : sing.connection != 0
                    ? "连上了（"
                        + SingingStatus.connectionName(sing.connection) + "）"
                    : "没连上";
            StringBuilder mcStr = new StringBuilder(mcConn);
            SongState song = sing.song;
            if (sing.connection != 0 && song != null) {
                mcStr.append("，现在 ").append(SingingStatus.sourceName(song.source)).append(" ")
                        .append(song.isPlaying() ? "在放" : "状态 " + song.state)
                        .append(song.hasTitle() ? " 有歌名" : " 没有歌名")
                        .append(song.lyrics != null && !song.lyrics.isEmpty() ? " 有整首歌词" : "")
                        .append(song.currentLine != null && !song.currentLine.isEmpty() ? " 有当前句" : "")
                        .append(sing.coverArt != null ? " 封面读到了"
                                : song.coverUri != null ? " 封面没读到" : "")
                        .append(sing.hasProgress ? " 有进度" : " 进度按时间估");
            }
            // Iterates under the list's own lock. Each recent entry becomes its own indented line.
            synchronized (sing.recent) {
                for (String recent : sing.recent) mcStr.append("\n  ").append(recent);
            }
            mcReport = mcStr.toString();
        } else {
            mcReport = null;
        }
        if (mcReport != null) {
            // The status is chosen from the leading text: connected or switched off gives 3,
            // anything else gives 1.
            int mcStatus = mcReport.startsWith("连上了") || mcReport.startsWith("关着")
                    ? 3 : 1;
            it.add(new ReportItem(mcStatus, "亿咖通媒体中心", mcReport));
        }
        // 内存，读不出来就不加这一条
        try {
            String memStr = BuildInfo.memorySummary();
            it.add(new ReportItem(3, "内存", memStr));
        } catch (Throwable ignored) {
        }

        // 播报
        String ttsLine;
        try {
            ttsLine = VoiceAssistant.get(a).tts.status();
        } catch (Throwable t) {
            ttsLine = "读不出来";
        }
        // Status is 1 when the text contains any of three fixed failure phrases. The read-failure
        // text matches none of them and stays 3.
        int ttsStatus = (ttsLine.contains("不会说中文") || ttsLine.contains("没念")
                        || ttsLine.contains("起不来")) ? 1
                : 3;
        it.add(new ReportItem(ttsStatus, "播报", ttsLine));
        // 唤醒
        String wakeLine;
        try {
            wakeLine = VoiceAssistant.get(a).wakeStatus();
        } catch (Throwable t) {
            wakeLine = "读不出来";
        }
        // Status is 3 only for text that starts with one of three prefixes and does not mention a
        // restart. The read-failure text misses all prefixes and gives 1.
        int wakeStatus = (wakeLine.startsWith("在听") || wakeLine.startsWith("没开")
                        || wakeLine.startsWith("正在")) && !wakeLine.contains("重开过")
                ? 3 : 1;
        it.add(new ReportItem(wakeStatus, "唤醒", wakeLine));
        // 语音音频
        String audio = "读不出来";
        try {
            VoiceAssistant va = VoiceAssistant.get(a);
            String micLabel = va.recorder.lastMic;
            micLabel = "收音：" + (micLabel.isEmpty() ? "这次开机还没开过麦克风" : micLabel);
            String line = micLabel + "；方式 "
                    + VoiceRecorder.modeNames[va.recorder.modeIndex];
            double ops = va.recorder.openPeakDb;
            // NaN means there is no sample. -100 dB or lower is labelled as all silence. Example:
            // -42.3 prints as 最大 -42 dB.
            if (!Double.isNaN(ops)) {
                line += String.format(Locale.CHINA, "，开麦头 1.5 秒最大 %.0f dB%s",
                            ops, ops <= -100 ? "（全是静音）" : "");
            }
            if (!va.recorder.note.isEmpty()) {
                line += "，" + va.recorder.note;
            }
            // A boost under 0.5 dB is omitted because %.0f would print it as 0.
            if (va.recorder.boostDb >= 0.5) {
                line += String.format(Locale.CHINA, "，人声小、自动放大了 %.0f dB", va.recorder.boostDb);
            }
            line += "；" + va.recorder.status();
            AudioDucker ducker = va.ducker;
            // Three cases: no Shizuku bridge, direct ducking available, or falling back to asking
            // other apps to yield audio focus.
            audio = line + "；野菜说话时" + (!ShizukuBridge.isAvailable()
                    ? "请别的应用让一让（音频焦点，压不压看那个应用；普通版连上 Shizuku 后直接压到两成）"
                    : ducker.canDuckDirectly
                    ? "直接把歌和导航压到两成（念长回答时导航照常，导航开口野菜让）"
                    : "拿不到播放器清单，退回请别的应用让一让");
        } catch (Throwable ignored) {
        }
        it.add(new ReportItem(3, "语音音频", audio));
        // 语音记录
        String memory;
        try {
            memory = VoiceAssistant.get(a).log.summary();
        } catch (Throwable t) {
            memory = "读不出来";
        }
        it.add(new ReportItem(3, "语音记录", memory));
        // 壁纸轮播：白天、夜间各一段
        LauncherConfig cfg = QuasanorApp.instance.configs.current();
        StringBuilder wall = new StringBuilder();
        boolean[] nights = {false, true};
        for (int i = 0; i < 2; i++) {
            boolean night = nights[i];
            if ("carousel".equals(night ? cfg.nightWallpaperMode : cfg.dayWallpaperMode)) {
                int minutes;
                if (night) {
                    minutes = cfg.nightIntervalMinutes;
                } else {
                    minutes = cfg.dayIntervalMinutes;
                }
                // The current id and the last change time are both read from wall_carousel under
                // keys built from slotKey with the cur_ and at_ prefixes.
                String curId = a.getApplicationContext().getSharedPreferences("wall_carousel", Context.MODE_PRIVATE)
                        .getString("cur_".concat(WallpaperCarousel.slotKey(night)), null);
                WallpaperItem cur;
                if (curId == null) {
                    cur = null;
                } else {
                    cur = WallpaperLoader.fromId(a, curId);
                }
                // Segments are separated with ； only after the first one.
                if (wall.length() > 0) {
                    wall.append("；");
                }
                wall.append(night ? "夜间 " : "白天 ");
                wall.append(WallpaperCarousel.items(a, cfg, night).size());
                wall.append(" 张（视频 ");
                wall.append(WallpaperCarousel.videoCount(a, cfg, night));
                wall.append(" 段）· ");
                // 1440 minutes or more is shown as daily. Example: 90 gives 每 90 分钟换, while 1440
                // gives 每天换.
                wall.append(minutes >= 1440 ? "每天换" : "每 " + minutes + " 分钟换");
                wall.append((night ? cfg.nightShuffle : cfg.dayShuffle) ? "、随机" : "");
                wall.append(" · 现在这张");
                // Shown time is in whole minutes, so 150000 ms divides by 60000 to 2.
                wall.append(cur == null ? "还没定"
                        : !cur.isVideo()
                        ? "是图片，已亮屏显示 " + WallpaperCarousel.shownMillis(a, night) / 60000L + " 分钟"
                        : WallpaperCarousel.coveredPaused
                        ? "是视频，壁纸被挡住停着，按时间换，已亮屏 "
                        + WallpaperCarousel.shownMillis(a, night) / 60000L + " 分钟"
                        : "是视频（放完一遍才换）");
                long changedAt = a.getApplicationContext().getSharedPreferences("wall_carousel", Context.MODE_PRIVATE)
                        .getLong("at_".concat(WallpaperCarousel.slotKey(night)), 0L);
                // A stored 0 means no change has been recorded, and the timestamp is left out.
                if (changedAt > 0L) {
                    wall.append(" · 上次换 ");
                    wall.append(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(changedAt)));
                }
            }
        }
        String wallInfo = wall.length() == 0 ? null : wall.toString();
        if (wallInfo != null) {
            it.add(new ReportItem(3, "壁纸轮播", wallInfo));
        }
        // 悬浮地图坐标
        String mapPos;
        // A row is added only when at least one orientation has coordinates. The separator appears
        // only when both do.
        if (MapCoordinates.landscape == null && MapCoordinates.portrait == null) {
            mapPos = null;
        } else {
            mapPos = (MapCoordinates.landscape == null ? "" : "横屏 " + MapCoordinates.landscape)
                    + (MapCoordinates.landscape != null && MapCoordinates.portrait != null ? "；" : "")
                    + (MapCoordinates.portrait != null ? "竖屏 " + MapCoordinates.portrait : "");
        }
        if (mapPos != null) {
            it.add(new ReportItem(3, "悬浮地图坐标", mapPos));
        }
        // 窗口黑底
        String refreshNote = WindowStats.refreshCount == 0 ? ""
                : "；「刷新窗口画面」这次开机用了 " + WindowStats.refreshCount + " 次";
        String blackInfo;
        // Black-background scanning is reported only when supported, not legacy, and enabled.
        // Otherwise only the refresh count is shown, if there is one.
        if (BuildInfo.supportsLayerScan() && !BuildInfo.isLegacyAndroid() && BuildInfo.layerScanEnabled()) {
            if (WindowStats.layerReadFailed) {
                blackInfo = "读不了系统的图层表，没法查" + refreshNote;
            } else if (WindowStats.blackFound != 0) {
                int found = WindowStats.blackFound;
                int cleared = WindowStats.blackCleared;
                SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
                long lastAt = WindowStats.lastBlackAt;
                // Only the hour and minute of the latest detection are shown.
                blackInfo = "这次开机发现过 " + found + " 次、清掉 " + cleared
                        + " 个（最近 " + hm.format(new Date(lastAt)) + "）" + refreshNote;
            } else {
                blackInfo = "这次开机没发现" + refreshNote;
            }
        } else {
            blackInfo = refreshNote.isEmpty() ? null : refreshNote.substring(1);
        }
        if (blackInfo != null) {
            // Status 0 is given only to the nothing-found text. Read failures, detections and
            // refresh-only text all give 1.
            int blackStatus = !blackInfo.startsWith("这次开机没发现") ? 1 : 0;
            it.add(new ReportItem(blackStatus, "窗口黑底", blackInfo));
        }
        // 电池无限制，只对普通应用
        if (!systemIdent) {
            boolean keepAlive = BuildInfo.isBatteryUnrestricted(a);
            String batt = keepAlive ? "已开" : "没开，省电时可能被系统停掉";
            int battStatus = keepAlive ? 0 : 1;
            it.add(new ReportItem(battStatus, "电池无限制", batt));
        }
        return it;
    }

    /** 读包的第一个签名，取 SHA-256 十六进制；失败返回 null。 */
    public static String getSigningSha256(SettingsActivity a, String pkg) {
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(
                    pkg, LauncherUtils.getPendingIntentFlags());
            Signature[] sigs = null;
            if (pi != null) {
                // From API 28, signers come from signingInfo; earlier versions use the signatures
                // array. Only the first signer is hashed.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    if (pi.signingInfo != null) sigs = pi.signingInfo.getApkContentsSigners();
                } else {
                    sigs = pi.signatures;
                }
            }
            if (sigs == null || sigs.length == 0) return null;
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            // x & 0xff makes each byte non-negative, so %02x yields two lowercase hex digits, and
            // the 32-byte digest becomes 64 characters.
            for (byte x : h) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** SHA-256 缩写：取前 8 个十六进制字符加省略号。 */
    public static String abbreviate(String hex) {
        // hex must have at least 8 characters or substring throws. The callers pass 64-character
        // digests.
        return hex.substring(0, 8) + "…";
    }

    /** Keystore 里账号密钥的别名。 */
    private static final String ALIAS = "quasanor_account_v1";

    /** 把体检条目和各类记录拼成纯文本报告。 */
    public static String buildReport(SettingsActivity a, ArrayList<ReportItem> items) {
        // Fixed version text and the current time come first, then one title：value line per item
        // in list order.
        StringBuilder b = new StringBuilder("野菜桌面体检报告")
                .append("\n版本 ").append("2.1.8")
                .append("（standard）")
                .append("\n时间 ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()))
                .append("\n\n");
        for (ReportItem it : items) {
            b.append(it.title).append("：").append(it.value).append('\n');
        }
        // The platform digest is printed here in full, unlike the abbreviated row in the item
        // list.
        String mw = getSigningSha256(a, "android");
        if (mw != null) b.append("\n平台签名 SHA-256：").append(mw).append('\n');
        b.append("指纹：").append(Build.FINGERPRINT).append('\n');
        // 画中画被停和桌面重建的记录
        ArrayList<String> relaunchLog
                = LauncherUtils.loadLaunchEvents(a, new ArrayList<>());
        String launchLog = null;
        // This section appears when there are logged events or launching is marked paused.
        if (!relaunchLog.isEmpty() || LauncherUtils.isLaunchPaused(a)) {
            StringBuilder sb = new StringBuilder();
            java.text.DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT);
            long pausedAt = a.getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE)
                    .getLong("pausedAt", 0L);
            // A pausedAt of 0 reads as not paused, even if isLaunchPaused is what opened the
            // section.
            sb.append(pausedAt != 0 ? "画中画因为反复重启停着（"
                    + df.format(new Date(pausedAt)) + " 起）\n"
                    : "画中画没被停\n");
            for (String line : relaunchLog) {
                // 时间|是否计数|说明，说明里可能还有 '|'
                String[] f = line.split("\\|", 3);
                // A short or non-numeric line throws inside the try and is skipped. Example:
                // 5000|0|x|y prints the formatted time, then x|y, then 不算数 because the flag is not
                // 1.
                try {
                    sb.append("  ").append(df.format(new Date(Long.parseLong(f[0]))))
                            .append(" ").append(f[2])
                            .append("1".equals(f[1]) ? "" : "（不算数）").append('\n');
                } catch (RuntimeException bad) { /* 坏条目跳过 */ }
            }
            // 最近一次被别的进程停掉前的系统日志：时间|pid|日志
            String killTrace = a.getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE)
                    .getString("killTrace", "");
            // Requires exactly three fields. The log part may itself contain | because the split
            // is limited to 3.
            String[] kill = killTrace == null ? new String[0] : killTrace.split("\\|", 3);
            if (kill.length == 3) {
                try {
                    sb.append("最近一次被别的进程（pid ").append(kill[1])
                            .append("）停掉前的系统日志（")
                            .append(df.format(new Date(Long.parseLong(kill[0]))))
                            .append("，「[它]」是停野菜的那个进程打的，应用名已遮）：\n");
                    // Blank lines in the stored log are dropped.
                    for (String ln : kill[2].split("\n")) {
                        if (!ln.isEmpty()) sb.append("  ").append(ln).append('\n');
                    }
                } catch (RuntimeException bad) { /* 坏条目跳过 */ }
            }
            launchLog = sb.toString();
        }
        if (launchLog != null) {
            b.append("\n桌面重建记录（新的在后）：\n").append(launchLog);
        }
        // 开机后的声音状态
        String ttsEvents;
        // Iterates under the list's own lock so concurrent appends cannot disturb the loop.
        synchronized (ClockState.events) {
            if (ClockState.events.isEmpty()) {
                ttsEvents = null;
            } else {
                StringBuilder sb = new StringBuilder();
                for (String line : ClockState.events) {
                    sb.append(line).append('\n');
                }
                ttsEvents = sb.toString();
            }
        }
        if (ttsEvents != null) {
            b.append("\n开机后的声音状态（变了才记）：\n").append(ttsEvents);
        }
        // 车机音量；先读一次 AppState.handler，让 AppState 完成初始化
        Handler handler = AppState.handler;
        AudioManager audioManager = a.getSystemService(AudioManager.class);
        // A null AudioManager counts as not fixed.
        boolean volumeFixed = audioManager != null && audioManager.isVolumeFixed();
        // Checked in priority order: the user's mode 1, then a locked fingerprint equal to the
        // current build, then the system fixed-volume flag, and otherwise plain media volume.
        String volumeMode = a.getApplicationContext().getSharedPreferences("car_volume", Context.MODE_PRIVATE).getInt("mode", 0) == 1
                ? "模拟音量键（车友选的）"
                : Build.FINGERPRINT.equals(a.getApplicationContext().getSharedPreferences("car_volume", Context.MODE_PRIVATE)
                .getString("locked_fp", ""))
                ? "自动，认出来系统音量调不动，发音量键"
                : volumeFixed
                ? "自动，系统说音量是固定的，发音量键"
                : "自动，调系统媒体音量";
        b.append("车机音量：".concat(volumeMode)).append('\n');
        return b.toString();
    }

}
