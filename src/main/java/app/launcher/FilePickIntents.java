package app.launcher;

public class FilePickIntents {
}
