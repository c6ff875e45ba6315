package home;

public class WallpaperCarousel {
}
