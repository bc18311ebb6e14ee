// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop, served by no registry), with no crop
// frame to drag: on create it crops the picture at once, as uCrop's crop button would with the
// frame where it starts. It decodes the input Uri (turned upright by its EXIF orientation), cuts
// the largest centered rect of the asked aspect ratio (the whole picture when none is asked),
// writes it to the output Uri in the asked format and quality (JPEG 90 unless set), and finishes
// with RESULT_OK and the output Uri, or with UCrop.RESULT_ERROR and the throwable.
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR);
        if (title != null) setTitle(title);
        if (intent.hasExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, 0));
        }
        cropAndSaveImage();
    }

    @SuppressWarnings("deprecation")
    protected void cropAndSaveImage() {
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            if (input == null || output == null) throw new IllegalArgumentException("Both input and output Uri must be specified");
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) throw new IOException("Can't decode " + input);
            int orientation;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            int width = picture.getWidth();
            int height = picture.getHeight();
            float x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
            float y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
            // The ratio applies to the upright picture, so a quarter turn swaps it.
            if (degrees % 180 != 0) {
                float swap = x;
                x = y;
                y = swap;
            }
            int cropWidth = width;
            int cropHeight = height;
            if (x > 0 && y > 0) {
                if (width * y > height * x) cropWidth = Math.max(1, Math.round(height * x / y));
                else cropHeight = Math.max(1, Math.round(width * y / x));
            }
            Matrix upright = new Matrix();
            upright.postRotate(degrees);
            Bitmap cropped = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2,
                    cropWidth, cropHeight, upright, true);
            String format = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                if (out == null) throw new IOException("Can't write " + output);
                cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                        intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
