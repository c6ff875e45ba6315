package cn.elrerex.launcher.system;

public class LyricNotificationListener extends android.service.notification.NotificationListenerService{
}
