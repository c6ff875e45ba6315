package pet;

public class PetTask {
}
