package cn.elrerex.launcher.system;

public class KeyMapService extends android.accessibilityservice.AccessibilityService{
}
