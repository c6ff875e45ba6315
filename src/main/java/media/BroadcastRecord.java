package media;

public class BroadcastRecord {
}
