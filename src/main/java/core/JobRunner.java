package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dispatch.TaskRunnable;
import job.BaseJob;

/** 同一时间只跑一件 Job：忙着时新的不接。跑完由 TaskRunnable 默认分支清掉 busy。 */
public class JobRunner {
    public final AtomicBoolean busy = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 接下返回 true；正忙返回 false。 */
    public boolean submit(BaseJob job) {
        if (!busy.compareAndSet(false, true)) return false;
        executor.execute(new TaskRunnable(29, this, job));
        return true;
    }
}
