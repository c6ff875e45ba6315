package settings;

public class PackagePage {
}
