package app.dispatch;

import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.system.BallService;

/** 启动后主线程空下来再做的初始化（TaskRunner 2）：按设置起悬浮球，后台读应用列表、收拾歌词缓存。 */
public class DeferredInit {
    public static void start() {
        final QuasanorApp app = QuasanorApp.instance;
        if (app == null || app.started) return;
        app.started = true;
        BallService.sync(app);
        pet.PetManager.start(app);
        Thread t = new Thread(() -> {
            try {
                app.apps.reload();
                app.lyrics.trimNewest();
                app.lyrics.trimOldest();
            } catch (Throwable e) {
                AppLog.warn("延后初始化出错：", e, "QuasanorApp");
            }
        }, "quasanor-init");
        t.setDaemon(true);
        t.start();
    }
}
