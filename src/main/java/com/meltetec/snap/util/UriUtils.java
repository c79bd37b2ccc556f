package com.meltetec.snap.util;

import android.net.Uri;
import android.os.Build;

public class UriUtils {
  /**
   * Null in, null out. On API 19 and up, matching content URIs are rewritten by
   * fixStupidKitKatBug.
   */
  public static String toString(Uri pictureUri) {
    if (null == pictureUri) {
      return null;
    }
    String uri = String.valueOf(pictureUri);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      uri = fixStupidKitKatBug(uri);
    }
    return uri;
  }

  private static String fixStupidKitKatBug(String originalUri) {
    if (originalUri.startsWith("content://com.android.providers.media.documents/document/image%3A") && originalUri.contains("%3A")) {
      String[] split = originalUri.split("%3A");
      // Keeps the text between the first %3A, an encoded ':', and any later one as the id under
      // the media path.
      return "content://media/external/images/media" + "/" + split[1];
    }
    return originalUri;
  }
}
