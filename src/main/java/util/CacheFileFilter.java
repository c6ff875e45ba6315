package util;

import java.io.File;
import java.io.FileFilter;

/** Lyric cache listing: kind 0 saved lyrics (.json), kind 1 recorded misses (.miss). */
public class CacheFileFilter implements FileFilter {
    public final int kind;

    public CacheFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().endsWith(kind == 0 ? ".json" : ".miss");
    }
}
