package app.voice;

public class PreviewErrorListener {
}
