package cn.elrerex.launcher;

public class HomeActivity extends android.app.Activity{
}
