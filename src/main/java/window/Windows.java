package window;

public class Windows {
}
