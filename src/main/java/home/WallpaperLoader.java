package home;

public class WallpaperLoader {
}
