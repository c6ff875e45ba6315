package pet;

/** One installed pet: its id and the name shown in settings. */
public final class PetEntry {
    public final String id, name;

    public PetEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
