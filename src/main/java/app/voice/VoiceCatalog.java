package app.voice;

public class VoiceCatalog {
}
