package hint;

public class HintOverlay {
}
