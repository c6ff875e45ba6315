package app.dispatch;

public class ChannelReader {
}
