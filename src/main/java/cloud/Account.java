package cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.diagnostics.DeviceDiagnostics;
import net.Http;

/**
 * The cloud account of this device: the token (kept encrypted by the Keystore pair of
 * DeviceDiagnostics), its refresh and the backoff after a rejected token (TaskRunnable 2).
 * Sign-in itself is done elsewhere; a token is stored here once had.
 */
public final class Account {
    public final Context context;
    public final SharedPreferences prefs;
    public final Backoff backoff = new Backoff();
    final AtomicBoolean refreshing = new AtomicBoolean();
    /** The token in clear; kept only in memory when the Keystore can't encrypt it. */
    volatile String token;

    public Account(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        token = DeviceDiagnostics.decryptWithKeystore(prefs.getString("token", null));
    }

    public boolean isLoggedIn() {
        String t = token;
        return t != null && !t.trim().isEmpty();
    }

    public String get(String key) {
        return "token".equals(key) ? token : prefs.getString(key, null);
    }

    /** Stores a value; the token is written only encrypted. */
    public void put(String key, String value) {
        if ("token".equals(key)) {
            token = value;
            String enc = value == null ? null : DeviceDiagnostics.encryptWithKeystore(value);
            prefs.edit().putString(key, enc).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    /** Asks the server for a new token for this device; the answer replaces the old one only if it is still stored. */
    public void refresh() {
        String old = token;
        if (old == null || !refreshing.compareAndSet(false, true)) return;
        BackgroundExecutor.execute(() -> {
            JSONObject body = new JSONObject();
            body.put("device_hash", deviceHash());
            body.put("token", old);
            return Http.request("POST", "/token", body, null);
        }, value -> {
            refreshing.set(false);
            String fresh = ((JSONObject) value).optString("token", "");
            if (!fresh.isEmpty() && old.equals(token)) {
                put("token", fresh);
                backoff.reset();
            }
        }, (msg, e) -> {
            refreshing.set(false);
            Log.w("LauncherCloud", "令牌没换成：" + msg);
        });
    }

    /** SHA-256 of the Android id and package: names this device to the server without the raw id. */
    public String deviceHash() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = Build.FINGERPRINT;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((id + "|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
