package settings;

import android.net.Uri;

/** A photo waiting to be uploaded for a pet: the picked Uri and its kind ("single" or "group"). */
public final class UploadRequest {
    public final Uri uri;
    public final String kind;

    public UploadRequest(Uri uri, String kind) {
        this.uri = uri;
        this.kind = kind;
    }
}
