package download;

public class ProgressRelay {
}
