package settings;

public class MoreMenu {
}
