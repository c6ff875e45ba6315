package util;

public class SongInfo {
}
