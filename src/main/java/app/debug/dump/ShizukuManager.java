package app.debug.dump;

public class ShizukuManager {
}
