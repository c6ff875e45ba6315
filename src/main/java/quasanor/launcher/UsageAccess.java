package quasanor.launcher;

public class UsageAccess {
}
