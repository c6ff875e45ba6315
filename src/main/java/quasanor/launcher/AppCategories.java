package quasanor.launcher;

public class AppCategories {
}
