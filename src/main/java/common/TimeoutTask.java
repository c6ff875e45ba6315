package common;

import quasanor.launcher.DebugLog;

/** Kind 19: the cloud place search failed or took too long; fall back to plain navigation. */
public final class TimeoutTask implements Runnable {
    public final NavFallback fallback;
    public final int kind;

    public TimeoutTask(NavFallback fallback, int kind) {
        if (kind != 19) throw new IllegalArgumentException("TimeoutTask " + kind);
        this.fallback = fallback;
        this.kind = kind;
    }

    @Override
    public void run() {
        DebugLog.add("  云端查询没成（出错或超时），改普通导航");
        fallback.run();
    }
}
