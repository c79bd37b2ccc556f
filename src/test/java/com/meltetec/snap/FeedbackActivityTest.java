/*
 * Checks that feedback sent from the social screen reaches the hosted feedback form and then leads
 * to a rating prompt. The feedback screen is started by hand from the intent the social screen
 * recorded. Its result is fed back to the social screen, which should answer with the rate-us
 * dialog.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedbackActivityTest extends CampaignTestBase {

    @Test
    public void excellentFeedbackReachesTheFormAndAsksForARating() throws Exception {
        SocialActivity social = start(SocialActivity.class, send(openPreview(previewIntent("Coffee week"))));
        social.findViewById(R.id.submit_feedback_linearlayout).performClick();
        // Kept so the same request can be matched when the result is delivered below.
        Intent request = shadowOf(social).getNextStartedActivity();
        FeedbackActivity feedback = start(FeedbackActivity.class, request);

        // Picking the excellent face sets the rating that the form stores as its label.
        feedback.findViewById(R.id.excellent_imageview).performClick();
        ((EditText) feedback.findViewById(R.id.feedback_edittext)).setText("Quick and easy");
        shadowOf(feedback).clickMenuItem(R.id.send_feedback);
        // The screen finishes only after the form entry has been submitted.
        waitFor(feedback::isFinishing);

        HttpURLConnection form = (HttpURLConnection) new URL(server.url()
                + "/api/v3/forms/app-feedback-form/entries.json").openConnection();
        // The entries endpoint on the test server asks for Basic credentials, so a fixed header is
        // sent.
        form.setRequestProperty("Authorization", "Basic a2V5OnBhc3M=");
        try (InputStream in = form.getInputStream()) {
            JSONObject entry = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("Entries").getJSONObject(0);
            // Field2 holds the typed text and Field6 the rating label, as the form entry records
            // them.
            assertEquals("Quick and easy", entry.getString("Field2"));
            assertEquals("Excellent", entry.getString("Field6"));
        }

        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        // Robolectric does not pass results between activities, so the feedback result is
        // delivered to the social screen by hand.
        shadowOf(social).receiveResult(request, shadowOf(feedback).getResultCode(), shadowOf(feedback).getResultIntent());
        assertEquals(social.getString(R.string.dialog_title_rate_us),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
