package app.debug.dump;

public class ShizukuConnection {
}
