/*
 * Checks the launcher's branch on sign-in. With no stored account it starts the OAuth screen at
 * once. With an account it starts nothing and shows the three photo sources.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends SnapTestBase {

    @Test
    public void withoutAccountStartsSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OAuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAccountOffersPhotoSources() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null next intent means the launcher did not redirect to sign-in.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_photos).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_instagram).getVisibility());
    }
}
