package util;

public class RequestTracker {
}
