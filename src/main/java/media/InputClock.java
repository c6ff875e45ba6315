package media;

public class InputClock {
}
