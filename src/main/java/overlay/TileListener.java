package overlay;

public interface TileListener {
}
