package quasanor.launcher;

/** A downloadable accessory (a font file): its id and where the server keeps it. */
public final class AccessoryRef {
    public final String id;

    public AccessoryRef(String id) {
        this.id = id;
    }

    /** Server path, e.g. /fonts/kaiti.ttf. */
    public String path() {
        return "/fonts/" + id + ".ttf";
    }
}
