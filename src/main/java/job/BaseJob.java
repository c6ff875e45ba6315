package job;

public class BaseJob implements job.Job{
}
