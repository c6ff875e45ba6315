package overlay;

/** Receives dock tile changes; the home installs a HomeCallbacks (see ClickDispatcher). */
public interface TileListener {
}
