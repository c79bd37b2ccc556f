/*
 * Lets the user pick one of their recent Instagram photos and hands its downloaded local file and
 * caption back to the caller. With no stored token, authenticate shows the OAuth page in the
 * WebView and takes the access token from the redirect URL. downloadPhotos then stores the recent
 * media JSON in the database for the current account. showPhotos restarts the loader so the grid
 * fills from the content provider. Tapping a cell downloads the full image into a file cache and
 * finishes with RESULT_OK, or shows an error dialog.
 */
package com.meltetec.snap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meltetec.api.Constants;
import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.mcapp.util.FileCache;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.Database;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramActivity extends SnapActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "Snap_Instagram";

    /**
     * Intent extra keys of the result: a file Uri of the chosen, downloaded photo and its caption.
     */
    public static final String INSTAGRAM_URI = "instagram_url";
    public static final String INSTAGRAM_CAPTION = "instagram_caption";

    private static final String INSTAGRAM_AUTHORIZE_URL =
            "https://api.instagram.com/oauth/authorize";
    /**
     * Redirect target of the OAuth flow; shouldOverrideUrlLoading watches for URLs that start with
     * it to pick up the token.
     */
    private static final String DEFAULT_REDIRECT_URL = "https://oauth-redirect.example/wait.html";
    /**
     * Recent-media endpoint: %s takes the stored access token, and count=30 caps the grid at
     * thirty photos.
     */
    private static final String INSTAGRAM_DOWNLOAD_URL =
            "https://api.instagram.com/v1/users/self/media/recent?access_token=%s&count=30";

    private WebView webView;
    private GridView photosList;
    private SimpleCursorAdapter adapter;
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        webView = (WebView)findViewById(R.id.webview);
        photosList = (GridView)findViewById(R.id.gridview);
        loading = findViewById(R.id.loading);

        // Bound by position: the thumb column fills the photo ImageView and the likes column fills
        // the likes TextView of each list_item_instagram cell.
        String[] columns = {"thumb", "likes"};
        int[] views = {R.id.photo, R.id.likes};

        adapter = new SimpleCursorAdapter(this, R.layout.list_item_instagram, null, columns, views,
                0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean bound = true;
                Bitmap placeholder = BitmapFactory.decodeResource(getResources(),
                        R.drawable.instagram_placeholder);

                // columnIndex is the cursor index of the mapped column, and it matches the
                // InstagramQuery constants because the loader uses InstagramQuery.PROJECTION; for
                // example, thumb sits at index 2, which is THUMB.
                if (columnIndex == InstagramQuery.THUMB) {
                    String url = cursor.getString(columnIndex);
                    BitmapMagic.loadBitmapFromUrl(InstagramActivity.this, url, (ImageView) view,
                            placeholder, 300);
                } else if (columnIndex == InstagramQuery.LIKES) {
                    String likes = cursor.getString(columnIndex);
                    ((TextView)view).setText(getString(R.string.likes, likes));
                } else {
                    // Returning false leaves any other column to the adapter's default binding.
                    bound = false;
                }
                return bound;
            }
        });

        photosList.setAdapter(adapter);

        photosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Grid positions match cursor rows, so the tapped row's full-size url and caption
                // come from the adapter's current cursor.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                final String url = cursor.getString(InstagramQuery.URL);
                final String caption = cursor.getString(InstagramQuery.CAPTION);

                // This is the spinner inside the tapped cell, not the activity's field of the same
                // name.
                final View loading = view.findViewById(R.id.loading);

                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected void onPreExecute() {
                        loading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected File doInBackground(Void... params) {
                        File file = null;

                        try {
                            FileCache cache = new FileCache(InstagramActivity.this, ".MailChimpSnap");
                            // Cache files are keyed by url, so a photo that was already downloaded
                            // is returned without a network request.
                            file = cache.getFile(url);
                            if (!file.exists()) {
                                InputStream in = new BufferedInputStream(new URL(url).openConnection().getInputStream());
                                final int size = 50;
                                ByteArrayBuffer buffer = new ByteArrayBuffer(size);
                                int current;
                                // The image is read one byte at a time into a buffer that starts
                                // at 50 bytes and grows, so the whole image sits in memory before
                                // it is written.
                                while ((current = in.read()) != -1) {
                                    buffer.append((byte) current);
                                }

                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(buffer.toByteArray());
                                fos.close();
                                in.close();
                            }
                        } catch (IOException e) {
                            Logger.e(TAG, "Failed to download photo: ", e);
                            // Null tells onPostExecute to show the error dialog instead of
                            // returning a result.
                            file = null;
                        }
                        return file;
                    }

                    @Override
                    protected void onPostExecute(File result) {
                        loading.setVisibility(View.GONE);
                        if (result != null) {
                            Intent intent = new Intent();
                            // The caller gets a file Uri pointing at the cached copy, and finish
                            // hands the result back.
                            intent.putExtra(INSTAGRAM_URI, Uri.fromFile(result));
                            intent.putExtra(INSTAGRAM_CAPTION, caption);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            new AlertDialog.Builder(InstagramActivity.this)
                                    .setTitle(R.string.dialog_title_instagram_error)
                                    .setMessage(R.string.dialog_message_instagram_error)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }.execute();
            }
        });

        // Without a token the login page comes first; otherwise the stored list is refreshed in
        // the background and the loader starts at once.
        if (SnapApp.getInstagramToken() == null) {
            authenticate();
        } else {
            downloadPhotos();
            showPhotos();
        }

        setTitle(R.string.instagram_lower);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void authenticate() {
        // response_type=token asks the authorize page to redirect with the access token carried in
        // the URL itself.
        String url =
                Constants.serverUrl(INSTAGRAM_AUTHORIZE_URL)
                        + "?client_id="
                        + "YOUR_INSTAGRAM_CLIENT_ID"
                        + "&redirect_uri="
                        + DEFAULT_REDIRECT_URL
                        + "&response_type=token";

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the script that onPageFinished injects to hide the page header.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Removing all cookies keeps an earlier login session from being reused, so the login form
        // is shown.
        cookieManager.removeAllCookie();

        webView.setWebViewClient(new WebViewClient() {

            // Once set, onPageFinished stops hiding the grid and revealing the WebView.
            boolean loggedIn = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(DEFAULT_REDIRECT_URL)) {
                    // The token arrives in the redirect URL after "access_token="
                    String[] urlSplit = url.split("access_token=");

                    // For a redirect ending in access_token=abc123, the split yields two parts and
                    // abc123 is stored; without that marker there is one part, no token is stored,
                    // and the redirect is still swallowed.
                    if (urlSplit.length > 1) {
                        String authToken = urlSplit[1];
                        SnapApp.setInstagramToken(authToken);
                        downloadPhotos();
                        // Re-runs onPrepareOptionsMenu so the logout item appears now that a token
                        // exists.
                        invalidateOptionsMenu();
                        loggedIn = true;
                        // Posted so showPhotos runs after this callback returns.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                showPhotos();
                            }
                        });
                    }
                    // True stops the WebView from loading the redirect page; any other URL returns
                    // false and loads normally.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loggedIn) {
                    // Hide the page header of the login form
                    view.loadUrl("javascript:(function() {document.querySelector('header').style.display = 'none'; })()");
                    // The grid is hidden and the WebView shown 500 ms after each page that
                    // finishes before login.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photosList.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            }
        });

        webView.loadUrl(url);
    }

    void downloadPhotos() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                try {
                    // The stored token is formatted into the endpoint, which then goes through
                    // Constants.serverUrl.
                    String urlStr = Constants.serverUrl(String.format(INSTAGRAM_DOWNLOAD_URL,
                            SnapApp.getInstagramToken()));

                    URL url = new URL(urlStr);
                    urlConnection = (HttpURLConnection)url.openConnection();

                    InputStream is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String input;
                    StringBuilder jsonString = new StringBuilder();
                    // readLine drops line breaks, which JSON parsing ignores.
                    while ((input = br.readLine()) != null){
                        jsonString.append(input);
                    }
                    JSONObject json = new JSONObject(jsonString.toString());
                    Database db = new Database(InstagramActivity.this);
                    // Photos are replaced per account: the old rows are deleted just before the
                    // new JSON is inserted, and nothing is stored when there is no account.
                    if (getAccount() != null) {
                        db.deleteInstagramPhotos(getAccount());
                        db.insertInstagramPhotos(getAccount(), json);
                    }

                    br.close(); is.close();

                } catch (IOException | JSONException e) {
                    Logger.e(TAG, "Failed to download photos: " + e);
                } finally {
                    // Runs on success and on failure, releasing the connection either way.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return null;
            }
        }.execute();
    }

    void showPhotos() {
        webView.setVisibility(View.GONE);
        // Loader id 0 is restarted, dropping any earlier query so the grid requeries the provider
        // on every call.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The PROJECTION order defines the cursor indices, so the int constants must follow it.
     */
    private interface InstagramQuery {
        String[] PROJECTION = {
                "_id",
                "url",
                "thumb",
                "caption",
                "likes"
        };

        int URL = 1;
        int THUMB = 2;
        int CAPTION = 3;
        int LIKES = 4;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Rows are scoped to the current account through createAccountUri.
        Uri uri = createAccountUri(ContentDescriptor.Instagram.CONTENT_URI);
        return new CursorLoader(this, uri, InstagramQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(android.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes it.
        adapter.swapCursor(cursor);
        loading.setVisibility(View.GONE);
        photosList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(android.content.Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.instagram, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem logout = menu.findItem(R.id.logout);
        // Logout is offered only while a token is stored.
        logout.setVisible(SnapApp.getInstagramToken() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.logout:
                // Clears the token and closes without setResult, so the caller gets
                // RESULT_CANCELED.
                SnapApp.invalidateInstagramToken();
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
