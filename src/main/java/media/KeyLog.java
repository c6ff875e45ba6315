package media;

public class KeyLog {
}
