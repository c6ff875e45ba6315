package app.launcher;

public class VoiceOption {
}
