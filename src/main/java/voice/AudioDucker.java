package voice;

public class AudioDucker {
}
