package settings;

import android.content.DialogInterface;

/** Dialog buttons of PetPage. 13: the group-photo consent was given; upload with consent. */
public final class DialogAction implements DialogInterface.OnClickListener {
    public final int code;
    public final PetPage page;
    public final UploadRequest request;

    public DialogAction(int code, PetPage page, UploadRequest request) {
        this.code = code;
        this.page = page;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (code == 13) page.upload(request, true);
    }
}
