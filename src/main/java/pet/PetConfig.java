package pet;

public class PetConfig {
}
