package app.dispatch;

public interface IndexConsumer {
}
