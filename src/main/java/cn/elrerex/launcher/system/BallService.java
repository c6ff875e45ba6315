package cn.elrerex.launcher.system;

public class BallService extends android.app.Service{
}
