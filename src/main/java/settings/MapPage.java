package settings;

public class MapPage {
}
