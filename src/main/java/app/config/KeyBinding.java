package app.config;

public class KeyBinding {
}
