package media;

public class PanelRefresher {
}
