/*
 * Builds the process-wide parts when the application starts and publishes itself through the
 * static instance, so activities and services can reach them. It then marks ready and posts
 * TaskRunner jobs of kinds 2 and 5 to the main looper, so they run only after onCreate has
 * returned. refresh re-reads the app list and starts or stops the floating ball again.
 */
package cn.elrerex.launcher;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.ActionReceiver;
import app.dispatch.LyricCache;
import app.dispatch.TaskRunner;
import cloud.Account;
import cn.elrerex.launcher.system.BallService;
import config.ConfigStore;
import minimap.LauncherModel;
import quasanor.launcher.AppList;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.MediaSession;
import web.WebClient;
import window.Windows;

/** 应用本体：建好各个常驻部分，其余初始化推到主线程空下来以后（DeferredInit）。 */
public class QuasanorApp extends android.app.Application {
    public static QuasanorApp instance;

    public ConfigStore configs;
    public Account account;
    public AppList apps;
    public Windows windows;
    public MediaSession media;
    public LyricCache lyrics;
    public LauncherModel model;
    public WebClient webClient;
    /** 各部分都建好了。 */
    public volatile boolean ready;
    /** 延后的初始化已经跑过。 */
    public volatile boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // configs is built first because the listener registrations further down add to its
        // listener list.
        configs = new ConfigStore(this);
        account = new Account(this);
        apps = new AppList(this);
        model = new LauncherModel();
        lyrics = new LyricCache(this);
        webClient = new WebClient();
        media = new MediaSession(this);
        // The voice assistant's followSwitch runs on every config change from here on.
        configs.listeners.add(voice.VoiceAssistant.get(this)::followSwitch);
        windows = new Windows(this);
        BuildInfo.registerReceiver(this, new ActionReceiver(this, 1),
                new IntentFilter(ConfigStore.ACTION_REFRESH), false);
        // 配置一变就按「小白点」开关起停悬浮球
        configs.listeners.add(() -> BallService.sync(this));
        app.debug.dump.ShizukuManager.init(this);
        // ready is set only after every part above has been constructed; the deferred jobs posted
        // next have not run yet at this point.
        ready = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new TaskRunner(2));
        main.post(new TaskRunner(5));
    }

    /** 配置里和常驻部分有关的设置变了（ConfigStore.broadcastRefresh）：重读应用列表、按开关起停悬浮球。 */
    public void refresh() {
        apps.reload();
        BallService.sync(this);
    }
}
