package com.meltetec.snap;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media store: a scanned file gets a content URI that reads and writes the file (a
 * missing one gets null), and MediaScannerConnection calls its listener back later, as the
 * platform does.
 */
public final class MediaScannerHost {

    private static int lastId;

    private MediaScannerHost() {
    }

    static Uri scan(ContentResolver resolver, File file) {
        if (!file.exists()) {
            return null;
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + ++lastId);
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(resolver).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    @Implements(MediaScannerConnection.class)
    public static class Connection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = scan(context.getContentResolver(), new File(path));
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
                }
            }
        }
    }

    /** The scan the platform runs for a file:// camera output of an app targeting API < 30. */
    @Implements(MediaStore.class)
    public static class Store {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return scan(resolver, file);
        }
    }
}
