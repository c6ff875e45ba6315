package cloud;

public class BackgroundExecutor {
}
