/*
 * Normalises title and singer (null becomes empty, then trimmed) and derives the hex cache key
 * from both; the duration is stored but takes no part in the key.
 */
package util;

/** A song as the lyric cache keys it: the hash of title and singer names the cache files. */
public class SongInfo {
    public final String title;
    public final String singer;
    public final long durationMs;
    public final String hash;

    public SongInfo(String title, String singer, long durationMs) {
        this.title = title == null ? "" : title.trim();
        this.singer = singer == null ? "" : singer.trim();
        this.durationMs = durationMs;
        String h;
        try {
            // MD5 gives 32 lowercase hex characters, and the newline keeps title "ab" with singer
            // "c" apart from "a" with "bc".
            byte[] d = java.security.MessageDigest.getInstance("MD5")
                    .digest((this.title + "\n" + this.singer).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            h = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Reached only without MD5; the key is then at most 8 hex digits.
            h = Integer.toHexString((this.title + "\n" + this.singer).hashCode());
        }
        this.hash = h;
    }
}
