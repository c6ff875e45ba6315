package style;

public class Palette {
}
