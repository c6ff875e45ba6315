package voice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.dispatch.ActionReceiver;
import app.dispatch.LyricCache;
import app.dispatch.TaskRunnable;
import app.voice.PreparedStarter;
import audio.AudioChannel;
import cloud.Account;
import cn.elrerex.launcher.QuasanorApp;
import net.Http;
import quasanor.launcher.BuildInfo;
import util.FrameUploader;

/**
 * The voice assistant (members only, the server says who is one). State 1 streams the microphone
 * to the cloud, which spots the wake word; state 2 takes a command (also recorded and metered) in a
 * new cloud session until the speaker stops; the cloud's reply is spoken.
 */
public final class VoiceAssistant {
    public static VoiceAssistant instance;
    public final Context context;
    public final Object lock = new Object();
    /** The last 30 frames, whatever the state. */
    public final ArrayDeque<AudioFrame> frames = new ArrayDeque<>();
    public int frameSeq;
    /** 0 off, 1 listening for the wake word, 2 taking a command. */
    public volatile int state;
    /** While the assistant itself talks in state 2, frames are not sent (elapsedRealtime). */
    public long holdUntil;
    public AudioChannel channel;
    public int sampleRate;
    public final FrameUploader uploader = new FrameUploader();
    /** State 2 without a channel yet: frames wait in pending. */
    public boolean buffering;
    public final ArrayList<byte[]> pending = new ArrayList<>();
    public final ByteArrayOutputStream recording = new ByteArrayOutputStream();
    public final Meter levelMeter = new Meter();
    /** The recorder boosts a quiet microphone; the meter then takes the boost off again. */
    public boolean adjusting;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer previewPlayer;
    public final AudioDucker ducker;
    public final VoiceRecorder recorder = new VoiceRecorder();
    public final VoiceEngine tts;
    public final History log = new History();
    public final LyricCache sink = new LyricCache(this, 0);
    public boolean screenOn = true;
    public boolean member;
    public String offReason = "还没查会员";
    public int restarts;
    public int level;
    public long commandStart, lastVoiceAt;

    VoiceAssistant(Context ctx) {
        context = ctx;
        ducker = new AudioDucker(ctx);
        tts = new VoiceEngine(ctx);
    }

