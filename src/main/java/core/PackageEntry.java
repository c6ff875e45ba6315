package core;

public class PackageEntry {
}
