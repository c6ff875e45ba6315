package core;

public class PackageRegistry {
}
