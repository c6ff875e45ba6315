package core;

public class PackageState {
}
