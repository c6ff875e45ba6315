package pet;

public class PetPreviewView {
}
