package job;

public interface Job {
}
