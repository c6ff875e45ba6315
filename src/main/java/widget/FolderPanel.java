/*
 * Lists every launchable app with its label and lets the user group packages into named folders
 * and search them. The folder map is static, so every panel shares it while the process lives.
 * filter() rebuilds the adapter's flat row list, where a row is either a folder name or a package,
 * and apps.containsKey tells which. A tap on an app sends the package to the listener; a long
 * press shows its lyric, or opens the rename and dissolve dialog for a folder. The auto button
 * runs a background job that groups packages by Android category and posts the result back to the
 * main thread.
 */
package widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.dispatch.BoundCallback;
import app.dispatch.TaskRunnable;
import core.JobRunner;
import job.BaseJob;
import panel.PickListener;

/** All apps, grouped in folders, with search; a tap or long press on an app goes to the pick listener. */
public class FolderPanel extends LinearLayout {
    /** Folder name -> packages; kept while the app runs. */
    static LinkedHashMap<String, ArrayList<String>> folders = new LinkedHashMap<>();
    /** Runs the folder grouping off the main thread, one at a time. */
    static final JobRunner jobs = new JobRunner();

    public final PickListener listener;
    public final EditText searchBox;
    public final ListView listView;
    public final Rows adapter = new Rows();
    /**
     * Every folder whose dialog opens is added here.
     */
    public final HashSet<String> selection = new HashSet<>();
    public final TextView hint;
    /**
     * Package to label, in the order the package manager returned the launcher activities.
     */
    final LinkedHashMap<String, String> apps = new LinkedHashMap<>();

