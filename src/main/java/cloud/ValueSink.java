package cloud;

public interface ValueSink {
}
