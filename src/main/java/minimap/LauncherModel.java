package minimap;

public class LauncherModel {
}
