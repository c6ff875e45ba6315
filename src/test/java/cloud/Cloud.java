/*
 * Shared helpers for the cloud and page tests. They start a CloudServer on a free port in a temp
 * directory and point Http.server at it, fetch and store a token for the device hash, write files
 * under the server's dir, open SettingsActivity on a page, click views by text, and poll with the
 * main looper. installKeystore registers a Java security provider named AndroidKeyStore. Its
 * KeyStore and AES KeyGenerator share one static alias-to-key map, so keys made by Gen can be read
 * back through Store.
 */
package cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import cn.elrerex.launcher.QuasanorApp;
import net.Http;
import stubs.CloudServer;

/** Test support: the server stand-in, a device token, waiting on the main looper, and the device keystore Robolectric lacks. */
public final class Cloud {
    public static CloudServer start() throws Exception {
        // Port 0 picks a free port, and each call gets its own temp directory, so files written
        // for one test aren't served in another.
        CloudServer s = CloudServer.start(0, Files.createTempDirectory("cloud").toFile());
        // Http.server is static, so every later request goes to this server until it is set again.
        Http.server = s.url();
        return s;
    }

    /** The stand-in hands this device a token (sign-in is not rebuilt). */
    public static cn.elrerex.launcher.SettingsActivity open(String page) {
        // setup() runs create, start and resume, so the page's views exist when this returns.
        return org.robolectric.Robolectric.buildActivity(cn.elrerex.launcher.SettingsActivity.class, new android.content.Intent(
                QuasanorApp.instance, cn.elrerex.launcher.SettingsActivity.class).putExtra("page", page)).setup().get();
    }

    public static String signIn() throws Exception {
        Account a = QuasanorApp.instance.account;
        // POST /token with the device hash and no auth token; the "token" field of the reply is
        // stored through Account.put and returned.
        String token = Http.request("POST", "/token", new JSONObject().put("device_hash", a.deviceHash()), null).getString("token");
        a.put("token", token);
        return token;
    }

    public static void file(CloudServer s, String path, byte[] data) throws IOException {
        File f = new File(s.dir, path);
        // mkdirs creates nested folders such as voice-samples before the write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of idle then a 10 ms sleep, about 20 s plus idle time; work posted
        // to the main looper runs each round.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle and check after the loop, so a condition met during the last sleep still
        // passes; otherwise AssertionError is thrown.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Depth-first, the view itself before its children, so results come in tree order.
     */
    public static <T> List<T> find(android.view.View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(find(((android.view.ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    public static boolean click(android.app.Activity a, String text) {
        for (android.widget.TextView v : find(a.getWindow().getDecorView(), android.widget.TextView.class)) {
            // Only the first TextView whose text matches is clicked, and its performClick result
            // is returned; false means no view matched.
            if (text.contentEquals(v.getText())) return v.performClick();
        }
        return false;
    }

    /** AndroidKeyStore stand-in: AES keys made by KeyGenerator and kept by alias. */
    public static void installKeystore() {
        // The provider maps the KeyStore and AES KeyGenerator names to the two nested classes by
        // class name, and the security framework creates them by reflection, so both classes are
        // public.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Provider("AndroidKeyStore", "1", "") {
            {
                put("KeyStore.AndroidKeyStore", Store.class.getName());
                put("KeyGenerator.AES", Gen.class.getName());
            }
        });
    }

    /**
     * Shared by Gen and Store, keyed by alias.
     */
    static final Map<String, SecretKey> keys = new HashMap<>();

    public static final class Gen extends KeyGeneratorSpi {
        String alias;

        /**
         * Size and random source are ignored; the key is always 32 bytes.
         */
        @Override protected void engineInit(SecureRandom r) { }
        @Override protected void engineInit(int size, SecureRandom r) { }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only this init form records the alias, and it expects a KeyGenParameterSpec.
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        /**
         * Each call replaces any key under the same alias with 32 fresh random bytes.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            keys.put(alias, new SecretKeySpec(b, "AES"));
            return keys.get(alias);
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Entry and key lookups read the shared map by alias.
         */
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) { return new KeyStore.SecretKeyEntry(keys.get(a)); }
        @Override public Key engineGetKey(String a, char[] p) { return keys.get(a); }
        @Override public boolean engineContainsAlias(String a) { return keys.containsKey(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        /**
         * Writes, deletes, load and store do nothing; keys only enter the map through Gen.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { }
        @Override public void engineDeleteEntry(String a) { }
        @Override public Enumeration<String> engineAliases() { return null; }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return true; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] p) { }
        @Override public void engineLoad(InputStream i, char[] p) { }
    }
}
