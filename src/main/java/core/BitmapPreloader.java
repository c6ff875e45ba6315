package core;

public class BitmapPreloader {
}
