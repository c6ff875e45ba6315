package app.feedback;

public class VoicePage extends settings.SettingsPage{
}
