package voice;

public class AudioFrame {
}
