package cloud;

public class Backoff {
}
