package settings;

public class MoreMenuEntry {
}
