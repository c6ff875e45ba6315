package app.feedback;

public class FilePicker {
}
