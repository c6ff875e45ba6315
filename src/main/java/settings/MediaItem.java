package settings;

public class MediaItem {
}
