package quasanor.launcher;

public class KeyType {
}
