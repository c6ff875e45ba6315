package cn.elrerex.launcher;

public class SettingsActivity extends android.app.Activity{
}
