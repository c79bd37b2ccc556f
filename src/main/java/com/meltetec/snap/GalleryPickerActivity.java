/*
 * Shows the account's gallery rows from the local Gallery table in a grid and returns one chosen
 * image as a local file. A CursorLoader queries the account-scoped gallery Uri, newest first, and
 * the adapter loads each thumbnail through Picasso. A tap takes the full URL out of the row's
 * document id, and download fetches it into FileCache on a background thread, reusing a file
 * already there. On success the file Uri becomes the result and the screen finishes. On failure a
 * toast is shown and the grid is enabled again.
 */
package com.meltetec.snap;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.meltetec.mcapp.util.FileCache;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.data.ContentDescriptor;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The account's MailChimp gallery as a grid, for versions without the document picker. The
 * chosen image is downloaded into the same FileCache GalleryProvider uses, and its file Uri is
 * returned as the result's data.
 */
public class GalleryPickerActivity extends SnapActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * SimpleCursorAdapter requires _id. DOCUMENT_ID holds the account and full URL, and THUMB
     * holds the string Picasso loads for the grid cell.
     */
    private static final String[] PROJECTION = {
            "_id",
            ContentDescriptor.Gallery.Cols.DOCUMENT_ID,
            ContentDescriptor.Gallery.Cols.THUMB
    };

    private SimpleCursorAdapter adapter;
    private GridView grid;
    private View loading;

    public static Intent newIntent(Context context) {
        return new Intent(context, GalleryPickerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker is never reopened as the draft.
        setShouldSaveState(false);
        setContentView(R.layout.activity_gallery_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.gallery_picker_title));

        grid = (GridView) findViewById(R.id.gallery_grid);
        loading = findViewById(R.id.gallery_loading);
        // The empty view is hidden and not yet attached, so no empty text shows while the first
        // load is still running.
        findViewById(R.id.gallery_empty).setVisibility(View.GONE);

        // The adapter starts with no cursor, and onLoadFinished swaps one in.
        adapter = new SimpleCursorAdapter(this, R.layout.list_item_gallery, null,
                new String[]{ContentDescriptor.Gallery.Cols.THUMB}, new int[]{R.id.gallery_image}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder handles the one bound column itself, loading the THUMB value into the
                // ImageView. Returning true skips the default text binding.
                Picasso.with(GalleryPickerActivity.this)
                        .load(cursor.getString(columnIndex))
                        .into((ImageView) view);
                return true;
            }
        });
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // The clicked position indexes the adapter's current cursor, which is the one the
                // grid is showing.
                cursor.moveToPosition(position);
                // The document id is "account:fullUrl".
                String documentId = cursor.getString(
                        cursor.getColumnIndex(ContentDescriptor.Gallery.Cols.DOCUMENT_ID));
                download(documentId.split(":", 2)[1]);
            }
        });

        // initLoader reuses loader 0 if it already exists, for example after a rotation, so the
        // gallery query does not start again.
        getLoaderManager().initLoader(0, null, this);
    }

    private void download(final String url) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                loading.setVisibility(View.VISIBLE);
                // The grid is disabled while the download runs, so another item cannot be picked
                // in the meantime.
                grid.setEnabled(false);
            }

            @Override
            protected File doInBackground(Void... nothing) {
                // The file name comes from the URL, so the same URL always maps to the same file,
                // and a copy already there is returned with no network call.
                File file = new FileCache(GalleryPickerActivity.this).getFile(url);
                if (!file.exists()) {
                    try {
                        InputStream in = new URL(url).openConnection().getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        // Copies the stream in 8 KB chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.close();
                        in.close();
                    } catch (IOException e) {
                        Logger.e("GalleryPicker", "Unable to download " + url + ": ", e);
                        // The partial file is deleted so that a later exists() check does not
                        // treat it as a complete download.
                        file.delete();
                        return null;
                    }
                }
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                loading.setVisibility(View.GONE);
                grid.setEnabled(true);
                if (file != null) {
                    // The result's data is a file Uri pointing into the cache directory. RESULT_OK
                    // is set only on this path.
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                } else {
                    Toast.makeText(GalleryPickerActivity.this, R.string.gallery_picker_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // createAccountUri limits the query to this activity's account. LAST_MODIFIED DESC puts
        // the newest images first.
        return new CursorLoader(this, createAccountUri(ContentDescriptor.Gallery.CONTENT_URI),
                PROJECTION, null, null, ContentDescriptor.Gallery.Cols.LAST_MODIFIED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The empty view is attached only now, so "empty" appears only after a load has returned
        // no rows.
        grid.setEmptyView(findViewById(R.id.gallery_empty));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped before the loader closes it, so the grid stops reading from it.
        adapter.swapCursor(null);
    }
}