    public FolderPanel(Context ctx, PickListener listener) {
        super(ctx);
        this.listener = listener;
        setOrientation(VERTICAL);
        PackageManager pm = ctx.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities keeps one entry, labelled by the last one
        // returned.
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0))
            apps.put(ri.activityInfo.packageName, String.valueOf(ri.loadLabel(pm)));
        hint = new TextView(ctx);
        searchBox = new EditText(ctx);
        searchBox.setHint("搜索应用");
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { filter(s.toString()); }
        });
        searchBox.setOnFocusChangeListener((v, has) -> { if (has) post(new TaskRunnable(18, ctx, searchBox)); });
        // Returning true consumes the editor action, so the keyboard's default handling does not
        // run.
        searchBox.setOnEditorActionListener((v, id, e) -> { post(new TaskRunnable(17, this, searchBox)); return true; });
        Button auto = new Button(ctx);
        auto.setText("自动建文件夹");
        auto.setOnClickListener(v -> autoFolders());
        listView = new ListView(ctx);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((p, v, pos, id) -> {
            String key = adapter.rows.get(pos);
            if (apps.containsKey(key)) listener.sendText(key);
        });
        listView.setOnItemLongClickListener((p, v, pos, id) -> {
            String key = adapter.rows.get(pos);
            if (apps.containsKey(key)) listener.showLyric(key, v);
            else editFolder(key);
            return true;
        });
        addView(hint);
        addView(searchBox);
        addView(auto);
        // The list is fixed at half the screen height.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2));
        // An empty query shows every folder and app.
        filter("");
    }

    /**
     * Groups the apps by their Android category as a job of {@link #jobs}; TaskRunnable 19 installs
     * the result. A tap while a grouping still runs is refused.
     */
    void autoFolders() {
        PackageManager pm = getContext().getPackageManager();
        // A snapshot of the keys, so the job never iterates the live map off the main thread.
        ArrayList<String> pkgs = new ArrayList<>(apps.keySet());
        if (!jobs.submit(new BaseJob() {
            public void execute() {
                LinkedHashMap<String, ArrayList<String>> out = new LinkedHashMap<>();
                for (String p : pkgs) {
                    int cat = ApplicationInfo.CATEGORY_UNDEFINED;
                    // A package that can no longer be found stays undefined and falls into the
                    // fallback folder.
                    try { cat = pm.getApplicationInfo(p, 0).category; } catch (PackageManager.NameNotFoundException ignored) {}
                    CharSequence name = cat == ApplicationInfo.CATEGORY_UNDEFINED ? "其他" : ApplicationInfo.getCategoryTitle(getContext(), cat);
                    // Folders appear in the order their category is first met.
                    out.computeIfAbsent(String.valueOf(name), k -> new ArrayList<>()).add(p);
                }
                // post() hands the result back to the view's main-thread queue.
                post(new TaskRunnable(19, FolderPanel.this, out));
            }
        })) return;
        // A sticky hint stays visible until a later hint replaces it.
        showHint("正在分组…", true);
    }

    void editFolder(String name) {
        selection.add(name);
        EditText edit = new EditText(getContext());
        edit.setText(name);
        new AlertDialog.Builder(getContext()).setTitle("文件夹").setView(edit)
                .setPositiveButton("改名", (d, w) -> {
                    String to = edit.getText().toString().trim();
                    LinkedHashMap<String, ArrayList<String>> m = new LinkedHashMap<>();
                    for (Map.Entry<String, ArrayList<String>> e : folders.entrySet())
                        m.put(e.getKey().equals(name) && !to.isEmpty() ? to : e.getKey(), e.getValue());
                    folders = m;
                    done(edit);
                })
                .setNeutralButton("解散", (d, w) -> { folders.remove(name); done(edit); })
                .setOnCancelListener(d -> post(new TaskRunnable(17, this, edit))).show();
    }

    void done(EditText edit) {
        post(new TaskRunnable(17, this, edit));
        // Re-runs the current query so the list shows the changed folders.
        filter(searchBox.getText().toString());
    }

    /** Rows for the query: folders with their matching apps, then the rest. */
    public void filter(String q) {
        // Matching ignores case and surrounding spaces, and an empty query matches everything.
        String s = q.trim().toLowerCase();
        ArrayList<String> rows = new ArrayList<>();
        HashSet<String> grouped = new HashSet<>();
        for (Map.Entry<String, ArrayList<String>> e : folders.entrySet()) {
            int at = rows.size();
            // A package is marked grouped even when it does not match, so it never reappears in
            // the ungrouped tail. Example: folders A=[x, y] and B=[y, z] with an empty query give
            // the rows A, x, y, B, z, with y listed only under its first folder.
            for (String p : e.getValue()) if (apps.containsKey(p) && grouped.add(p) && match(p, s)) rows.add(p);
            // The header goes in front of its apps only if at least one matched, so folders with
            // no hits are hidden.
            if (rows.size() > at) rows.add(at, e.getKey());
        }
        for (String p : apps.keySet()) if (!grouped.contains(p) && match(p, s)) rows.add(p);
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
    }

    boolean match(String pkg, String s) {
        // apps.get is only reached for packages that callers have already found in apps.
        return s.isEmpty() || pkg.toLowerCase().contains(s) || apps.get(pkg).toLowerCase().contains(s);
    }

    public void showHint(String msg, boolean sticky) {
        hint.setText(msg);
        hint.setVisibility(VISIBLE);
        // The delayed hide checks that the text is unchanged, so an older timer does not hide a
        // newer hint.
        if (!sticky) postDelayed(() -> { if (msg.equals(hint.getText().toString())) hint.setVisibility(GONE); }, 4000);
    }

    /** Rows of the list: folder names (headers) and packages. */
    public class Rows extends BaseAdapter {
        public ArrayList<String> rows = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public void submit(BoundCallback cb) {
            // Installs a copy of the callback's map as the new folder map.
            folders = new LinkedHashMap<>((Map<String, ArrayList<String>>) cb.target);
        }

        public int getCount() { return rows.size(); }

        public Object getItem(int i) { return rows.get(i); }

        public long getItemId(int i) { return i; }

        public View getView(int i, View old, ViewGroup parent) {
            // Reuses a recycled TextView when the list offers one.
            TextView t = old instanceof TextView ? (TextView) old : new TextView(parent.getContext());
            String key = rows.get(i);
            boolean app = apps.containsKey(key);
            t.setText(app ? apps.get(key) : "📁 " + key);
            // App rows are indented deeper than folder headers.
            t.setPadding(app ? 48 : 16, 20, 16, 20);
            t.setTextSize(app ? 16 : 14);
            return t;
        }
    }
}
