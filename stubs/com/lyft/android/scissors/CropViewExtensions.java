// Stand-in for the crop view library (com.lyft.android.scissors, not served here), written from this app's callers.
package com.lyft.android.scissors;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Loading into and cropping out of a {@link CropView}. Both run on the calling thread.
 */
public class CropViewExtensions {

    private static final String TAG = "CropView";
    /** Longer side limit for a loaded image; larger ones are subsampled by powers of two. */
    private static final int MAX_SIDE = 2048;

    private final CropView cropView;

    CropViewExtensions(CropView cropView) {
        this.cropView = cropView;
    }

    /**
     * Decodes the image at {@code uri} and sets it on the view. A failure is logged and leaves the
     * view as it was.
     */
    public void load(Uri uri) {
        ContentResolver resolver = cropView.getContext().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                Log.w(TAG, "Could not decode " + uri);
                return;
            }
            cropView.setImageBitmap(bitmap);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Could not load " + uri, e);
        }
    }

    public CropRequest crop() {
        return new CropRequest(cropView);
    }

    public static class CropRequest {

        private final CropView cropView;

        CropRequest(CropView cropView) {
            this.cropView = cropView;
        }

        /**
         * Writes the viewport's part of the current bitmap to {@code file} as PNG. The work is done
         * before this returns; a failure surfaces from {@code get()} as an ExecutionException.
         */
        public Future<Void> into(final File file) {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Bitmap source = cropView.bitmap;
                    if (source == null) {
                        throw new IllegalStateException("No image to crop");
                    }
                    Rect rect = cropView.touchManager.getCropRect();
                    Bitmap cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                    try (OutputStream out = new FileOutputStream(file)) {
                        if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException("Could not write " + file);
                        }
                    }
                    return null;
                }
            });
            task.run();
            return task;
        }
    }
}
