package app.voice;

import app.launcher.VoiceOption;

/** The cloud voices on offer; config voiceId 0 means none (the system engine speaks). */
public class VoiceCatalog {
    public static final VoiceOption[] OPTIONS = {
            new VoiceOption(1, "温柔女声"),
            new VoiceOption(2, "沉稳男声"),
            new VoiceOption(3, "活泼童声"),
            new VoiceOption(4, "播音腔"),
    };
}
