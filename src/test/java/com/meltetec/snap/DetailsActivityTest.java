/*
 * Tests the details form that comes after cropping: when Next is enabled, how a picked logo and
 * the form's fields reach TemplateActivity, and what happens with a photo taken across a
 * recreation, an unreadable image, a bad link, an unreachable link and the no-action choice.
 * Before each test the base class signs in and the screen opens with the intent the crop step
 * sends. Fields are filled through the type helper, and results are read from toasts and from the
 * intents the screen starts.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Switch;

import com.meltetec.api.Constants;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = {MediaScannerHost.Connection.class, MediaScannerHost.Store.class})
public class DetailsActivityTest extends SnapTestBase {

    private String account;
    private DetailsActivity details;

    // Each test gets a fresh sign-in and a details screen opened with the crop step's intent.
    @Before
    public void openDetails() throws Exception {
        account = signIn();
        details = Robolectric.buildActivity(DetailsActivity.class, SnapFlow.detailsIntent()).setup().get();
    }

    @Test
    public void filledFormWithLogoGoesToTemplates() throws Exception {
        // An empty form keeps Next disabled.
        assertFalse(SnapFlow.next(details).isEnabled());
        type(R.id.title_for_campaign, "Fresh bread");
        // A title alone is not enough: the message, or a button's text, is required.
        assertFalse(SnapFlow.next(details).isEnabled());
        details.findViewById(R.id.fragment_details_action_type_button).performClick();
        // The first item of the action-type dialog adds a button, which brings its text and link
        // fields into the rules.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Button text without a link still leaves Next disabled, as checked below.
        type(R.id.fragment_details_button_text, "Order now");
        // A button needs its link.
        assertFalse(SnapFlow.next(details).isEnabled());
        type(R.id.fragment_details_action_url, "shop.example/bread");
        // The button's text stands in for the message.
        assertTrue(SnapFlow.next(details).isEnabled());
        type(R.id.message, "Baked at six.");

        // Another account's logo stays when this one picks its own.
        File otherLogo = SnapFlow.png(new File(details.getFilesDir(), "1logo.png"));
        // Stores a logo for another account, to show that picking one here does not remove it.
        SnapApp.setLogo("Other Shop", Uri.fromFile(otherLogo));
        ((Switch) details.findViewById(R.id.logo_switch)).setChecked(true);
        // The picker asks for a document to open, and the test answers with a logo file URI.
        details.findViewById(R.id.logo_picker).performClick();
        Intent pickLogo = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickLogo.getAction());
        File logoFile = SnapFlow.png(new File(details.getCacheDir(), "logo.png"));
        shadowOf(details).receiveResult(pickLogo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logoFile)));
        // Picasso delivers in batches 200 ms apart, so the clock has to move.
        waitFor(() -> {
            // Each poll moves the main clock by 100 ms, so a 200 ms batch arrives within two
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return SnapApp.getLogo(account) != null;
        });

        SnapFlow.tapNext(details);
        Intent template = shadowOf(details).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), template.getComponent().getClassName());
        assertEquals("Fresh bread", template.getStringExtra("title"));
        assertEquals("Baked at six.", template.getStringExtra("message"));
        assertEquals("shop.example/bread", template.getStringExtra("image_link"));
        assertEquals("Order now", template.getStringExtra("button_title"));
        // The intent carries the logo stored for this account.
        assertEquals(SnapApp.getLogo(account), template.getParcelableExtra("logo"));
        assertEquals("content", ((Uri) template.getParcelableExtra("image")).getScheme());
        // The other account's logo file survives this account's pick.
        assertTrue(otherLogo.exists());
    }

    @Test
    public void photoTakenWhileTheScreenWasRecreatedIsCropped() throws Exception {
        // A second screen with the plain theme, kept as a controller so it can be recreated.
        ActivityController<DetailsActivity> camera = Robolectric.buildActivity(DetailsActivity.class,
                details.getIntent().putExtra("theme", R.style.SnapTheme)).setup();
        camera.get().findViewById(R.id.main_image_replace_button).performClick();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test writes a PNG where the camera was told to save its photo.
        try (OutputStream out = camera.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(SnapFlow.png());
        }

        // The screen is destroyed and rebuilt before the camera's result arrives.
        camera.recreate();
        // The result goes to the fragment of the new screen, which must still know where the photo
        // was written.
        camera.get().getFragmentManager().findFragmentById(R.id.container).onActivityResult(0, Activity.RESULT_OK, null);

        Intent crop = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the file just written, since its size equals the PNG's length.
        assertEquals(SnapFlow.png().length, new File(((Uri) crop.getParcelableExtra("image")).getPath()).length());
    }

    @Test
    public void imageThatCannotBeReadStillShowsTheForm() throws Exception {
        // The photo was removed after it was cropped.
        DetailsActivity broken = Robolectric.buildActivity(DetailsActivity.class,
                details.getIntent().putExtra("image", Uri.fromFile(new File(details.getCacheDir(), "gone.png")))).setup().get();
        // Lets a second of timed main-thread work run, so the form can finish appearing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The form ends fully opaque even though the image could not be read.
        assertEquals(1f, broken.getFragmentManager().findFragmentById(R.id.container).getView().getAlpha(), 0f);
        ((Switch) broken.findViewById(R.id.logo_switch)).setChecked(true);
        // The logo picker still works after the failed image load.
        assertTrue(broken.findViewById(R.id.logo_picker).hasOnClickListeners());
    }

    @Test
    public void linkThatCannotBeAUrlIsReported() throws Exception {
        type(R.id.title_for_campaign, "Fresh bread");
        type(R.id.message, "Baked at six.");
        // A link with a space cannot be made into a URL.
        type(R.id.fragment_details_action_url, "shop example");

        SnapFlow.tapNext(details);

        // The invalid-link toast is shown at once, before any network check.
        assertEquals(details.getString(R.string.invalid_url_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableLinkIsReportedOnTheMainThread() throws Exception {
        type(R.id.title_for_campaign, "Fresh bread");
        type(R.id.message, "Baked at six.");
        type(R.id.fragment_details_action_url, "shop.example/bread");
        // Nothing listens on port 1, so the link check fails to connect.
        System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:1");

        // The link check runs off the main thread, so its failure toast is polled for.
        SnapFlow.tapNext(details);

        waitFor(() -> details.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noActionDropsLinkAndButton() throws Exception {
        type(R.id.title_for_campaign, "Fresh bread");
        type(R.id.message, "Baked at six.");
        type(R.id.fragment_details_action_url, "shop.example/bread");
        details.findViewById(R.id.fragment_details_action_type_button).performClick();
        // The third item means no action: the typed link and any button text are dropped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        SnapFlow.tapNext(details);

        Intent template = shadowOf(details).getNextStartedActivity();
        // Both extras arrive as empty strings, not null.
        assertEquals("", template.getStringExtra("image_link"));
        assertEquals("", template.getStringExtra("button_title"));
    }

    // Sets a field's text directly on the screen's view.
    private void type(int field, String text) {
        ((EditText) details.findViewById(field)).setText(text);
    }
}
