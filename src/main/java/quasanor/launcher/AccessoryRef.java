package quasanor.launcher;

public class AccessoryRef {
}
