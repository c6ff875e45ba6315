package shizuku;

public class ShizukuBridge {
}
