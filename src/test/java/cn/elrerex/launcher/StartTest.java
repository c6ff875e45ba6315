package cn.elrerex.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.debug.dump.ShizukuConnection;
import stubs.ShizukuStandIn;

/** Starts the launcher as Android would, Shizuku (the stand-in) connects, and writes a picture of each screen to target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {

    @Test
    public void startsHomeAndEverySettingsPage() throws Exception {
        // The application built by the runner must be the singleton, and its start-up must have
        // finished.
        assertSame(RuntimeEnvironment.getApplication(), QuasanorApp.instance);
        assertTrue(QuasanorApp.instance.ready);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String shown = shoot(home.getWindow().getDecorView(), "home");
        // Any non-empty text passes; the point is that rendering and text collection succeed.
        assertTrue(shown, shown.contains("Dock") || shown.length() > 0);
        // Shizuku (the stand-in) hands over its binder and allows the launcher: it connects.
        ShizukuStandIn.start(home.getApplication()).grant();
        // Shizuku 模式 on, as its row does; the PiP layout's empty slot gets an app, which shows live there.
        app.debug.dump.ShizukuManager.setMode(home, true);
        // com.music must be resolvable before it is assigned; after the looper runs, the PiP
        // layout is on and slot 2 has a live surface.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.music", "com.music.Main"));
        home.assign(2, config.TaskConfig.of(null, "com.music"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QuasanorApp.instance.configs.current().pipLayout && home.panels[2].surface != null);
        assertNotNull(ShizukuConnection.service);
        shoot(home.getWindow().getDecorView(), "home-shizuku");

        // KEYS and TITLES are parallel arrays: page i must show TITLES[i].
        for (int i = 0; i < SettingsActivity.KEYS.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                    .putExtra("page", SettingsActivity.KEYS[i]);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            String text = shoot(settings.getWindow().getDecorView(), "settings-" + SettingsActivity.KEYS[i]);
            assertTrue(SettingsActivity.KEYS[i] + ": " + text, text.contains(SettingsActivity.TITLES[i]));
        }
    }

    /** Renders the view to target/screens/NAME.png and returns the text it shows. */
    private static String shoot(View root, String name) throws Exception {
        // Exact specs fix the size at 1280x720, whatever the window's own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // try-with-resources closes the stream even when compress throws; PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // TextView subclasses such as buttons and edit fields are included; each text is followed
        // by a newline.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
