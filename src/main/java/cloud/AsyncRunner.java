package cloud;

public class AsyncRunner {
}
