package panel;

public class Panel {
}
