package config;

public class LauncherConfig {
}
