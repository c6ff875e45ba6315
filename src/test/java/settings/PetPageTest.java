/*
 * Tests the pet settings page against a CloudServer started through the Cloud helpers. up clears
 * PetManager's flags, starts the server, signs in and opens Settings on the pet page. Tests write
 * JPEG photos into the public Pictures directory and pick them through the page's two chained
 * dialogs, or upload them directly with FeedbackTask. They then wait with Cloud.until and check
 * PetConfig entries, PetStorage files, PetCache and what the server recorded. down waits for
 * PetManager to stop being busy before stopping the server. Native graphics mode gives real Bitmap
 * encoding, which the size and rotation checks rely on.
 */
package settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.feedback.FeedbackTask;
import cloud.Cloud;
import cn.elrerex.launcher.SettingsActivity;
import net.Http;
import pet.*;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetPageTest {
    CloudServer server;
    SettingsActivity activity;
    PetPage page;

    @Before
    public void up() throws Exception {
        // A sync of an earlier test in this JVM may have ended after its main looper was dropped.
        PetManager.busy = PetManager.queued = false;
        server = Cloud.start();
        Cloud.signIn();
        activity = Cloud.open("pet");
        page = (PetPage) activity.page;
    }

    @After
    public void down() throws Exception {
        Cloud.until(() -> !PetManager.busy);
        server.stop();
    }

    /**
     * Builds a deterministic test picture: Random is seeded with 1, noise gives opaque random
     * pixels (alpha forced to 0xff) that compress poorly, and otherwise the left half is red and
     * the right half blue. It is saved as JPEG at quality 100.
     */
    static File photo(String name, int w, int h, boolean noise) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, noise ? r.nextInt() | 0xff000000 : x < w / 2 ? Color.RED : Color.BLUE);
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    void pickVia(String button) throws Exception {
        assertTrue(Cloud.click(activity, button));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 野菜自带的
        // Picks the first entry in the dialog that the previous pick opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Cloud.until(() -> true);
    }

    /**
     * Reads the entries from the store's current config on every call, so waits see changes made
     * after the page opened.
     */
    List<PetEntry> pets() {
        return PetConfig.entries(page.store.current());
    }

    @Test
    public void groupPhotoNeedsConsentThenACandidateIsInstalledAndDeleted() throws Exception {
        photo("me.jpg", 600, 400, false);
        pickVia("合照生成");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View ok = consent.getButton(AlertDialog.BUTTON_POSITIVE);
        // The consent dialog's OK button stays disabled until its checkbox is ticked.
        assertFalse(ok.isEnabled());
        Cloud.find(consent.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        ok.performClick();
        Cloud.until(() -> page.host != null);
        int genId = page.host.genId;
        // The server records each upload under its generation id, with the consent flag and kind
        // the page sent.
        CloudServer.Photo sent = server.photos.get(genId);
        assertTrue(sent.consent && "group".equals(sent.kind));
        List<PetPreviewView> offered = Cloud.find(activity.getWindow().getDecorView(), PetPreviewView.class);
        // Both candidates must have content and have stopped loading before one is clicked.
        Cloud.until(() -> offered.size() == 2 && offered.stream().allMatch(v -> v.hasContent && !v.loading));
        offered.get(1).performClick();
        Cloud.until(() -> !pets().isEmpty());
        assertEquals(1, sent.picked);
        // Picking index 1 is recorded on the server, and the installed pet's id is "g" followed by
        // the generation id.
        assertEquals("g" + genId, pets().get(0).id);
        File installed = PetStorage.image(activity, "g" + genId);
        assertTrue(installed.isFile() && PetCache.contains("g" + genId));

        assertTrue(Cloud.click(activity, "删除"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Cloud.until(() -> pets().isEmpty());
        // Deleting removes both the installed image file and the cache entry.
        assertFalse(installed.exists() || PetCache.contains("g" + genId));
    }

    @Test
    public void importedPicturesAndCloudPetsAreInstalled() throws Exception {
        photo("me.jpg", 300, 200, false);
        pickVia("从图片导入");
        Cloud.until(() -> pets().size() == 1);
        // The imported pet takes the file name without its extension.
        assertEquals("me", pets().get(0).name);
        assertTrue(PetCache.contains(pets().get(0).id));
        // The name appears as its own line in the page's text.
        assertTrue(app.feedback.PermissionsPageTest.text(page.container).contains("\nme\n"));

        // A pet kept under the account (made on another unit) comes down with the sync.
        String token = page.account.get("token");
        byte[] jpeg = Files.readAllBytes(photo("cloud.jpg", 64, 64, false).toPath());
        // Creates and picks a generation straight through Http with the page's token, as another
        // unit would, so only the sync can bring it to this page.
        int id = Http.request("POST", "/pet/gen", new JSONObject().put("kind", "single")
                .put("image", Base64.getEncoder().encodeToString(jpeg)), token).getInt("id");
        Http.request("POST", "/pet/gen/" + id + "/pick", new JSONObject().put("index", 0), token);
        PetManager.sync();
        Cloud.until(() -> pets().size() == 2);
        assertTrue(PetStorage.image(activity, "g" + id).isFile());
        assertTrue(app.feedback.PermissionsPageTest.text(page.container).contains("\n" + pets().get(1).name + "\n"));
    }

    byte[] upload(File f) throws Exception {
        // Runs the upload task synchronously; its result is the generation id, which looks up the
        // JPEG bytes the server received.
        return server.photos.get((Integer) new FeedbackTask(page, page.account.get("token"), Uri.fromFile(f), "single", false).run()).jpeg;
    }

    @Test
    public void photoIsSampledRotatedAndCompressedUnder700KiB() throws Exception {
        File big = photo("big.jpg", 2400, 1800, false);
        ExifInterface exif = new ExifInterface(big.getPath());
        // EXIF orientation 6 means the picture must be turned a quarter turn, so the upload's
        // width and height swap.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        byte[] sent = upload(big);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sent, 0, sent.length, o);
        assertEquals(768, o.outWidth); // sampled by 2, scaled to 1024, turned a quarter
        assertEquals(1024, o.outHeight);

        // Noise too big at the first quality step: lower steps bring it under 700 KiB.
        File noise = photo("noise.jpg", 1024, 1024, true);
        ByteArrayOutputStream at88 = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(noise)) {
            BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 88, at88);
        }
        // 716800 bytes is 700 × 1024; showing that quality 88 alone exceeds it proves the upload's
        // smaller size came from lower quality steps.
        assertTrue(at88.size() > 716800);
        assertTrue(upload(noise).length <= 716800);
    }
}
