package pet;

public class PetStorage {
}
