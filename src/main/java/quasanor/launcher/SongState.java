/*
 * Snapshot of one ECARX media center reading, filled once in the constructor from MediaMetadata
 * and PlaybackState.
 */
package quasanor.launcher;

import android.media.MediaMetadata;
import android.media.session.PlaybackState;

/** One reading of the ECARX media center: song, play state, lyrics and cover address. */
public class SongState {
    /** 0 unknown, 1 Bluetooth, 2 USB, 3 online, 4 radio. */
    public int source;
    /** A PlaybackState.STATE_* value. */
    public int state;
    public String title;
    public String artist;
    public String lyrics;
    public String currentLine;
    public String coverUri;
    public long durationMs;

    public SongState(MediaMetadata m, PlaybackState p) {
        // A missing playback state counts as STATE_NONE, so isPlaying is false.
        state = p == null ? PlaybackState.STATE_NONE : p.getState();
        // Without metadata every text field stays null, durationMs 0 and source 0.
        if (m == null) return;
        title = m.getString(MediaMetadata.METADATA_KEY_TITLE);
        artist = m.getString(MediaMetadata.METADATA_KEY_ARTIST);
        lyrics = m.getString("android.media.metadata.LYRIC");
        currentLine = m.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
        coverUri = m.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
        // Falls back to the general art address when there is no album art address.
        if (coverUri == null) coverUri = m.getString(MediaMetadata.METADATA_KEY_ART_URI);
        durationMs = m.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // String.valueOf makes a missing id the text "null", which maps to source 0 below.
        String id = String.valueOf(m.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)).toLowerCase();
        // Checked in order Bluetooth, USB, radio; any other id counts as online. Example:
        // "usb:/music/1" gives 2.
        source = id.contains("bt") || id.contains("bluetooth") ? 1 : id.contains("usb") ? 2
                : id.contains("radio") || id.contains("fm") ? 4 : id.equals("null") ? 0 : 3;
    }

    public boolean hasTitle() {
        return title != null && !title.trim().isEmpty();
    }

    public boolean isPlaying() {
        return state == PlaybackState.STATE_PLAYING;
    }
}
