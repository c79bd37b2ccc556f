package com.meltetec.snap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Walks the campaign screens as a user does, each screen started with the intent the one before
 * it sent, and returns the intent the last screen sends on.
 */
final class SnapFlow {

    private SnapFlow() {
    }

    /** A photo, as a camera or picker hands one over. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static File png(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png());
        return file;
    }

    /** The launcher, signed in, once its first lists download has finished. */
    static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SnapTestBase.waitFor(() -> SnapApp.areListsBootstrapped(SnapApp.getCurrentAccount()));
        return main;
    }

    /** Taps a source on the launcher and answers its request; returns the intent sent next. */
    static Intent pick(MainActivity main, int button, Intent result) {
        main.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(main);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        return shadow.getNextStartedActivity();
    }

    /** The crop screen's intent for a photo picked from the documents. */
    static Intent cropIntent() throws Exception {
        File photo = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        return pick(main(), R.id.main_photos, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The details screen's intent, sent by the crop screen after Next. */
    static Intent detailsIntent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent()).setup().get();
        SnapTestBase.waitFor(() -> next(crop).isEnabled());
        tapNext(crop);
        SnapTestBase.waitFor(crop::isFinishing);
        return shadowOf(crop).getNextStartedActivity();
    }

    /** The template screen's intent, sent by the details screen with a title, message and link. */
    static Intent templateIntent() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, detailsIntent()).setup().get();
        ((EditText) details.findViewById(R.id.title_for_campaign)).setText("Fresh bread");
        ((EditText) details.findViewById(R.id.message)).setText("Baked at six.");
        ((EditText) details.findViewById(R.id.fragment_details_action_url)).setText("shop.example/bread");
        tapNext(details);
        return shadowOf(details).getNextStartedActivity();
    }

    /** The recipients screen's intent, sent by the template screen for its first template. */
    static Intent recipientsIntent() throws Exception {
        TemplateActivity template = Robolectric.buildActivity(TemplateActivity.class, templateIntent()).setup().get();
        tapNext(template);
        return shadowOf(template).getNextStartedActivity();
    }

    static MenuItem next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.next);
    }

    /** Taps Next, which the menu allows only while it is enabled. */
    static void tapNext(Activity activity) {
        next(activity);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.next, 0));
    }
}
