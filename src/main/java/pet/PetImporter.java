package pet;

public class PetImporter {
}
