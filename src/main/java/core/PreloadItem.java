package core;

public class PreloadItem {
}
