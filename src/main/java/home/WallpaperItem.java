package home;

public class WallpaperItem {
}
