/*
 * Builds the two file-pick intents with the same MIME type and optional extra types, OPEN_DOCUMENT
 * first and GET_CONTENT second. tryStart starts one for a result and returns false instead of
 * throwing when nothing resolves or the start fails, so a caller can try the next intent.
 */
package app.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/** 系统选文件的两种入口：先 OPEN_DOCUMENT，再 GET_CONTENT。 */
public final class FilePickIntents {
    public static Intent[] build(String mimeType, String[] extraTypes) {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        for (Intent i : new Intent[] {open, get}) {
            i.setType(mimeType);
            // Null or empty extra types leave EXTRA_MIME_TYPES unset.
            if (extraTypes != null && extraTypes.length > 0) i.putExtra(Intent.EXTRA_MIME_TYPES, extraTypes);
        }
        return new Intent[] {open, get};
    }

    /** False when no app takes the intent. */
    public static boolean tryStart(Activity activity, Intent intent, int requestCode) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
