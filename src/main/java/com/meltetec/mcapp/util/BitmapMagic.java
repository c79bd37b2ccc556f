package com.meltetec.mcapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * BitmapMagic class helps loading image from file or url, resizing it, and binding it to any adapter-like
 * structure with views using the BitmapAdapter interface, etc.
 */
public class BitmapMagic {

    /**
     * One cache for the whole process, created on the first load call. Keys are the file path,
     * asset path or URL passed in as the tag.
     */
    private static LruCache<String, Bitmap> mMemoryCache; // Bitmap cache

    public static Bitmap decodeFile(String fileName, int height) throws IOException {
        return decodeFile(new File(fileName), height);
    }

    /**
     * The file is opened twice: first to read only the bounds, then to decode with the computed
     * sample size.
     */
    public static Bitmap decodeFile(File file, int height) throws IOException {
        // Load just the image bounds
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream bounds = new FileInputStream(file)) {
            BitmapFactory.decodeStream(bounds, null, options);
        }

        // Calculate inSampleSize
        int inSampleSize = calculateInSampleSize(height, options);

        // Decode bitmap with inSampleSize set
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        try (InputStream image = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(image, null, options);
        }
    }

    public static Bitmap decodeStream(InputStream inputStream, int height) throws IOException {
        BufferedInputStream buf_inputStream = new BufferedInputStream(inputStream);

        // The mark limit is whatever available() reports, so reset only works if the bounds pass
        // reads no further than that.
        buf_inputStream.mark(inputStream.available()); // Mark the stream

        int inSampleSize = getInSampleSize(buf_inputStream, height);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        buf_inputStream.reset();
        return BitmapFactory.decodeStream(buf_inputStream, null, options);
    }

    public static Bitmap decodeStreamWithSampleSize(InputStream inputStream, int scaleFactor) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Reads only the bounds, and consumes the stream while doing so.
     */
    public static int getInSampleSize(InputStream inputStream, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        return calculateInSampleSize(height, options);
    }

    /**
     * The same target is used for both sides, and the smaller rounded ratio wins. For example,
     * 4000x3000 with target 1000 gives ratios 4 and 3, so 3; BitmapFactory rounds that down to the
     * power of two 2. With 400 high, 1100 wide and target 1000 the result is 0, which
     * BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(int height, BitmapFactory.Options options) {
        // Raw height and width of image
        final int inputHeight = options.outHeight;
        final int inputWidth = options.outWidth;
        int inSampleSize = 1;

        if (inputHeight > height || inputWidth > height) {
            int heightRatio = Math.round((float)inputHeight / height);
            int widthRatio = Math.round((float)inputWidth / height);
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public static void loadBitmapFromFile(// Simple managed way of loading an image
                                              Context context, String imgFilePath, ImageView imageView,
                                              Bitmap placeHolder, int height) {
        try {
            // The path doubles as the cache key, so the same path is served from the cache next
            // time.
            BitmapMagic.loadBitmapFromStream(context, new FileInputStream(imgFilePath), imgFilePath,
                        imageView, placeHolder, height);
        } catch (FileNotFoundException e) {
            Logger.e("BitmapMagic", "Unable to load bitmap from file: " + e.toString());
        }
    }

    public static void loadBitmapFromAssets(// Simple managed way of loading an image
                                          Context context, String imgFilePath, ImageView imageView,
                                          Bitmap placeHolder, int height) {
        try {
            BitmapMagic.loadBitmapFromStream(context, context.getAssets().open(imgFilePath), imgFilePath,
                    imageView, placeHolder, height);
        } catch (IOException e) {
            Logger.e("BitmapMagic", "Unable to load bitmap from file: " + e.toString());
        }
    }

    public static void loadBitmapFromStream(// Simple way of loading a bitmap into an ImageView from a stream
                                     Context context, InputStream imageStream, String streamTag,
                                     ImageView imageView, Bitmap placeHolder, int height) {
        // The first call fixes the cache size from this context.
        if (mMemoryCache == null) initializeMemoryCache(context); // Bitmap cache

        // Try to initially load from cache if available
        final Bitmap cachedBitmap = getBitmapFromMemCache(streamTag);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
        } else {
            // Returns false if the view already has a task for this same tag, so no duplicate load
            // starts. A task for a different tag is cancelled.
            if (cancelPotentialWork(streamTag, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(context, imageView, streamTag);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeHolder, task);
                imageView.setImageDrawable(asyncDrawable);
                // doInBackground reads params[0] as the source and params[1] as an Integer height,
                // so this order must be kept. The task closes the stream.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageStream, height);
                return;
            }
        }
        try {
            imageStream.close(); // Served from the cache or by a running task, so not read
        } catch (IOException ignored) {
        }
    }

    public static void loadBitmapFromUrl(// Simple managed way of loading an image from a URL
        Context context, String url, ImageView imageView, Bitmap placeHolder, int height) {
        if (mMemoryCache == null) initializeMemoryCache(context); // Initialize the cache

        final Bitmap cachedBitmap = getBitmapFromMemCache(url);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
        } else {
            if (cancelPotentialWork(url, imageView)) {
                BitmapWorkerTask task = new BitmapWorkerTask(context, imageView, url, true);
                // Without a placeholder the AsyncDrawable shows nothing, but still ties this task
                // to the view, so a later call for the same view finds it.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeHolder, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, height);
            }
        }
    }

    public static void loadBitmapFromUrl(// Simple managed way of loading an image from a URL
        Context context, String url, BitmapAdapter adapter, int position, Bitmap placeHolder, int height) {
        if (mMemoryCache == null) initializeMemoryCache(context); // Initialize the cache

        // Try to initially load from cache if available
        final Bitmap cachedBitmap = getBitmapFromMemCache(url);
        if (cachedBitmap != null) {
            adapter.updateView(cachedBitmap, position);
        } else {
            // The pending task is found through adapter.getDrawable, so the adapter must hand back
            // the drawable it got from setPlaceHolder.
            if (cancelPotentialWork(url, adapter)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(context, adapter, position, url, true);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeHolder, task);
                adapter.setPlaceHolder(asyncDrawable);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, height);
            }
        }
    }

    /**
     * Returns true when the caller should start a new task.
     */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        // Cancels a possibly in-progress asynchronous bitmap loading thread

        boolean result = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (!bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true); // Cancel previous task;
            } else {
                result = false; // Work already in progress
            }
        }
        return result;
    }

    private static boolean cancelPotentialWork(Object data, BitmapAdapter adapter) {
        // Cancels a possibly in-progress asynchronous bitmap loading thread

        boolean result = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(adapter);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (!bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true); // Cancel previous task;
            } else {
                result = false; // Work already in progress
            }
        }
        return result;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Get the task associated with a given imageView

        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(BitmapAdapter adapter) {
        // Get the task associated with a given adapter

        if (adapter != null) {
            final Drawable drawable = adapter.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Example: a memory class of 64 MB gives 64 * 1024 * 1024 / 8 = 8,388,608 bytes.
     */
    private static void initializeMemoryCache(Context context) {
        // Memory class of the device in megabytes
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use an eighth of the memory class as the cache size
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in bytes, so that it matches the byte budget set above.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * The first bitmap stored for a key is kept, and later ones for the same key are not stored.
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Add bitmap to cache

        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * The downloaded file is kept on disk under a name FileCache derives from src. An existing
     * file is reused without being fetched again.
     */
    public static Bitmap downloadBitmap(Context context, String src, int height)
            throws IOException {

        // Initialize file cache for URL download
        FileCache fileCache = new FileCache(context, ".MailChimp");
        File f = fileCache.getFile(src); // Retrieve file location and name

        if (!f.exists()) {
            // If the file does not already exist on the local system, download
            // Get the image with an open connection
            URL url = new URL(src);
            try (InputStream stream = new BufferedInputStream(url.openConnection().getInputStream())) {
                // Write the file byte by byte to the appropriate file
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                // The whole body is read byte by byte into memory, starting from a 50-byte buffer,
                // before anything is written to the file.
                int current = 0;
                while ((current = stream.read()) != -1) {
                    baf.append((byte) current);
                }

                // Written under another name and renamed into place, so that a load of the same URL
                // on another thread never decodes a partly written file.
                File part = File.createTempFile("image", null, f.getParentFile());
                try (FileOutputStream fos = new FileOutputStream(part)) {
                    fos.write(baf.toByteArray());
                }
                part.renameTo(f);
            }
        }

        // Now, decode the bitmap and resize it
        return decodeFile(f, height);
    }

    /**
     * A zero height scales by width and a zero width scales by height, both keeping the aspect
     * ratio. For example, 200x100 with width 100 and height 0 gives 100x50. If both are zero the
     * result is 0x0, which createScaledBitmap rejects.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
    // Scale the bitmap according to the given dimension(s)

        int w, h;
        if (height == 0) {                              // If height is not defined
            float percentage = ((float)width / bitmap.getWidth());
            w = (int) (bitmap.getWidth() * percentage);
            h = (int) (bitmap.getHeight() * percentage);
        } else {
            if (width == 0) {                           // If width is not defined
                float percentage = ((float)height / bitmap.getHeight());
                w = (int) (bitmap.getWidth() * percentage);
                h = (int) (bitmap.getHeight() * percentage);
            } else {                                    // If both are defined
                w = width;
                h = height;
            }
        }

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Lets a list-like structure receive loaded bitmaps by position. getDrawable must return the
     * drawable last passed to setPlaceHolder.
     */
    public interface BitmapAdapter {
        void updateView(Bitmap bm, int position);
        void setPlaceHolder(BitmapDrawable placeHolder);
        Drawable getDrawable();
    }

    /**
     * A placeholder that ties a view to its loading task. The task is held weakly, so the drawable
     * does not keep it alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Exactly one of imageViewReference and adapterReference is set, depending on which
     * constructor was used.
     */
    private static class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> { // Asynchronous helper class for loading an image

        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<BitmapAdapter> adapterReference;
        private int index;
        private String data;
        private FileCache fileCache;
        private boolean isUrl;

        public BitmapWorkerTask(Context context, ImageView imageView, String data) {
            this(context, imageView, data, false);
        }

        public BitmapWorkerTask(Context context, ImageView imageView, String data, boolean isUrl) {
            imageViewReference = new WeakReference<>(imageView);
            adapterReference = null;
            this.isUrl = isUrl;
            this.data = data;
            fileCache = new FileCache(context, ".MailChimp");
        }

        public BitmapWorkerTask(Context context, BitmapAdapter adapter, int index, String data, boolean isUrl) {
            adapterReference = new WeakReference<>(adapter);
            imageViewReference = null;
            this.isUrl = isUrl;
            this.index = index;
            this.data = data;
            fileCache = new FileCache(context, ".MailChimp");
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Decode image in background.

            Bitmap bitmap = null;
            // params[0] is a String URL when isUrl is set, and an InputStream otherwise.
            int height = (Integer) params[1];

            try {
                // Handle differently based on source (String URL vs InputStream source)
                if (isUrl) {
                    String src = (String) params[0];

                    // Initialize file cache for URL download
                    File f = fileCache.getFile(src); // Retrieve file location and name

                    if (!f.exists()) {
                        // If the file does not already exist on the local system, download
                        // Get the image with an open connection
                        URL url = new URL(src);
                        try (InputStream stream = new BufferedInputStream(url.openConnection().getInputStream())) {
                            // Write the file byte by byte to the appropriate file
                            ByteArrayBuffer baf = new ByteArrayBuffer(50);
                            int current = 0;
                            while ((current = stream.read()) != -1) {
                                baf.append((byte) current);
                            }

                            // Written under another name and renamed into place, so that a load of the
                            // same URL on another thread never decodes a partly written file.
                            File part = File.createTempFile("image", null, f.getParentFile());
                            try (FileOutputStream fos = new FileOutputStream(part)) {
                                fos.write(baf.toByteArray());
                            }
                            part.renameTo(f);
                        }
                    }

                    // Now, decode the bitmap and resize it
                    bitmap = decodeFile(f, height);
                } else {
                    try (InputStream stream = (InputStream) params[0]) {
                        bitmap = decodeStream(stream, height);
                    }
                }
            } catch (IOException e) {
                // A failed URL load is not logged. bitmap stays null, so nothing is cached or
                // shown.
                if (!isUrl)
                    Logger.e("BitmapWorkerTask", "Unable to decode bitmap from stream: " + e.toString());
            }

            if (bitmap != null) {
                // The cache key is data rather than params[0], so stream loads are cached under
                // their tag.
                addBitmapToMemoryCache(this.data, bitmap);
            }

            return bitmap;
        }

        /**
         * AsyncTask calls this only for tasks that were not cancelled. A null bitmap leaves the
         * placeholder in place, and a view since given another image or task keeps that.
         */
        @Override // onPostExecute pass the bitmap to the ImageView else adapter, making sure work hasn't been cancelled
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null && this == getBitmapWorkerTask(imageView)) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                if (adapterReference != null && bitmap != null) {
                    final BitmapAdapter adapter = adapterReference.get();
                    if (adapter != null) {
                        adapter.updateView(bitmap, index);
                    }
                }
            }
        }
    }
}
