/*
 * Decides once whether a working su exists. probe runs id through the first su path that exists,
 * and the result is true only if su exits 0 and its output contains uid=0. hasRoot is
 * synchronized, so concurrent first calls run a single probe and then share the cached answer.
 */
package media;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** 车机有没有可用的 root：找得到 su，且 su -c id 真的给出 uid=0。结果只查一次。 */
public final class Privilege {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/debug_ramdisk/su"};
    private static Boolean root;

    public static synchronized boolean hasRoot() {
        if (root == null) root = probe();
        return root;
    }

    private static boolean probe() {
        // Only the first existing path is tried; its result, pass or fail, ends the probe.
        for (String path : SU_PATHS) {
            if (!new File(path).exists()) continue;
            try {
                Process p = new ProcessBuilder(path, "-c", "id").redirectErrorStream(true).start();
                // A root manager may ask the user; give up after a few seconds rather than block.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroy();
                    return false;
                }
                byte[] buf = new byte[256];
                int n;
                // A single read of up to 256 bytes is taken as the id output to check.
                try (InputStream in = p.getInputStream()) { n = in.read(buf); }
                return p.exitValue() == 0 && n > 0 && new String(buf, 0, n, StandardCharsets.UTF_8).contains("uid=0");
            } catch (Throwable t) {
                // Any start or read error counts as no root, and that answer is cached like any
                // other.
                return false;
            }
        }
        return false;
    }
}
