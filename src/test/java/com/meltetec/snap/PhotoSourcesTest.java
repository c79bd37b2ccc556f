/*
 * Checks that each photo source on the launcher leads to the crop screen with the right extras.
 * The camera writes through its output URI, the photo picker returns a document URI, and the
 * Instagram screen logs in through a redirect and downloads a chosen image. Each crop intent
 * carries the image URI, a source code (0 camera, 1 photos, 3 Instagram), a theme, a color, the
 * account and an optional caption. The MediaScannerHost shadows make files that the camera writes
 * get content URIs the resolver can read and write.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Without these shadows a scanned camera file would get no content URI to write through.
 */
@Config(shadows = {MediaScannerHost.Connection.class, MediaScannerHost.Store.class})
public class PhotoSourcesTest extends SnapTestBase {

    private String account;
    private MainActivity main;

    @Before
    public void openLauncher() throws Exception {
        // signIn returns the account name that every crop intent must carry.
        account = signIn();
        main = SnapFlow.main();
    }

    @Test
    public void cameraPhotoReachesCrop() throws Exception {
        main.findViewById(R.id.main_camera).performClick();
        // The camera is started for a result, so the launcher handles its reply.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = SnapFlow.png();
        // Writes the photo through the output URI the launcher passed, as a camera app would.
        try (OutputStream out = main.getContentResolver().openOutputStream(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The data is null, as from a camera, so the launcher must rely on its own output URI.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivity();
        Uri image = crop.getParcelableExtra("image");
        // The crop gets a file path whose bytes equal the photo that was written.
        assertArrayEquals(photo, Files.readAllBytes(new File(image.getPath()).toPath()));
        assertCrop(crop, image, 0, R.style.SnapTheme, R.color.snap_blue, null);
    }

    @Test
    public void cancelledCameraStartsNothing() {
        main.findViewById(R.id.main_camera).performClick();
        // Reading the next started activity here consumes the camera intent, so the null check
        // below sees only what starts after the result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void documentReachesCrop() throws Exception {
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // A picked document URI goes to crop unchanged, with source code 1.
        Intent crop = SnapFlow.pick(main, R.id.main_photos, new Intent().setData(picked));

        assertCrop(crop, picked, 1, R.style.SnapTheme_Yellow, R.color.snap_yellow, null);
    }

    @Test
    public void instagramPhotoReachesCropWithCaption() throws Exception {
        main.findViewById(R.id.main_instagram).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        InstagramActivity instagram = Robolectric.buildActivity(InstagramActivity.class, request).setup().get();

        // The login page redirects with the token in the fragment; the web view hands that URL over.
        WebView webView = instagram.findViewById(R.id.webview);
        HttpURLConnection login = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // The token comes back in the redirect's fragment, so the redirect is read rather than
        // followed.
        login.setInstanceFollowRedirects(false);
        String redirect = login.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        GridView grid = instagram.findViewById(R.id.gridview);
        // The feed fills in the background; the test server's account has 3 images.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        waitFor(instagram::isFinishing);
        Intent photo = shadowOf(instagram).getResultIntent();
        Uri file = photo.getParcelableExtra(InstagramActivity.INSTAGRAM_URI);
        // The downloaded file must match the first image the server serves.
        assertArrayEquals(new URL(server.url() + "/img/ig61.png").openStream().readAllBytes(),
                Files.readAllBytes(new File(file.getPath()).toPath()));
        // The Instagram result is delivered to the launcher by hand against the original request.
        shadowOf(main).receiveResult(request, shadowOf(instagram).getResultCode(), photo);

        assertCrop(shadowOf(main).getNextStartedActivity(), file, 3, R.style.SnapTheme_Red, R.color.snap_red,
                "Fresh bread this morning");
    }

    // The defaults -1 and 0 make a missing extra fail the check; a null caption expects no message
    // extra at all.
    private void assertCrop(Intent crop, Uri image, int from, int theme, int colorRes, String caption) {
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image, crop.getParcelableExtra("image"));
        assertEquals(from, crop.getIntExtra("image_from", -1));
        assertEquals(theme, crop.getIntExtra("theme", 0));
        assertEquals(ContextCompat.getColor(main, colorRes), crop.getIntExtra("color", 0));
        assertEquals(account, crop.getStringExtra("account"));
        assertEquals(caption, crop.getStringExtra("message"));
    }
}
