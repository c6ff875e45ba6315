package voice;

public class VoiceRecorder {
}
