package pet;

public class PetManager {
}
