package app.dispatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import net.BackgroundTask;
import net.FailureCallback;
import net.Http;
import net.ValueCallback;
import panel.Panel;
import pet.PetHostStartService;
import app.debug.dump.ShizukuManager;
import settings.MediaItem;
import settings.ThumbnailLoader;
import util.PrivilegeCheck;
import util.RequestTracker;
import util.ResultListener;

/**
 * One class for several callbacks. kind selects the behaviour, and context, payload and requestId
 * change meaning per constructor.
 */
public final class MediaTask implements ValueCallback, FailureCallback, BackgroundTask, ResultListener {
    public final int kind;

    public final Object context;

    public final Object payload;

    public final int requestId;

    @Override
    public void onResult(String json, boolean live) {
        RequestTracker tracker = (RequestTracker) this.context;
        // Redraws only for a live result after the tracker's generation has moved past the one
        // captured here. Non-live results do nothing.
        if (live) {
            if (tracker.generation > this.requestId) {
                ((RedrawTask) this.payload).run();
            }
        } else {
            tracker.getClass();
        }
    }

    @Override
    public void accept(Object t) {
        boolean ok = (Boolean) t;
        LayoutEditor editor = (LayoutEditor) this.context;
        HomeActivity activity = editor.activity;
        // A finishing or destroyed activity gets no toast or reload.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!ok) {
            activity.toast(PrivilegeCheck.isShizukuReady() ? "\u517c\u5bb9\u6a21\u5f0f\u6539\u4e0d\u4e86" : "\u517c\u5bb9\u6a21\u5f0f\u6539\u4e0d\u4e86\uff1a\u8981\u8fde\u7740 Shizuku");
        } else {
            Context appContext = (Context) this.payload;
            // requestId carries the slot index for this callback.
            int slot = this.requestId;
            if (ShizukuManager.isCompatOnBoot(appContext)) {
                activity.toast("\u517c\u5bb9\u6a21\u5f0f\u5df2\u6253\u5f00\uff0c\u91cd\u542f\u4e00\u6b21\u8f66\u673a\u540e\u751f\u6548");
                Panel page = activity.panels[slot];
                if (page != null) {
                    page.reload();
                }
            } else {
                activity.toast("\u517c\u5bb9\u6a21\u5f0f\u5df2\u6253\u5f00\uff0c\u91cd\u65b0\u8f7d\u5165");
                editor.reloadSlot(slot);
            }
        }
    }

    @Override
    public void onError(String msg, Exception e) {
        int[] latest = (int[]) this.context;
        // Only the most recent request may write its error, so a stale failure cannot overwrite
        // newer output.
        if (this.requestId == latest[0]) {
            ((TextView) this.payload).setText(Helpers.concat("\u8bfb\u4e0d\u51fa\u6765\uff1a", msg));
        }
    }

    @Override
    public Object run() throws java.io.IOException {
        switch (this.kind) {
            case 2: {
                // decode at twice the requested size, subsampled by powers of two
                int reqPx = this.requestId * 2;
                MediaItem album = (MediaItem) this.payload;
                File raw = album.file;
                Bitmap bmp;
                if (raw != null) {
                    String path = raw.getAbsolutePath();
                    if (!album.video) {
                        int sample = 1;
                        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                        // The bounds-only pass reads dimensions without allocating pixels. If
                        // bounds cannot be read the sizes are -1, so the loop below leaves sample
                        // at 1.
                        o.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeFile(path, o);
                        // Example: requestId 100 gives reqPx 200. A 1600x1200 image stops at
                        // sample 4 because 1200/8 < 200, and decodes to about 400x300.
                        while (o.outWidth / (sample * 2) >= reqPx && o.outHeight / (sample * 2) >= reqPx) {
                            sample *= 2;
                        }
                        o.inJustDecodeBounds = false;
                        o.inSampleSize = sample;
                        bmp = android.graphics.BitmapFactory.decodeFile(path, o);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        bmp = ThumbnailLoader.loadFile(raw,
                                new android.util.Size(reqPx, reqPx));
                    } else {
                        // Before API 29 the fixed MINI_KIND size is used and reqPx is ignored. The
                        // result may be null.
                        bmp = ThumbnailUtils.createVideoThumbnail(path,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                } else {
                    SettingsActivity activity = (SettingsActivity) this.context;
                    android.net.Uri uri = album.uri;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        bmp = ThumbnailLoader.loadUri(activity.getContentResolver(), uri,
                                new android.util.Size(reqPx, reqPx));
                    } else {
                        // The uri must end in a numeric id, or parseId throws.
                        long id = android.content.ContentUris.parseId(uri);
                        if (album.video) {
                            bmp = MediaStore.Video.Thumbnails.getThumbnail(
                                    activity.getContentResolver(), id,
                                    MediaStore.Video.Thumbnails.MINI_KIND,
                                    null);
                        } else {
                            bmp = MediaStore.Images.Thumbnails.getThumbnail(
                                    activity.getContentResolver(), id,
                                    MediaStore.Images.Thumbnails.MINI_KIND, null);
                        }
                    }
                }
                if (bmp == null) throw new java.io.IOException(raw != null ? raw.getName() : String.valueOf(album.uri));
                return bmp;
            }

            default:
                // requestId carries the gallery index, and context carries the last argument to
                // Http.request.
                int galleryIndex = this.requestId;
                PetHostStartService pet = (PetHostStartService) this.payload;
                int genId = pet.genId;
                JSONObject opts = new JSONObject();
                try {
                    // put with a non-null key and an int value does not throw, so the catch stays
                    // empty.
                    opts.put("index", galleryIndex);
                } catch (JSONException e) {
                }
                Http.request("POST",
                        Helpers.buildPath(genId, "/pet/gen/", "/pick"),
                        opts, (String) this.context);
                return Boolean.TRUE;
        }
    }

    /**
     * Kind 1 serves onError.
     */
    public MediaTask(int requestId, int[] latestId, TextView outText) {
        this.kind = 1;
        this.requestId = requestId;
        this.context = latestId;
        this.payload = outText;
    }

    /**
     * Kind 4 serves onResult.
     */
    public MediaTask(RequestTracker tracker, int gen, RedrawTask redraw) {
        this.kind = 4;
        this.context = tracker;
        this.requestId = gen;
        this.payload = redraw;
    }

    public MediaTask(Object ctx, Object payload, int requestId, int kind) {
        this.kind = kind;
        this.context = ctx;
        this.payload = payload;
        this.requestId = requestId;
    }

}
