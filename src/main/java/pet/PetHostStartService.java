package pet;

/** One generation on the server: the id /pet/gen answered and the candidate images it offers. */
public final class PetHostStartService {
    public static final int CANDIDATES = 2;
    public final int genId;
    public final String kind;

    public PetHostStartService(int genId, String kind) {
        this.genId = genId;
        this.kind = kind;
    }

    /** Server path of candidate image index. */
    public String imagePath(int index) {
        return "/pet/gen/" + genId + "/" + index + ".jpg";
    }
}
