/*
 * Parses a broadcast history dump line by line. A header match starts a new record with its id
 * word and action. The first extras bundle line after that header fills the record's extras map,
 * in the order the keys appear.
 */
package media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One entry of the system's broadcast history ("dumpsys activity broadcasts history"). */
public class BroadcastRecord {
    /**
     * Group 1 is the record's id word; group 2 is the action, taken up to the first brace, slash
     * or whitespace.
     */
    static final Pattern HEAD = Pattern.compile("BroadcastRecord\\{(\\w+) \\S+ ([^}/\\s]+)");
    static final Pattern EXTRA = Pattern.compile("(?:^|, )([\\w.$:-]+)=");

    public final String key;
    public final String action;
    public final LinkedHashMap<String, String> extras = new LinkedHashMap<>();

    public BroadcastRecord(String key, String action) {
        this.key = key;
        this.action = action;
    }

    /** The records of a dump, newest first as the system lists them. */
    public static ArrayList<BroadcastRecord> parse(String dump) {
        ArrayList<BroadcastRecord> out = new ArrayList<>();
        BroadcastRecord cur = null;
        for (String line : dump.split("\n")) {
            Matcher m = HEAD.matcher(line);
            if (m.find()) {
                out.add(cur = new BroadcastRecord(m.group(1), m.group(2)));
                continue;
            }
            int at = line.indexOf("extras: Bundle[{");
            // Lines before any header are skipped, and so are later extras lines once a record has
            // extras, so only the first bundle per record counts.
            if (cur == null || at < 0 || !cur.extras.isEmpty()) continue;
            // 16 is the length of "extras: Bundle[{", so body starts right after the opening
            // brace.
            String body = line.substring(at + 16);
            int end = body.lastIndexOf("}]");
            if (end >= 0) body = body.substring(0, end);
            Matcher e = EXTRA.matcher(body);
            String k = null;
            int from = 0;
            // Each key's value runs from the end of its key= to the start of the next match. For
            // example, a=1, b=x y gives a→1 and b→x y. The last key takes the rest of the body.
            while (e.find()) {
                if (k != null) cur.extras.put(k, body.substring(from, e.start()));
                k = e.group(1);
                from = e.end();
            }
            if (k != null) cur.extras.put(k, body.substring(from));
        }
        return out;
    }
}
