package app.debug.dump;

public class ShellContext {
}
