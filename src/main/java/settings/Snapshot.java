package settings;

public class Snapshot {
}
