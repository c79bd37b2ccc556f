package com.meltetec.mcapp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A folder of downloaded files, one per URL. The folder is on external storage when it is
 * mounted, otherwise in the app's cache directory.
 */
public class FileCache {

    private static final String DEFAULT_DIR = ".MailChimpCache";

    private File cacheDir;

    public FileCache(Context context) {
        this(context, DEFAULT_DIR);
    }

    public FileCache(Context context, String dir) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        cacheDir = new File(base, dir);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.w("Couldn't create cache directory " + cacheDir);
        }
    }

    /**
     * The file for url, named by the MD5 of the url. It is not created here, so callers check
     * exists() before using it.
     */
    public File getFile(String url) {
        return new File(cacheDir, md5(url));
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return String.valueOf(s.hashCode());
        }
    }
}
