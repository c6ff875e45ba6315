package job;

/** JobRunner 在后台跑的一件事。 */
public interface Job {
    void execute() throws Exception;
}
