package media;

public class SourceEvent {
}
