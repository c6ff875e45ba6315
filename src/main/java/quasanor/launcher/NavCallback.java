package quasanor.launcher;

/** Told on the main thread when navigation was started to one concrete place. */
public interface NavCallback {
    void onPlace(String name, double lat, double lon);
}
