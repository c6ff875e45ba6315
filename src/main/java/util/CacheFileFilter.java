package util;

public class CacheFileFilter {
}
