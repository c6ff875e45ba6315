package util;

public class ForegroundApp {
}
