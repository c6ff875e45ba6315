package app.diagnostics;

public class PreparedWindows {
}
