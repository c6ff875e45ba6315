package media;

public class KeySourceMonitor {
}
