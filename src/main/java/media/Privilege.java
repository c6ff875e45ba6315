package media;

public class Privilege {
}
