// Stand-in for ML Kit's InputImage (com.google.mlkit; its native recognizer can't run under
// Robolectric): fromFilePath copies the image behind the Uri into a file in the cache dir, which the
// TextRecognizer stand-in hands to Debian's tesseract.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputImage {
    private final File file;

    private InputImage(File file) {
        this.file = file;
    }

    /** Throws IOException when the Uri can't be read. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("input-image-", ".img", context.getCacheDir());
        file.deleteOnExit();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Can't open " + uri);
            in.transferTo(out);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return new InputImage(file);
    }

    /** The image file as written by fromFilePath. */
    public File getFile() {
        return file;
    }
}
