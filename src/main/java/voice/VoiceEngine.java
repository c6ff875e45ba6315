package voice;

public class VoiceEngine {
}
