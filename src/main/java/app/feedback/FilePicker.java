package app.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

/**
 * 选文件：先问用自带的还是系统的选择器（上次用哪个就排第一），自带的列出下载、图片、相机、
 * 音乐、影片目录里类型对得上的文件，选中的文件像系统选择器一样交回页面的 onActivityResult。
 */
public final class FilePicker {
    public static void pick(Page page, PickRequest request) {
        boolean systemFirst = "system".equals(page.activity.getSharedPreferences("pick_file", Context.MODE_PRIVATE).getString("last", ""));
        String[] items = systemFirst ? new String[] {"系统的文件选择器", "野菜自带的"} : new String[] {"野菜自带的", "系统的文件选择器"};
        ChoiceDialogListener choice = new ChoiceDialogListener(systemFirst, page, request);
        // The listener remembers "system"; picking the built-in one is remembered here, not by its fallback use.
        new AlertDialog.Builder(page.activity).setTitle("从哪里选").setItems(items, (d, which) -> {
            if ((which == 0) != systemFirst) page.activity.getSharedPreferences("pick_file", Context.MODE_PRIVATE).edit().putString("last", "builtin").apply();
            choice.onClick(d, which);
        }).show();
    }

    public static void openBuiltIn(Page page, PickRequest request) {
        ArrayList<File> files = new ArrayList<>();
        for (String dir : new String[] {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(dir), request, files, 2);
        }
        if (files.isEmpty()) {
            page.showMessage("下载、图片、相机、音乐、影片目录里没有能用的文件");
            return;
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
        new AlertDialog.Builder(page.activity).setTitle("选一个文件").setItems(names, (d, which) ->
                page.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files.get(which)))))
                .setNegativeButton("取消", null).show();
    }

    static void collect(File dir, PickRequest request, ArrayList<File> out, int depth) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                if (depth > 0 && !f.getName().startsWith(".")) collect(f, request, out, depth - 1);
            } else if (matches(f.getName(), request)) {
                out.add(f);
            }
        }
    }

    static boolean matches(String name, PickRequest request) {
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (mime == null) return false;
        if (typeMatches(mime, request.mimeType)) return true;
        if (request.extraTypes != null) for (String t : request.extraTypes) if (typeMatches(mime, t)) return true;
        return false;
    }

    static boolean typeMatches(String mime, String pattern) {
        if (pattern == null || pattern.equals("*/*")) return true;
        return pattern.endsWith("/*") ? mime.startsWith(pattern.substring(0, pattern.length() - 1)) : mime.equals(pattern);
    }
}
