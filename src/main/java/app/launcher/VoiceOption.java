package app.launcher;

/** A cloud voice: its id (the sample is voice-samples/{id}.mp3) and its name. */
public class VoiceOption {
    public final int id;
    public final String name;

    public VoiceOption(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
