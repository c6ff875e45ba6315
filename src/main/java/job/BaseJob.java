package job;

/** Job 的底子：JobRunner 只接这个类型（TaskRunnable 默认分支按 BaseJob 执行）。 */
public abstract class BaseJob implements Job {
}
