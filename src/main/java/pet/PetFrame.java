package pet;

import android.graphics.Bitmap;

/** A decoded pet picture, ready to draw. */
public final class PetFrame {
    public final String id;
    public final Bitmap bitmap;

    public PetFrame(String id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }
}
