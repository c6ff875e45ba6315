package app.voice;

public class PreviewCompletionListener {
}
