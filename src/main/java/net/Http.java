package net;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.TaskRunnable;
import cloud.Account;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.QuasanorApp;
import download.ProgressRelay;

/**
 * The launcher's HTTP calls. {@link #server} is the one setting that points every server address
 * the code names (the API base, update.example, update.launcher.example) at one machine.
 */
public final class Http {
    /** Where the cloud, update and sample servers answer; the system property launcher.server overrides it. */
    public static volatile String server = System.getProperty("launcher.server", "http://127.0.0.1:8765");

    /** Maps an address on one of the named servers onto {@link #server}; other addresses stay. */
    public static String url(String address) {
        for (String host : new String[] {"https://update.launcher.example", "https://update.example"}) {
            if (address.startsWith(host + "/")) return server + address.substring(host.length());
        }
        return address.startsWith("/") ? server + address : address;
    }

    /**
     * Sends a JSON request to the API and returns the JSON answer. A non-2xx answer throws
     * "HTTP code message" with the server's message; a 401 on a token asks the account to refresh it
     * (TaskRunnable 2), and while the account backs off its stored token is not sent at all.
     */
    public static JSONObject request(String method, String path, JSONObject body, String token) throws IOException {
        Account account = QuasanorApp.instance != null ? QuasanorApp.instance.account : null;
        if (token != null && account != null && token.equals(account.get("token"))
                && SystemClock.elapsedRealtime() < account.backoff.nextAllowedAt) {
            throw new IOException("HTTP 401 登录过期，稍后再试");
        }
        HttpURLConnection conn = open(url(path));
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                if (code == 401 && token != null && account != null) {
                    BackgroundExecutor.mainHandler.post(new TaskRunnable(2, account, token));
                }
                throw error(conn, code);
            }
            String text = readText(conn.getInputStream());
            try {
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("回复看不懂", e);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Fetches a file (font, sample, APK) to dest; a missing file throws "HTTP 404 ...". */
    public static void download(String address, File dest, String token) throws IOException {
        download(address, dest, token, null, null);
    }

    /** The same, also feeding md and reporting to relay (either may be null); a failed download leaves no file. */
    public static void download(String address, File dest, String token, MessageDigest md, ProgressRelay relay) throws IOException {
        HttpURLConnection conn = get(address, token);
        File tmp = new File(dest.getPath() + ".part");
        try {
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();
            long total = conn.getContentLengthLong(), done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                    done += n;
                    if (relay != null) relay.update(done, total, false);
                }
            }
            if (relay != null) relay.update(done, total, true);
            if (!tmp.renameTo(dest)) throw new IOException("存不下：" + dest.getName());
        } finally {
            tmp.delete();
            conn.disconnect();
        }
    }

    /** A GET of address (see {@link #url}); an answer other than 2xx throws "HTTP code message". */
    public static HttpURLConnection get(String address, String token) throws IOException {
        HttpURLConnection conn = open(url(address));
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        int code = conn.getResponseCode();
        if (code / 100 == 2) return conn;
        IOException e = error(conn, code);
        conn.disconnect();
        throw e;
    }

    static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    static IOException error(HttpURLConnection conn, int code) {
        String msg = "";
        try {
            InputStream err = conn.getErrorStream();
            msg = err == null ? "" : readText(err).trim();
            if (msg.startsWith("{")) {
                JSONObject o = new JSONObject(msg);
                msg = o.optString("error", o.optString("message", msg));
            }
        } catch (IOException | JSONException ignored) {
        }
        if (msg.isEmpty()) {
            try {
                msg = String.valueOf(conn.getResponseMessage());
            } catch (IOException ignored) {
            }
        }
        return new IOException("HTTP " + code + " " + msg);
    }

    static String readText(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
