package app.voice;

public class PreparedStarter implements android.media.MediaPlayer.OnPreparedListener{
}
