// Stand-in for Android Image Cropper (not served here): the crop screen, plain. It reads the source image,
// cuts the largest centred area of the asked aspect ratio (the whole image if the ratio is not fixed), writes
// it as JPEG to the cache and returns its Uri; on failure it returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
// with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent result = new Intent();
        try {
            Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bitmap image;
            try (InputStream is = getContentResolver().openInputStream(source)) {
                image = is == null ? null : BitmapFactory.decodeStream(is);
            }
            if (image == null) throw new IOException("Cannot read image " + source);
            Bitmap cropped = in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)
                    ? centreCrop(image, in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1))
                    : image;
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    /** The largest centred part of the image with width:height = x:y. */
    static Bitmap centreCrop(Bitmap image, int x, int y) {
        int w = image.getWidth(), h = image.getHeight();
        int cw = w, ch = (int) ((long) w * y / x);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * x / y);
        }
        return Bitmap.createBitmap(image, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
    }
}
