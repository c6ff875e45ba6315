package quasanor.launcher;

public class NavTarget {
}
