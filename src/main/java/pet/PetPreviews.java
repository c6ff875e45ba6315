package pet;

public class PetPreviews {
}
