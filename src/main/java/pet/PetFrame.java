package pet;

public class PetFrame {
}