    public static synchronized VoiceAssistant get(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            instance = new VoiceAssistant(app);
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SCREEN_OFF);
            BuildInfo.registerReceiver(app, new ActionReceiver(instance, 5), f, false);
            Thread warm = new Thread(new TaskRunnable(28, instance.tts, new Runnable[]{instance.tts::flush}), "voice-tts-prepare");
            warm.setDaemon(true);
            warm.start();
            instance.checkMember(null);
        }
        return instance;
    }

    /** Asks the server whether this device's account is a member; wake listening starts if so. */
    public void checkMember(Runnable then) {
        Account account = QuasanorApp.instance != null ? QuasanorApp.instance.account : null;
        if (account == null || !account.isLoggedIn()) {
            member = false;
            offReason = "没登录（语音是会员功能）";
            if (state != 0) stopListening(offReason);
            if (then != null) then.run();
            return;
        }
        String token = account.get("token");
        uploader.executor.execute(() -> {
            try {
                boolean m = Http.request("GET", "/member", null, token).optBoolean("member", false);
                handler.post(() -> {
                    member = m;
                    offReason = m ? "" : "不是会员（语音是会员功能）";
                    if (m) startWake();
                    else if (state != 0) stopListening(offReason);
                    if (then != null) then.run();
                });
            } catch (IOException e) {
                handler.post(() -> {
                    offReason = "会员状态查不到：" + e.getMessage();
                    if (then != null) then.run();
                });
            }
        });
    }

    static final String SWITCHED_OFF = "功能开关里关了语音";

    /** 功能开关「语音」 is off (Dock page). */
    static boolean switchedOff() {
        QuasanorApp app = QuasanorApp.instance;
        return app != null && !app.configs.current().feature("voice");
    }

    /** The config changed: the voice switch turned off stops listening; turned on again resumes it. */
    public void followSwitch() {
        if (switchedOff()) {
            if (state != 0) stopListening(SWITCHED_OFF);
        } else if (SWITCHED_OFF.equals(offReason)) {
            startWake();
        }
    }

    public void startWake() {
        if (!member) return;
        if (switchedOff()) {
            offReason = SWITCHED_OFF;
            return;
        }
        if (!screenOn) {
            offReason = "屏幕关着";
            return;
        }
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            offReason = "没有麦克风权限";
            return;
        }
        boolean fresh = false;
        synchronized (lock) {
            if (state == 0) {
                fresh = true;
                channel = new AudioChannel();
                sampleRate = recorder.sampleRate;
                state = 1;
                log.add("开始听唤醒词");
            }
        }
        if (!recorder.running) {
            // Only a microphone that stopped while listening counts; a new listen after a stop does not.
            if (recorder.frameCount > 0 && !fresh) restarts++;
            recorder.start(sink);
        }
    }

    public void stopListening(String why) {
        synchronized (lock) {
            state = 0;
            channel = null;
            buffering = false;
            pending.clear();
        }
        recorder.stop();
        ducker.restore();
        offReason = why;
        log.add("停了：" + why);
    }

    /** A cloud answer (any thread): wake word spotted, text heard, reply to speak. */
    public void onAnswer(JSONObject r) {
        handler.post(() -> {
            String text = r.optString("text", "");
            if (!text.isEmpty()) log.add("听到：" + text);
            if (r.optBoolean("wake", false) && state == 1) beginCommand();
            String reply = r.optString("reply", "");
            String audio = r.optString("audio", "");
            if (!audio.isEmpty()) playReply(audio);
            else if (!reply.isEmpty()) say(reply);
        });
    }

    /** Starts a command in a new cloud session; frames wait in pending until it exists. */
    void beginCommand() {
        synchronized (lock) {
            state = 2;
            channel = null;
            buffering = true;
            recording.reset();
            adjusting = recorder.boostDb >= 0.5;
        }
        commandStart = lastVoiceAt = SystemClock.elapsedRealtime();
        log.add("唤醒了");
        say("我在");
        uploader.executor.execute(() -> {
            AudioChannel c = new AudioChannel();
            synchronized (lock) {
                for (byte[] p : pending) sendFrame(c, sampleRate, p);
                pending.clear();
                if (state == 2) channel = c;
                buffering = false;
            }
        });
        handler.postDelayed(this::checkEnd, 500);
    }

    void checkEnd() {
        if (state != 2) return;
        long now = SystemClock.elapsedRealtime();
        // The meter only reports changes: a steady loud level still counts as speaking.
        if (level >= 4) lastVoiceAt = now;
        if (now - lastVoiceAt > 1500 && now > holdUntil || now - commandStart > 10000) finishCommand();
        else handler.postDelayed(this::checkEnd, 300);
    }

    /** The speaker stopped: the command's session is closed and answered; wake listening goes on. */
    void finishCommand() {
        AudioChannel c;
        int bytes;
        synchronized (lock) {
            c = channel;
            bytes = recording.size();
            channel = new AudioChannel();
            pending.clear();
            buffering = false;
            state = 1;
        }
        log.add("说完了，录了 " + bytes / 32 + " 毫秒");
        ducker.restore();
        if (c == null) return;
        uploader.executor.execute(() -> {
            try {
                onAnswer(uploader.upload(c, true));
            } catch (IOException e) {
                log.add("没传上去：" + e.getMessage());
                handler.post(() -> say("网络不太好，没听清"));
            }
        });
    }

    /** Speaks with other audio ducked; the microphone holds meanwhile. */
    public void say(String text) {
        long ms = 400 + 250L * text.length();
        holdUntil = SystemClock.elapsedRealtime() + ms;
        ducker.duck();
        tts.speak(text);
        handler.postDelayed(() -> {
            if (state != 2) ducker.restore();
        }, ms);
    }

    /** The reply spoken by the cloud voice (an address on the server). */
    void playReply(String address) {
        ducker.duck();
        holdUntil = SystemClock.elapsedRealtime() + 15000;
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(Http.url(address));
            p.setOnPreparedListener(new PreparedStarter());
            p.setOnCompletionListener(mp -> {
                mp.release();
                holdUntil = 0;
                if (state != 2) ducker.restore();
            });
            p.prepareAsync();
        } catch (IOException | RuntimeException e) {
            p.release();
            holdUntil = 0;
            ducker.restore();
            log.add("回答放不出来：" + e.getMessage());
        }
    }

    /** MainThreadTask 10: a new meter level (1..10). */
    public void onLevel(int value) {
        level = value;
        if (value >= 4) lastVoiceAt = SystemClock.elapsedRealtime();
    }

    public static void sendFrame(AudioChannel channel, int sampleRate, byte[] data) {
        channel.write(sampleRate, data);
    }

    /** Takes the recorder's boost off a meter level. */
    public static int adjustLevel(VoiceAssistant va, int level) {
        return Math.max(1, level - (int) Math.round(va.recorder.boostDb / 6));
    }

    public void stopPreview() {
        MediaPlayer p = previewPlayer;
        previewPlayer = null;
        if (p == null) return;
        try {
            p.stop();
        } catch (IllegalStateException ignored) {
        }
        p.release();
    }

    public String wakeStatus() {
        if (state == 2) return "正在听你说话";
        if (state == 1) return "在听唤醒词（" + recorder.status() + "）" + (restarts > 0 ? "，麦克风重开过 " + restarts + " 次" : "");
        return "没开：" + offReason;
    }

    /** Meter: a frame's level in dBFS as 1..10 bars; 0 when the bars did not change. */
    public static final class Meter {
        int last;

        public int update(double vol) {
            int bars = (int) Math.max(1, Math.min(10, Math.round((vol + 60) / 6)));
            if (bars == last) return 0;
            last = bars;
            return bars;
        }
    }

    /** The last 20 voice events, for the diagnostics page. */
    public static final class History {
        final ArrayList<String> lines = new ArrayList<>();

        public synchronized void add(String s) {
            lines.add(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + s);
            while (lines.size() > 20) lines.remove(0);
        }

        public synchronized String summary() {
            if (lines.isEmpty()) return "这次开机还没有语音记录";
            return "最近 " + lines.size() + " 条：" + String.join("；", lines);
        }
    }
}
