package audio;

public class AudioChannel {
}
