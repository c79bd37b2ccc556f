/*
 * Tests the crop screen's Next button and its failure paths. The first test signs in, leaves an
 * older snap photo in the photo directory, and checks that going on leaves only one new PNG there,
 * handed to DetailsActivity as a content URI whose bytes match the file and with the source's
 * theme, image source and account. The other two tests cover a crop that cannot be saved, which
 * keeps the screen open with an error toast, and a refused storage permission, which closes it.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.lyft.android.scissors.SnapCropView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {MediaScannerHost.Connection.class, MediaScannerHost.Store.class})
public class CropActivityTest extends SnapTestBase {

    @Test
    public void nextSavesTheCropAloneAndOpensDetails() throws Exception {
        String account = signIn();
        // An earlier photo is present so the test can show it is gone afterwards.
        File old = SnapFlow.png(new File(SnapApp.getSnapPhotoDirectory(), "snap_img_1.png"));

        Intent details = SnapFlow.detailsIntent();

        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        File[] saved = new File(SnapApp.getSnapPhotoDirectory()).listFiles();
        assertEquals(1, saved.length);
        // The only file left is new, a PNG and not empty.
        assertTrue(!saved[0].equals(old) && saved[0].getName().endsWith(".png") && saved[0].length() > 0);
        Uri image = details.getParcelableExtra("image");
        assertEquals("content", image.getScheme());
        // Reading through the content resolver must give exactly the saved file's bytes.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
            assertArrayEquals(Files.readAllBytes(saved[0].toPath()), in.readAllBytes());
        }
        // The source's look and the account ride along to the details screen.
        assertEquals(R.style.SnapTheme_Yellow, details.getIntExtra("theme", 0));
        // The image source arrives as 1; the default of -1 would show it missing.
        assertEquals(1, details.getIntExtra("image_from", -1));
        assertEquals(account, details.getStringExtra("account"));
    }

    @Test
    public void cropThatCannotBeWrittenStaysOnTheScreen() throws Exception {
        signIn();
        // With read permission granted the screen can load its image, which enables Next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, SnapFlow.cropIntent()).setup().get();
        // Next becomes enabled only once the image is loaded, so the test polls for it before
        // clearing the bitmap.
        SnapTestBase.waitFor(() -> SnapFlow.next(crop).isEnabled());
        ((SnapCropView) crop.findViewById(R.id.crop_view)).setImageBitmap(null);

        SnapFlow.tapNext(crop);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen stays open and a crop error toast is shown.
        assertFalse(crop.isFinishing());
        assertEquals(crop.getString(R.string.crop_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStoragePermissionClosesTheScreen() throws Exception {
        signIn();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, SnapFlow.cropIntent()).setup().get();

        // The permission result arrives as if the user refused read access.
        crop.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // A refusal closes the screen and explains why in a toast.
        assertTrue(crop.isFinishing());
        assertEquals(crop.getString(R.string.read_external_storage_permissions_error),
                ShadowToast.getTextOfLatestToast());
    }
}
