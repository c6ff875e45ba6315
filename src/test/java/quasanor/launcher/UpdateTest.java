/*
 * Tests the launcher's online update flow against a CloudServer that serves files from the test's
 * temporary folder. Each test writes update documents such as latest.json and beta.json, and sets
 * up Robolectric's package manager with signatures, archive parse results, install permission or a
 * browser. It then drives either the Settings update page or LauncherUtils' checkUpdate,
 * fetchUpdateInfo, downloadUpdate and installUpdate directly. Assertions cover shown text, thrown
 * messages, downloaded files and installer sessions. up must run first: it starts the server,
 * points Http at it and places the APK bytes that every default document's sha256 describes.
 */
package quasanor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import cn.elrerex.launcher.SettingsActivity;
import net.Http;
import settings.UpdatePage;
import stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Online update from the Settings entry 检查更新 against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Gives each test a fresh root; the server serves from it, so documents and the APK written in
     * one test are gone in the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The bytes served as the update package; doc() puts their SHA-256 into every document by
     * default, so a download matches unless a test overrides sha256.
     */
    static final byte[] APK = "an APK as the server holds it".getBytes(StandardCharsets.UTF_8);
    Application app;
    ShadowPackageManager pm;
    CloudServer server;
    /**
     * Directory app/standard under the server root, holding both the update documents and the APK.
     */
    File docs;

    @Before
    public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // Port 0 lets the server take a free port; its URL is read back and given to Http so the
        // launcher's requests reach it.
        server = CloudServer.start(0, tmp.getRoot());
        Http.server = server.url();
        docs = new File(tmp.getRoot(), "app/standard");
        docs.mkdirs();
        // Same file name as the default apkUrl, the browser() address and the download path in
        // signedBuildAndApk.
        Files.write(new File(docs, "quasanor-132.apk").toPath(), APK);
    }

    @After
    public void down() {
        pm.setCanRequestPackageInstalls(false); // a static Robolectric does not always reset
        server.stop();
    }

    /** Writes an update document; extra holds key/value pairs that replace the defaults. */
    JSONObject doc(String name, long code, Object... extra) throws Exception {
        // The defaults describe a valid stable release of this app: versionName "1." plus the
        // code, minVersionCode 100, the APK's hash, an https apkUrl and one changelog line naming
        // the code; for code 133 that line is shown on the page as "· 版本 133 的改动".
        JSONObject o = new JSONObject().put("packageName", app.getPackageName()).put("versionName", "1." + code)
                .put("versionCode", code).put("sha256", sha(APK)).put("minVersionCode", 100)
                .put("apkUrl", "https://update.example/app/standard/quasanor-132.apk")
                .put("changelog", new org.json.JSONArray().put("版本 " + code + " 的改动"));
        // extra is read in pairs, key at an even index and value after it; put replaces a default
        // under the same key, so ("minVersionCode", 90) lowers the minimum to 90, and a key absent
        // from the defaults is added.
        for (int i = 0; i < extra.length; i += 2) o.put((String) extra[i], extra[i + 1]);
        // Written beside the APK; writing again under the same name replaces what the next check
        // fetches.
        Files.write(new File(docs, name).toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        return o;
    }

    /**
     * Lower-case hex SHA-256; %02x keeps leading zeros, so the result is always 64 characters and
     * compares as text with the document's sha256.
     */
    static String sha(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Builds a SigningInfo with one signature made from the UTF-8 bytes of cert, so two signers
     * match only when their cert strings are equal.
     */
    static SigningInfo signer(String cert) {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {new Signature(cert.getBytes(StandardCharsets.UTF_8))});
        return si;
    }

    /** The installed build signed with "build-cert"; the downloaded file parses as pkg/code signed with cert. */
    File signedBuildAndApk(String pkg, long code, String cert) {
        // The installed package is signed with "build-cert"; the parse result is registered for
        // the cache path where the download lands, so the launcher's package, version and
        // signature checks see pkg, code and cert without a real APK.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer("build-cert");
        File apk = new File(app.getCacheDir(), "update/quasanor-132.apk");
        PackageInfo parsed = new PackageInfo();
        parsed.packageName = pkg;
        parsed.setLongVersionCode(code);
        parsed.signingInfo = signer(cert);
        pm.setPackageArchiveInfo(apk.getPath(), parsed);
        return apk;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; returns null when
     * none matches.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the button and waits until the page's work is back (检查更新 is offered again). */
    static void clickAndWait(UpdatePage page, String button) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // results posted from background work are applied; the check button reappears only when
        // the page is idle again.
        find(page.container, button).performClick();
        for (int i = 0; i < 500 && find(page.container, "检查更新") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("still busy", find(page.container, "检查更新"));
    }

    /** A browser takes the update's download address. */
    Intent browser() {
        // Makes ACTION_VIEW of the download address resolve to a browser activity, so the launcher
        // has somewhere to send the address when installing isn't allowed; the intent is returned
        // for comparing the started activity.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server.url() + "/app/standard/quasanor-132.apk"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        pm.addResolveInfoForIntent(view, browser);
        return view;
    }

    /**
     * Returns the message of the first Exception thrown by r and fails the test if nothing is
     * thrown; fail throws, so the return null after it is never reached.
     */
    static String message(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    /**
     * Lets the lambdas passed to message call methods that throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void settingsEntryChecksDownloadsWithProgressAndInstalls() throws Exception {
        doc("latest.json", 132);
        // A beta at 133 that is newer than stable 132 but has a lower minimum, 90, than stable's
        // 100.
        doc("beta.json", 133, "minVersionCode", 90);
        // Installed build and downloaded APK share the package and "build-cert", so the signature
        // check passes.
        File apk = signedBuildAndApk(app.getPackageName(), 132, "build-cert");
        pm.setCanRequestPackageInstalls(true);
        // The "page" extra opens Settings straight on the update page.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("page", "update")).setup().get();
        UpdatePage page = settings.findPage(UpdatePage.class);
        ((CheckBox) find(page.container, "接收测试版")).setChecked(true);
        clickAndWait(page, "检查更新");
        // Job 1: the newer beta replaces stable, with the stricter minimum and the stable code kept.
        assertNotNull(find(page.container, "1.133（133） 测试版"));
        assertNotNull(find(page.container, "· 版本 133 的改动"));
        // The beta's looser minimum of 90 is not taken: the higher 100 from stable is kept, and
        // stable's code 132 is kept alongside.
        assertEquals(100, page.info.minVersionCode);
        assertEquals(132, page.info.stableVersionCode);
        // Ticking the beta box is persisted as "beta" in the "update" preferences.
        assertTrue(app.getSharedPreferences("update", 0).getBoolean("beta", false));

        // Jobs 3 and 4 on the stable 132 (the beta APK is not on the server).
        ((CheckBox) find(page.container, "接收测试版")).setChecked(false);
        // With the box unticked, a new check falls back to stable 132, whose APK the server does
        // hold.
        clickAndWait(page, "检查更新");
        assertNotNull(find(page.container, "1.132（132）"));
        List<String> shown = new ArrayList<>();
        // The status line is found by its text after the check and watched, because progress text
        // such as "正在下载 100%" is overwritten by the final message before the assertions run.
        TextView status = find(page.container, "有新版本");
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        clickAndWait(page, "下载并安装");
        assertTrue(shown.toString(), shown.contains("正在下载 100%"));
        assertEquals("已交给系统安装，请按提示确认", status.getText().toString());
        assertEquals(sha(APK), sha(Files.readAllBytes(apk.toPath())));
        // One PackageInstaller session shows the update went to the system installer.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // No installer allowed: the download address went to the browser, and the page says so.
        pm.setCanRequestPackageInstalls(false);
        // With install requests refused, the browser is registered so the page can hand over the
        // download address instead.
        browser();
        clickAndWait(page, "下载并安装");
        assertEquals("已在浏览器打开下载地址，请下载后安装", status.getText().toString());

        clickAndWait(page, "清理下载的安装包");
        // Cleaning up empties the download directory where the APK was saved.
        assertEquals(0, apk.getParentFile().list().length);
    }

    @Test
    public void betaIsTakenOnlyWhenAskedForAndNewer() throws Exception {
        doc("latest.json", 140, "minVersionCode", 120);
        // Beta is asked for but the server has no beta.json, so stable 140 is returned.
        UpdateInfo info = LauncherUtils.checkUpdate(app, true);
        assertEquals(140, info.versionCode); // no beta.json on the server
        doc("beta.json", 141, "minVersionCode", 130);
        // Beta 141 exists but isn't asked for, so stable 140 stays.
        assertEquals(140, LauncherUtils.checkUpdate(app, false).versionCode);
        info = LauncherUtils.checkUpdate(app, true);
        // Beta 141 beats stable 140 and brings its own higher minimum, 130 over 120.
        assertTrue(info.beta);
        assertEquals(130, info.minVersionCode);
        // A beta at 140 is not newer than stable 140, so stable is returned with beta false.
        doc("beta.json", 140);
        info = LauncherUtils.checkUpdate(app, true);
        assertFalse(info.beta);
        assertEquals(140, info.stableVersionCode);
        // A newer beta for another package is ignored and stable 140 is returned.
        doc("beta.json", 150, "packageName", "other.app");
        assertEquals(140, LauncherUtils.checkUpdate(app, true).versionCode);
    }

    @Test
    public void documentsFailingAnyCheckAreRejectedWithTheirMessage() throws Exception {
        // Each row holds a key, the bad value written under it and the exact message
        // fetchUpdateInfo must throw.
        String[][] bad = {
                {"packageName", "other.app", "服务器给的包名对不上，已忽略"},
                {"versionCode", "0", "服务器给的版本号不对，已忽略"},
                {"sha256", "abc", "服务器没给合法的校验值，已忽略"},
                {"apkUrl", "http://mirror.example/a.apk", "更新包的下载地址不对，已忽略"},
                {"sig", "MEUCIQDx", "更新信息的发布签名对不上，不安装（可能被篡改）"},
        };
        for (String[] b : bad) {
            // "0" is written as the number 0 so versionCode is numeric but invalid; every other
            // value is written as a string. "sig" is not among the defaults, so that row adds a
            // release signature that doesn't verify.
            doc("latest.json", 132, b[0], b[1].equals("0") ? (Object) 0 : b[1]);
            assertEquals(b[0], b[2], message(() -> LauncherUtils.fetchUpdateInfo(app, "latest.json")));
        }
        // A system-uid build whose own signature can't be read requires the release signature.
        doc("latest.json", 132);
        assertEquals(132, LauncherUtils.fetchUpdateInfo(app, "latest.json").versionCode);
        // The same valid document that passed just before is refused once the process runs as the
        // system uid.
        Process.setUid(Process.SYSTEM_UID);
        assertEquals("更新信息没有发布签名，不安装", message(() -> LauncherUtils.fetchUpdateInfo(app, "latest.json")));
    }

    @Test
    public void downloadsThatCannotBeTrustedAreRefusedOrDeleted() throws Exception {
        doc("latest.json", 131);
        // The message only has to start with the refusal text, since more may follow it.
        assertTrue(message(() -> LauncherUtils.downloadUpdate(app, LauncherUtils.checkUpdate(app, false), null))
                .startsWith("服务器上的版本不比本机新"));
        doc("latest.json", 132);
        // No signingInfo has been set on the installed package yet, so the download can't be
        // compared with it.
        assertEquals("读不出本机签名，无法核对更新包",
                message(() -> LauncherUtils.downloadUpdate(app, LauncherUtils.checkUpdate(app, false), null)));
        // The downloaded file parses as signed by "someone-else", so it is refused and deleted.
        File apk = signedBuildAndApk(app.getPackageName(), 132, "someone-else");
        assertEquals("安装包的签名和本机不一样，不安装",
                message(() -> LauncherUtils.downloadUpdate(app, LauncherUtils.checkUpdate(app, false), null)));
        assertFalse(apk.exists());
        // The document's hash belongs to other bytes, so the downloaded APK mismatches and is
        // deleted, leaving the download directory empty.
        doc("latest.json", 132, "sha256", sha("other".getBytes(StandardCharsets.UTF_8)));
        assertEquals("下载的文件校验值对不上，已删掉",
                message(() -> LauncherUtils.downloadUpdate(app, LauncherUtils.checkUpdate(app, false), null)));
        assertEquals(0, apk.getParentFile().list().length);
    }

    @Test
    public void installUsesSilentInstallSystemInstallerOrDownloadPage() throws Exception {
        doc("latest.json", 132);
        UpdateInfo info = LauncherUtils.checkUpdate(app, false);
        File apk = tmp.newFile("u.apk");
        pm.setCanRequestPackageInstalls(false);
        // Without install permission and with no app able to open the address, installUpdate
        // throws.
        assertEquals("本机没有能打开下载地址的应用", message(() -> LauncherUtils.installUpdate(app, info, apk)));
        Intent view = browser();
        // false means the address went to the browser: the started activity carries the download
        // URI and no installer session exists.
        assertFalse(LauncherUtils.installUpdate(app, info, apk));
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        Process.setUid(Process.SYSTEM_UID);
        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES");
        // As the system uid holding INSTALL_PACKAGES, installUpdate returns true and opens exactly
        // one installer session.
        assertTrue(LauncherUtils.installUpdate(app, info, apk));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
