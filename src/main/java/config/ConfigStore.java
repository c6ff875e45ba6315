package config;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import cn.elrerex.launcher.QuasanorApp;
import settings.Page;
import settings.Snapshot;

/** 桌面配置：当前一份 LauncherConfig，存成 filesDir/launcher_config.json，改了通知监听者。 */
public class ConfigStore {
    public static final String FILE = "launcher_config.json";
    /** 广播给本应用：QuasanorApp 收到后 refresh()。 */
    public static final String ACTION_REFRESH = "cn.elrerex.launcher.action.REFRESH";

    public final Context owner;
    public final File location;
    public LauncherConfig current;
    public final ArrayList<Runnable> listeners = new ArrayList<>();

    public ConfigStore(Context ctx) {
        owner = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        location = new File(owner.getFilesDir(), FILE);
        current = load(location);
    }

    /** 应用这份当前配置。 */
    public static LauncherConfig get() {
        return QuasanorApp.instance.configs.current();
    }

    public LauncherConfig current() {
        return current;
    }

    /** 要改的那份（即当前配置）；改完由调用方保存。 */
    public LauncherConfig edit() {
        return current;
    }

    /** 把 editor 用到当前配置上，保存并通知。 */
    public void edit(ConfigEditor editor) {
        editor.apply(current);
        save(owner);
        notifyChanged();
    }

    public Snapshot snapshot() {
        LauncherConfig c = current;
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(new Page(c.slots.clone()));
        return new Snapshot(pages, c.mapPackage);
    }

    public void save(Context ctx) {
        write(new File(ctx.getFilesDir(), FILE));
    }

    public synchronized void write(File f) {
        try {
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(toJson(current).toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(f)) throw new java.io.IOException("rename " + tmp);
        } catch (Exception e) {
            Log.w("QuasanorConfig", "配置没存上", e);
        }
    }

    /** 在主线程上通知所有监听者。 */
    public void notifyChanged() {
        Runnable[] ls = listeners.toArray(new Runnable[0]);
        Handler h = new Handler(Looper.getMainLooper());
        for (Runnable l : ls) {
            if (Looper.myLooper() == Looper.getMainLooper()) l.run();
            else h.post(l);
        }
    }

    /** 广播给本应用，让常驻部分按新配置刷新（QuasanorApp.refresh）。 */
    public void broadcastRefresh() {
        owner.sendBroadcast(new Intent(ACTION_REFRESH).setPackage(owner.getPackageName()));
    }

    private static LauncherConfig load(File f) {
        LauncherConfig c = new LauncherConfig();
        if (!f.isFile()) return c;
        try {
            fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)), c);
        } catch (Exception e) {
            Log.w("QuasanorConfig", "配置读不出来，用默认的", e);
        }
        return c;
    }

    static JSONObject toJson(Object o) throws Exception {
        JSONObject j = new JSONObject();
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Object v = f.get(o);
            if (v instanceof Map) v = new JSONObject((Map) v);
            else if (v instanceof java.util.List) v = new JSONArray((java.util.List) v);
            else if (v instanceof TaskConfig[]) {
                JSONArray a = new JSONArray();
                for (TaskConfig t : (TaskConfig[]) v) a.put(t == null ? JSONObject.NULL : toJson(t));
                v = a;
            }
            if (v != null) j.put(f.getName(), v);
        }
        return j;
    }

    static void fromJson(JSONObject j, Object o) {
        for (Field f : o.getClass().getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m) || !j.has(f.getName())) continue;
            try {
                Class<?> t = f.getType();
                String n = f.getName();
                if (j.isNull(n)) { if (!t.isPrimitive()) f.set(o, null); }
                else if (t == int.class) f.setInt(o, j.getInt(n));
                else if (t == long.class) f.setLong(o, j.getLong(n));
                else if (t == float.class) f.setFloat(o, (float) j.getDouble(n));
                else if (t == boolean.class) f.setBoolean(o, j.getBoolean(n));
                else if (t == String.class) f.set(o, j.getString(n));
                else if (Map.class.isAssignableFrom(t)) {
                    Map map = (Map) t.newInstance();
                    JSONObject mj = j.getJSONObject(n);
                    for (Iterator<String> it = mj.keys(); it.hasNext(); ) {
                        String k = it.next();
                        map.put(k, mj.get(k));
                    }
                    f.set(o, map);
                } else if (java.util.List.class.isAssignableFrom(t)) {
                    ArrayList<Object> list = new ArrayList<>();
                    JSONArray a = j.getJSONArray(n);
                    for (int i = 0; i < a.length(); i++) list.add(a.get(i));
                    f.set(o, list);
                } else if (t == TaskConfig[].class) {
                    JSONArray a = j.getJSONArray(n);
                    TaskConfig[] arr = new TaskConfig[a.length()];
                    for (int i = 0; i < arr.length; i++) {
                        if (a.isNull(i)) continue;
                        arr[i] = new TaskConfig();
                        fromJson(a.getJSONObject(i), arr[i]);
                    }
                    f.set(o, arr);
                }
            } catch (Exception e) {
                Log.w("QuasanorConfig", "配置项 " + f.getName() + " 读不出来", e);
            }
        }
    }
}
