/*
 * Runs one of two blocking jobs, chosen by the constructor. Mode 0 posts user feedback to
 * /feedback. When consent is set, it first appends to the token text an orientation report for
 * displays held by window records, then DropBox crash records from the last three days, grouped
 * and trimmed to a size budget. Mode 1 reads an image from a content Uri, shrinks it to at most
 * 1024 px, applies EXIF rotation and compresses it to JPEG. It then posts the image as Base64 to
 * /pet/gen and returns the id. The fields change meaning with mode: contact is a String or a Uri,
 * message is feedback text or a pet kind, and token is diagnostic prefix text or an auth token.
 */
package app.feedback;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.DropBoxManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.Account;
import net.Http;
import net.BackgroundTask;
import app.crash.CrashEntry;
import app.crash.CrashGroup;
import app.crash.DropBoxReader;
import app.debug.dump.DisplayOrientationReport;
import app.debug.dump.ShizukuConnection;
import app.dispatch.AppLog;
import app.dispatch.ChannelReader;
import app.dispatch.ModeComparator;
import quasanor.launcher.BuildInfo;
import settings.PetPage;
import shell.IPrivService;
import app.minimap.task.WindowRecord;

public final class FeedbackTask implements BackgroundTask {
    public final int mode;
    public final Page owner;
    public final String token;
    public final Comparable contact;
    public final String message;
    public final boolean consent;

    public FeedbackTask(FeedbackPage owner, boolean consent, String token, String message, String contact) {
        this.mode = 0;
        this.owner = owner;
        this.consent = consent;
        this.token = token;
        this.message = message;
        this.contact = contact;
    }

    public FeedbackTask(PetPage owner, String token, Uri contact, String message, boolean consent) {
        this.mode = 1;
        this.owner = owner;
        this.token = token;
        this.contact = contact;
        this.message = message;
        this.consent = consent;
    }

