package core;

/** 车机工具里的一个应用：包名、名字、一句说明。 */
public final class PackageEntry {
    public final String packageName;
    public final String label;
    public final String desc;

    public PackageEntry(String packageName, String label, String desc) {
        this.packageName = packageName;
        this.label = label;
        this.desc = desc;
    }
}
