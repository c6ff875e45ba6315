package common;

import quasanor.launcher.FloatingSender;

/** Kind 24: the floating map reported ready; hand its command over (FloatingSender.send). */
public final class DeferredRun implements Runnable {
    public final FloatingSender sender;
    public final int kind;

    public DeferredRun(FloatingSender sender, int kind) {
        if (kind != 24) throw new IllegalArgumentException("DeferredRun " + kind);
        this.sender = sender;
        this.kind = kind;
    }

    @Override
    public void run() {
        sender.send();
    }
}
