package media;

public class MediaWatcher {
}
