package quasanor.launcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.elrerex.launcher.SettingsActivity;
import download.ProgressRelay;
import net.Http;

/** Online update: fetching documents and APKs, checksums, signatures and installing. */
public final class Updates {
    /** GET a text document (at most 1 MiB). */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection c = Http.get(url, null);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > 1048576) throw new IOException("更新信息太大，已忽略");
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Only https addresses (or the configured server, see Http.server) are fetched. */
    public static void checkUrl(String url) throws IOException {
        Uri u = Uri.parse(url == null ? "" : url);
        boolean ok = "https".equals(u.getScheme()) && u.getHost() != null && !u.getHost().isEmpty();
        if (!ok && (url == null || !url.startsWith(Http.server + "/"))) throw new IOException("更新包的下载地址不对，已忽略");
    }

    public static boolean isSha256(String s) {
        return s != null && s.matches("[0-9a-fA-F]{64}");
    }

    /** Downloads url to file; its SHA-256 must be sha256, else nothing is kept. No caller cancels (cancel is null). */
    public static void download(String url, String sha256, File file, ProgressRelay relay, AtomicBoolean cancel)
            throws IOException {
        MessageDigest md = sha();
        Http.download(url, file, null, md, relay);
        if (!hex(md.digest()).equalsIgnoreCase(sha256)) {
            file.delete();
            throw new IOException("下载的文件校验值对不上，已删掉");
        }
    }

    /** SHA-256 (hex) of pkg's current signing certificate; null when it cannot be read. */
    public static String signatureSha256(Context ctx, String pkg) {
        try {
            return certSha256(ctx.getPackageManager().getPackageInfo(pkg, LauncherUtils.getPendingIntentFlags()));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The APK must be pkg at versionCode, signed like the installed app (sig). */
    public static void verifyApk(Context ctx, File apk, String pkg, long versionCode, String sig) throws IOException {
        PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), LauncherUtils.getPendingIntentFlags());
        if (pi == null) throw new IOException("下载的文件不是安装包");
        if (!pkg.equals(pi.packageName)) throw new IOException("安装包的包名对不上");
        if (pi.getLongVersionCode() != versionCode) throw new IOException("安装包的版本号和更新信息对不上");
        String apkSig = certSha256(pi);
        if (apkSig == null || !apkSig.equalsIgnoreCase(sig)) throw new IOException("安装包的签名和本机不一样，不安装");
    }

    /** Can ask the system installer (REQUEST_INSTALL_PACKAGES granted). */
    public static boolean canRequestInstall(Context ctx) {
        return Build.VERSION.SDK_INT < 26 || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installs apk through PackageInstaller: ask = false for a silent install by a privileged
     * installer; the answer (confirmation, failure) comes back to SettingsActivity.onNewIntent. If no
     * session can be made, the download page opens instead.
     */
    public static void install(Context ctx, File apk, String url, boolean ask) throws IOException {
        Context app = ctx.getApplicationContext();
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        int id;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // A silent install asks the system not to show its confirmation (it still may).
            if (!ask && Build.VERSION.SDK_INT >= 31) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            id = pi.createSession(params);
        } catch (IOException | SecurityException e) {
            if (!openDownloadUrl(ctx, apk, url)) throw new IOException("装不了：" + e.getMessage());
            return;
        }
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                s.fsync(out);
            }
            Intent back = new Intent(app, SettingsActivity.class).setAction(SettingsActivity.ACTION_INSTALL)
                    .putExtra("page", ctx instanceof SettingsActivity ? ((SettingsActivity) ctx).currentPage : null)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent done = PendingIntent.getActivity(app, id, back,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            s.commit(done.getIntentSender());
        }
    }

    /** Opens the download address in another app (browser); false when none takes it. */
    public static boolean openDownloadUrl(Context ctx, File apk, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Http.url(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ctx.getPackageManager().resolveActivity(view, 0) == null) return false;
        ctx.startActivity(view);
        return true;
    }

    static String certSha256(PackageInfo pi) {
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo si = pi == null ? null : pi.signingInfo;
            if (si == null) return null;
            sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
            // The history lists the oldest certificate first; the current one is last.
            if (sigs != null && sigs.length > 0 && !si.hasMultipleSigners()) sigs = new Signature[]{sigs[sigs.length - 1]};
        } else {
            sigs = pi == null ? null : pi.signatures;
        }
        if (sigs == null || sigs.length == 0) return null;
        return hex(sha().digest(sigs[0].toByteArray()));
    }

    static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }
}