    @Override
    public final Object run() throws IOException, JSONException {
        // Only mode 1 uses this rotation in degrees.
        int rot = 0;
        // Mode 0 sends feedback, mode 1 uploads a pet image.
        switch (this.mode) {
            case 0: {
                FeedbackPage page = (FeedbackPage) this.owner;
                boolean withDiag = this.consent;
                String diag = this.token;
                String text = this.message;
                String contact = (String) this.contact;
                if (withDiag) {
                    StringBuilder builder = new StringBuilder().append(diag);
                    ArrayList<Integer> displayIds = new ArrayList<>();
                    // Iterates over a copy of the shared WindowRecord.all list, so changes to it
                    // during the loop do not affect this pass. Null records and negative display
                    // ids are skipped.
                    for (WindowRecord record : new ArrayList<>(WindowRecord.all)) {
                        if (record != null) {
                            int displayId = record.displayId;
                            if (displayId >= 0) {
                                displayIds.add(displayId);
                            }
                        }
                    }
                    String windowDump;
                    if (!displayIds.isEmpty()) {
                        int size = displayIds.size();
                        int[] ids = new int[size];
                        for (int i = 0; i < size; i++) {
                            ids[i] = displayIds.get(i);
                        }
                        String dump;
                        // Privileged builds produce the report in-process; others ask the
                        // Shizuku-bound service. A missing service or a failed call gives a fixed
                        // placeholder note instead, so that branch always yields text.
                        if (BuildInfo.isPrivileged()) {
                            dump = DisplayOrientationReport.buildReport(ids);
                        } else {
                            IPrivService service = ShizukuConnection.service;
                            if (service != null) {
                                try {
                                    dump = service.buildOrientationReport(ids);
                                } catch (Throwable e) {
                                    AppLog.logError("dumpDisplays: ", e, "LauncherShizuku");
                                    dump = null;
                                }
                            } else {
                                dump = null;
                            }
                            if (dump == null) {
                                dump = "（Shizuku 没连上，读不到系统窗口记录）\n";
                            }
                        }
                        // Only the in-process branch can reach here with null or empty text, and
                        // then no window section is added.
                        if (dump != null && !dump.isEmpty()) {
                            windowDump = "系统窗口记录（画中画那几块屏）：\n".concat(dump);
                        } else {
                            windowDump = "";
                        }
                    } else {
                        windowDump = "";
                    }
                    diag = builder.append(windowDump).toString();
                }

                if (withDiag) {
                    StringBuilder builder = new StringBuilder().append(diag);
                    Context context = page.activity;
                    // Crash text may use up to 61440 characters minus what diag already holds,
                    // never below 0. For example, a diag of 1000 characters leaves 60440. Under
                    // 300, the crash section is skipped.
                    int budget = Math.max(0, 61440 - diag.length());
                    String crashes = "";
                    // Reading DropBox needs the system uid.
                    if (budget >= 300 && android.os.Process.myUid() == 1000) {
                        DropBoxManager dropBox = context.getSystemService(DropBoxManager.class);
                        if (dropBox != null) {
                            // 259200000 ms is 72 hours, which matches the three days named in the
                            // output text.
                            long since = System.currentTimeMillis() - 259200000L;
                            ArrayList<CrashEntry> entries = new ArrayList<>();
                            String packageName = context.getPackageName();
                            boolean denied = false;
                            try {
                                String[][] tags = DropBoxReader.TAGS;
                                // Walks the first nine tag pairs. tag[0] is the DropBox tag
                                // queried, and tag[1] is passed into each CrashEntry with it.
                                for (int i = 0; i < 9; i++) {
                                    String[] tag = tags[i];
                                    long time = since;
                                    int count = 0;
                                    // getNextEntry returns the first entry after the given time,
                                    // so moving time to each entry's timestamp pages forward. Each
                                    // tag stops at 40 entries.
                                    while (count < 40) {
                                        DropBoxManager.Entry entry = dropBox.getNextEntry(tag[0], time);
                                        if (entry == null) {
                                            break;
                                        }
                                        time = entry.getTimeMillis();
                                        count++;
                                        // An entry that fails to read, or for which readEntry
                                        // returns null, is skipped without stopping the loop.
                                        try {
                                            String body = DropBoxReader.readEntry(dropBox, tag[0], entry, packageName);
                                            if (body != null) {
                                                int otherApp = 0;
                                                // For app crash tags, the entry is marked 1 unless
                                                // its body names this app's own package on a
                                                // "Process: " line; it is also marked 1 when the
                                                // package name is null. Other tags stay 0.
                                                if (tag[0].startsWith("system_app_") || tag[0].startsWith("data_app_")) {
                                                    otherApp = packageName != null
                                                            && body.contains("Process: ".concat(packageName)) ? 0 : 1;
                                                }
                                                entries.add(new CrashEntry(time, tag[0], tag[1], body, otherApp));
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        // Closed after the read attempt whether the read succeeded
                                        // or not.
                                        entry.close();
                                    }
                                }
                            } catch (SecurityException e) {
                                denied = true;
                            }

                            if (!denied) {
                                if (entries.isEmpty()) {
                                    crashes = "\n最近 3 天没有系统卡死 / 重启记录\n";
                                } else {
                                    // Group entries that share a tag and signature.
                                    LinkedHashMap<String, CrashGroup> groupsByKey = new LinkedHashMap<>();
                                    ArrayList<CrashGroup> groups = new ArrayList<>();
                                    ArrayList<CrashEntry> sorted = new ArrayList<>(entries);
                                    // Groups are formed in the order that ModeComparator(2) gives.
                                    // The first entry seen for a key creates the group, and later
                                    // matches only raise its count and lower earliest.
                                    sorted.sort(new ModeComparator(2));
                                    for (CrashEntry entry : sorted) {
                                        String tag = entry.tag;
                                        String body = entry.text;
                                        String key;
                                        // Tombstones are keyed by tag, the name captured by
                                        // TOMBSTONE_PATTERN, and all Abort message and signal
                                        // lines joined together. App crash tags are keyed by tag
                                        // plus their Process: and Subject: lines. Any other tag
                                        // gets a null key, so each such entry forms its own group.
                                        if ("SYSTEM_TOMBSTONE".equals(tag)) {
                                            Matcher matcher = DropBoxReader.TOMBSTONE_PATTERN.matcher(body);
                                            String name = matcher.find() ? matcher.group(1) : "";
                                            String signal = "";
                                            for (String line : body.split("\n")) {
                                                if (line.trim().startsWith("Abort message")
                                                        || line.trim().startsWith("signal ")) {
                                                    signal = signal + line.trim();
                                                }
                                            }
                                            key = tag + "|" + name + "|" + signal;
                                        } else if (!tag.startsWith("system_app_") && !tag.startsWith("data_app_")) {
                                            key = null;
                                        } else {
                                            String process = "";
                                            String subject = "";
                                            for (String line : body.split("\n")) {
                                                String trimmed = line.trim();
                                                if (trimmed.startsWith("Process:")) {
                                                    process = trimmed;
                                                } else if (trimmed.startsWith("Subject:")) {
                                                    subject = trimmed;
                                                }
                                            }
                                            key = tag + "|" + process + "|" + subject;
                                        }
                                        CrashGroup group;
                                        if (key != null) {
                                            group = groupsByKey.get(key);
                                        } else {
                                            group = null;
                                        }
                                        if (group == null) {
                                            CrashGroup created = new CrashGroup(entry);
                                            groups.add(created);
                                            if (key != null) {
                                                groupsByKey.put(key, created);
                                            }
                                        } else {
                                            group.count++;
                                            group.earliest = Math.min(group.earliest, entry.time);
                                        }
                                    }
                                    for (CrashGroup group : groups) {
                                        StringBuilder groupText = new StringBuilder();
                                        Locale locale = Locale.CHINA;
                                        // Timestamps use Locale.CHINA. A group with several
                                        // entries shows a range, from earliest in MM-dd HH:mm:ss
                                        // to latest in HH:mm:ss, followed by its count. The latest
                                        // entry's full text follows the header.
                                        DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", locale);
                                        CrashEntry latest = group.latest;
                                        String header;
                                        if (group.count == 1) {
                                            header = AppLog.appendAndBuild(new StringBuilder("[")
                                                    .append(format.format(new Date(latest.time))).append("] ")
                                                    .append(latest.label).append("（"), latest.tag, "）\n");
                                        } else {
                                            StringBuilder range = new StringBuilder("[")
                                                    .append(format.format(new Date(group.earliest))).append(" ~ ")
                                                    .append(new SimpleDateFormat("HH:mm:ss", locale)
                                                    .format(new Date(latest.time))).append("] ").append(latest.label)
                                                    .append("（").append(latest.tag).append("）共 ");
                                            header = AppLog.appendCountAndBuild(group.count,
                                                    " 次，下面是最近一次\n", range);
                                        }
                                        group.text = groupText.append(header).append(group.latest.text).toString();
                                    }
                                    // Keep as many groups as fit in the remaining space.
                                    ArrayList<CrashGroup> ranked = new ArrayList<>(groups);
                                    ranked.sort(new ModeComparator(3));
                                    ArrayList<CrashGroup> kept = new ArrayList<>();
                                    // Starts at 67 rather than 0, so that much of the budget is
                                    // held back before any group is counted.
                                    int used = 67;
                                    // Greedy fill in ranked order: an oversized group is skipped,
                                    // but later smaller ones may still fit. With a budget of 1000
                                    // and groups of 800, 500 and 100, it keeps 800 (used 867),
                                    // skips 500 and keeps 100 (used 967).
                                    for (CrashGroup group : ranked) {
                                        if (group.text.length() + used > budget) {
                                            continue;
                                        }
                                        kept.add(group);
                                        used += group.text.length();
                                    }
                                    // After the fill, kept groups are put back into output order
                                    // with ModeComparator(4).
                                    kept.sort(new ModeComparator(4));
                                    StringBuilder out = new StringBuilder("\n最近 3 天的系统卡死 / 重启记录（新的在前）：\n");
                                    for (CrashGroup group : kept) {
                                        out.append(group.text);
                                    }
                                    // Groups that did not fit are not lost silently; their count
                                    // is appended as a note.
                                    int dropped = groups.size() - kept.size();
                                    if (dropped > 0) {
                                        out.append("（还有 ");
                                        out.append(dropped);
                                        out.append(" 组放不下）\n");
                                    }
                                    crashes = out.toString();
                                }
                            }
                        }
                    }
                    // crashes is still empty if uid, budget, DropBox access or permission ruled
                    // the section out.
                    diag = builder.append(crashes).toString();
                }

                JSONObject body = new JSONObject();
                body.put("text", text);
                // With Android's JSONObject, putting a null value removes the name, so a null
                // contact leaves the key out.
                body.put("contact", contact);
                body.put("diag", diag);
                Account account = page.account;
                body.put("device_hash", account.deviceHash());
                body.put("flavor", "standard");
                body.put("version_name", "2.1.8");
                body.put("version_code", 131);
                body.put("channel", ChannelReader.read(page.activity));
                body.put("device_model", Account.deviceModel());
                body.put("android", Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
                // The account token is sent only when logged in; otherwise the request goes
                // without one.
                return Http.request("POST", "/feedback", body,
                        account.isLoggedIn() ? account.get("token") : null);
            }
            default: {
                String kind = this.message;
                PetPage page = (PetPage) this.owner;
                // The first decode reads only the image dimensions, without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                Context context = page.activity;
                ContentResolver resolver = context.getContentResolver();
                Uri uri = (Uri) this.contact;

                try (InputStream stream = resolver.openInputStream(uri)) {
                    if (stream == null) {
                        throw new IOException("打不开");
                    }
                    BitmapFactory.decodeStream(stream, null, bounds);
                }

                // Non-positive dimensions mean the stream did not decode as an image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IOException("不是图片");
                }

                int sampleSize = 1;

                // Doubles the sample size while halving again would still leave the longer side at
                // 1024 or more. For 4000x3000, 4000/2 = 2000 gives a size of 2; then 4000/4 = 1000
                // stops it, so decoding runs at about 2000x1500.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1024) {
                    sampleSize *= 2;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;

                Bitmap bitmap;
                // Each decoding pass opens the Uri again because the previous pass consumed its
                // stream.
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }

                if (bitmap == null) {
                    throw new IOException("读不出来");
                }

                // A third stream is opened for EXIF. Only the 90, 180 and 270 rotations are
                // applied; any other orientation, or any failure, leaves rot at 0.
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    if (stream != null) {
                        int orientation = new ExifInterface(stream).getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rot = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rot = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rot = 270;
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Never scales up. A decoded width of 2000 gives 1024/2000 = 0.512.
                float scale = Math.min(1.0F, 1024.0F / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
                if (rot != 0 || scale < 1.0F) {
                    Matrix matrix = new Matrix();
                    // The scale is applied before the rotation. Filtering is on to smooth the
                    // resampled pixels.
                    matrix.postScale(scale, scale);
                    matrix.postRotate((float) rot);
                    Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    // Recycles the source only if createBitmap returned a new object, so the
                    // bitmap still in use is never freed.
                    if (transformed != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = transformed;
                }

                // Tries quality 88, 78, 68, 58 and 48. It accepts the first JPEG of 716800 bytes
                // or less, or the quality-48 result whatever its size.
                int quality = 88;

                byte[] jpeg;
                try {
                    while (true) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        if (out.size() <= 716800 || quality <= 48) {
                            jpeg = out.toByteArray();
                            break;
                        }

                        quality -= 10;
                    }
                } finally {
                    // Runs even if compress throws, so the bitmap's pixels are freed on every
                    // path.
                    bitmap.recycle();
                }

                JSONObject body = new JSONObject();

                try {
                    body.put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP));
                    body.put("kind", kind);
                    // The consent key is sent only when consent is true; otherwise it is absent.
                    if (this.consent) {
                        body.put("consent", true);
                    }
                } catch (JSONException ignored) {
                }

                // The response's id is returned, or 0 when the response has no usable id.
                return Http.request("POST", "/pet/gen", body, this.token).optInt("id");
            }
        }
    }
}
