package pet;

import android.content.Context;

import java.io.File;

/** Files of the pets: filesDir/pets/<id>/picture (PNG or JPEG). */
public final class PetStorage {
    public static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "pets");
    }

    public static File dir(Context ctx, String id) {
        return new File(root(ctx), id);
    }

    public static File image(Context ctx, String id) {
        return new File(dir(ctx, id), "picture");
    }

    /** Deletes a file or a folder with everything in it. */
    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
