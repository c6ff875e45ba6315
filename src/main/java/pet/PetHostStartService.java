package pet;

public class PetHostStartService {
}
