package settings;

public class ThumbnailLoader {
}
