package app.diagnostics;

public class InputHelper {
}
