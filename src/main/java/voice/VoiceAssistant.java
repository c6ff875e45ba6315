package voice;

public class VoiceAssistant {
}
