/*
 * Robolectric tests of how an unfinished details screen is kept as a draft and restored. The
 * details helper copies a photo served by the replacement server into the app cache and starts
 * DetailsActivity with account, image, image source and title extras. One test leaves that screen
 * stopped, then checks that launching MainActivity starts DetailsActivity again with the same
 * extras and title. The other finishes the screen and checks that SnapApp then holds no saved
 * state.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SnapActivityTest extends SnapTestBase {

    /** The details screen of a draft for a photo from the gallery, titled "Spring sale". */
    private ActivityController<DetailsActivity> details(String account) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The photo goes into the app's cache dir so that the image extra is a file Uri the
        // activity can open. REPLACE_EXISTING lets the copy overwrite a photo.png left by an
        // earlier call.
        File photo = new File(context.getCacheDir(), "photo.png");
        try (InputStream in = new URL(server.url() + "/img/storefront.png").openStream()) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(context, DetailsActivity.class).putExtra("account", account)
                .putExtra("image", Uri.fromFile(photo)).putExtra("image_from", 1).putExtra("title", "Spring sale");
        // setup() drives the activity through create, start and resume, so the screen is live when
        // it is returned.
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup();
    }

    @Test
    public void launcherReopensTheScreenLeftMidFlow() throws Exception {
        String account = signIn();
        ActivityController<DetailsActivity> left = details(account);
        Uri image = left.get().getIntent().getParcelableExtra("image");
        // Pausing and stopping without finishing leaves the screen interrupted mid-flow, which is
        // the case the launcher below must recover.
        left.pause().stop();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records the intent the launcher started instead of running it, so its target
        // and extras can be checked directly.
        Intent reopened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(account, reopened.getStringExtra("account"));
        assertEquals(image, reopened.getParcelableExtra("image"));
        assertEquals(1, reopened.getIntExtra("image_from", -1));
        // A fresh DetailsActivity built from the reopened intent shows that the restored title
        // actually reaches the title field.
        DetailsActivity draft = Robolectric.buildActivity(DetailsActivity.class, reopened).setup().get();
        assertEquals("Spring sale", ((EditText) draft.findViewById(R.id.title_for_campaign)).getText().toString());
        // The launcher's first lists download runs on its own thread; let it end with the test.
        waitFor(() -> SnapApp.areListsBootstrapped(account));
    }

    @Test
    public void aFinishedScreenLeavesNoDraft() throws Exception {
        ActivityController<DetailsActivity> screen = details(signIn());
        // A pause and resume cycle comes before finish, so the screen has already been through one
        // pause before it is finished.
        screen.pause().resume();
        screen.get().finish();
        screen.pause().stop().destroy();
        // Finishing followed by destroy must clear the draft entirely, not just leave it stale.
        assertNull(SnapApp.getSavedState());
    }
}
