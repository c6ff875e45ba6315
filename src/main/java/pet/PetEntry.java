package pet;

public class PetEntry {
}
