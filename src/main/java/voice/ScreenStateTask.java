package voice;

public class ScreenStateTask {
}
