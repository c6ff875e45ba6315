package pet;

public class PetCache {
}
