/*
 * Exposes the cached gallery images to the system document picker. Each logged-in account gets one
 * root and folder, and each gallery row becomes one image document. Root and folder ids are the
 * URL-encoded account name. Image ids are the raw account, a colon and the full-size image URL, as
 * written by Database.newInsertGalleryImages. Queries read the gallery table through the
 * ContentResolver. Opening an image or thumbnail downloads its URL into a FileCache file on first
 * use and hands out a descriptor for that file.
 */
package com.meltetec.snap.data;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.meltetec.mcapp.accounts.AccountActivity;
import com.meltetec.mcapp.util.FileCache;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.R;
import com.meltetec.snap.SnapApp;
import com.meltetec.snap.UrlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class GalleryProvider extends DocumentsProvider {

  public static final String AUTHORITY = "com.meltetec.snap.documents";

  /**
   * Used when the caller passes a null projection; DEFAULT_DOCUMENT_PROJECTION plays the same part
   * for document queries.
   */
  private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
          Root.COLUMN_ROOT_ID,
          Root.COLUMN_MIME_TYPES,
          Root.COLUMN_FLAGS,
          Root.COLUMN_ICON,
          Root.COLUMN_TITLE,
          Root.COLUMN_SUMMARY,
          Root.COLUMN_DOCUMENT_ID,
          Root.COLUMN_AVAILABLE_BYTES
  };

  private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
          Document.COLUMN_DOCUMENT_ID,
          Document.COLUMN_MIME_TYPE,
          Document.COLUMN_DISPLAY_NAME,
          Document.COLUMN_LAST_MODIFIED,
          Document.COLUMN_FLAGS,
          Document.COLUMN_SIZE
  };

  /**
   * Created in onCreate and used by both open methods as the on-disk store for downloaded images.
   */
  private FileCache fileCache;

  @Override
  public boolean onCreate() {
    fileCache = new FileCache(getContext());
    return true;
  }

  private String[] resolveRootProjection(String[] projection) {
    return projection == null ? DEFAULT_ROOT_PROJECTION : projection;
  }

  private static String[] resolveDocumentProjection(String[] projection) {
    return projection == null ? DEFAULT_DOCUMENT_PROJECTION : projection;
  }

  @Override
  public Cursor queryRoots(String[] projection) throws FileNotFoundException {
    // Returns an empty cursor when SnapApp.isLoggedIn is false, so the picker lists no roots.
    final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
    if (SnapApp.isLoggedIn()) {
      for(String account : SnapApp.getAccounts()) {
        // document root = encoded account name
        String id = UrlUtils.urlEncode(account);
        // The root id and document id are the same encoded name, so the picker passes it to
        // queryChildDocuments as the parent id.
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, id);
        // Every root has the same title; the account in the summary tells the roots apart.
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.file_manager));
        row.add(Root.COLUMN_SUMMARY, account);
        row.add(Root.COLUMN_DOCUMENT_ID, id);
        row.add(Root.COLUMN_MIME_TYPES, "image/*");
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
      }
    }
    return result;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    // format of doc id: account:imageUrl for files, account for folders
    final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
    // One row is always returned. Size and last-modified are left null for both files and folders.
    final MatrixCursor.RowBuilder row = result.newRow();
    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    row.add(Document.COLUMN_SIZE, null);
    row.add(Document.COLUMN_LAST_MODIFIED, null);

    // Ids containing "http:" or "https:" are treated as image files. Any other id is treated as an
    // account folder.
    if (documentId.contains("http:") || documentId.contains("https:")) {
      // file (image URL)
      Cursor c = null;
      try {
        // A limit of 2 splits only at the first colon, so an id such as "acct:https:..." keeps the
        // URL whole as its second piece.
        String[] pieces = documentId.split(":", 2);
        // The account piece is stored raw, as openDocument uses it.
        String account = pieces[0];
        Uri uri = AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account);
        // The row is matched on the full document id. Its stored display name is used when found,
        // and otherwise the id itself.
        c = getContext().getContentResolver().query(uri, new String[] { ContentDescriptor.Gallery.Cols.DISPLAY_NAME },
                ContentDescriptor.Gallery.Cols.DOCUMENT_ID + "=?", new String[] {
                  documentId
                }, null);
        if (c.moveToFirst()) {
          row.add(Document.COLUMN_DISPLAY_NAME, c.getString(0));
        } else {
          row.add(Document.COLUMN_DISPLAY_NAME, documentId);
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
      row.add(Document.COLUMN_MIME_TYPE, "image/*");
    } else {
      // folder (account)
      row.add(Document.COLUMN_DISPLAY_NAME, documentId);
      // Folders get the directory MIME type, so the picker can open them and list their children.
      row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
    }
    // MatrixCursor rows ignore column names outside the projection, so the icon is stored only
    // when the caller asked for that column.
    row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
    return result;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
    final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
    Cursor c = null;
    try {
      // The parent id is the URL-encoded account. It is decoded for the Uri and the account column.
      String account = UrlUtils.urlDecode(parentDocumentId);
      Uri uri = AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account);
      c = getContext().getContentResolver().query(uri, null, Database.ACCOUNT + "=?", new String[] {
            account
      }, null);
      // Starting at moveToFirst and stopping at isAfterLast also covers an empty cursor, where
      // isAfterLast is already true.
      for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        final MatrixCursor.RowBuilder row = result.newRow();
        // Ids are copied from the document_id column, so they match what queryDocument,
        // openDocument and openDocumentThumbnail look up.
        row.add(Document.COLUMN_DOCUMENT_ID, c.getString(c.getColumnIndex(ContentDescriptor.Gallery.Cols.DOCUMENT_ID)));
        row.add(Document.COLUMN_DISPLAY_NAME, c.getString(c.getColumnIndex(ContentDescriptor.Gallery.Cols.DISPLAY_NAME)));
        row.add(Document.COLUMN_SIZE, c.getLong(c.getColumnIndex(ContentDescriptor.Gallery.Cols.SIZE)));
        row.add(Document.COLUMN_LAST_MODIFIED, c.getLong(c.getColumnIndex(ContentDescriptor.Gallery.Cols.LAST_MODIFIED)));
        row.add(Document.COLUMN_MIME_TYPE, "image/*");
        // This flag makes the picker call openDocumentThumbnail for these rows.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_THUMBNAIL);
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return result;
  }

  @Override
  public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
    Cursor c = null;
    try {
      String[] pieces = documentId.split(":", 2);
      String account = pieces[0];
      Uri uri = AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account);
      c = getContext().getContentResolver().query(uri, new String[] { ContentDescriptor.Gallery.Cols.THUMB },
              ContentDescriptor.Gallery.Cols.DOCUMENT_ID + "=?", new String[] {
                documentId
              }, null);
      if (c.moveToFirst()) {
        File file = downloadImage(c.getString(0));
        ParcelFileDescriptor pfd =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // An offset of 0 with UNKNOWN_LENGTH covers the file from start to end.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return super.openDocumentThumbnail(documentId, sizeHint, signal);
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    Cursor c = null;
    try {
      String[] pieces = documentId.split(":", 2);
      String account = pieces[0];
      Uri uri = AccountActivity.createUri(ContentDescriptor.Gallery.CONTENT_URI, account);
      c = getContext().getContentResolver().query(uri, new String[]{ ContentDescriptor.Gallery.Cols.DOCUMENT_ID },
              ContentDescriptor.Gallery.Cols.DOCUMENT_ID + "=?", new String[]{
                documentId
              }, null);
      if (c.moveToFirst()) {
        pieces = c.getString(0).split(":", 2);
        File file = downloadImage(pieces[1]);
        // parseMode turns a mode string such as "r" or "rw" into ParcelFileDescriptor flags.
        int accessMode = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(file, accessMode);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return null;
  }

  /**
   * A file already in the cache is returned with no network access. On an IOException the error is
   * logged and any part-written file is deleted, so the open that follows throws
   * FileNotFoundException.
   */
  private File downloadImage(String urlString) {
    File file = fileCache.getFile(urlString);
    if (!file.exists()) {
      // The thread policy is widened to permit network access for the download, and the finally
      // block restores it even on failure.
      StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
      try {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old)
                .permitNetwork()
                .build());
        URL url = new URL(urlString);
        URLConnection ucon = url.openConnection();
        InputStream is = ucon.getInputStream();
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
          // The buffer starts at 50 bytes and grows as bytes are appended one at a time, so the
          // whole image is held in memory before anything is written.
          ByteArrayBuffer baf = new ByteArrayBuffer(50);
          int current;
          while ((current = bis.read()) != -1) {
            baf.append((byte) current);
          }
          // The file is created only after the download has finished, so a network failure leaves
          // no file behind.
          try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(baf.toByteArray());
          }
        }
      } catch (IOException e) {
        Logger.e("GalleryProvider", "Unable to fetch thumbnail: " + e.toString());
        e.printStackTrace();
        file.delete();
      } finally {
        StrictMode.setThreadPolicy(old);
      }
    }
    return file;
  }
}
