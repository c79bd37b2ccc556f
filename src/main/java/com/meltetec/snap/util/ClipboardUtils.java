/*
 * Puts a plain-text clip on the system clipboard, replacing the current primary clip; the first
 * string becomes the clip's label and the second its text.
 */
package com.meltetec.snap.util;

import android.content.Context;

public class ClipboardUtils {
  public static void copyToClipboard(Context context, String idOfWhatsBeingCopiedRightNow, String whatsBeingCopiedRightNow) {
    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    android.content.ClipData clip = android.content.ClipData.newPlainText(idOfWhatsBeingCopiedRightNow, whatsBeingCopiedRightNow);
    clipboard.setPrimaryClip(clip);
  }
}
