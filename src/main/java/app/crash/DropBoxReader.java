package app.crash;

public class DropBoxReader {
}
