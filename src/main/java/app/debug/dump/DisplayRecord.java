package app.debug.dump;

public class DisplayRecord {
}
