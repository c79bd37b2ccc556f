/*
 * Checks the OAuth sign-in screen against the test server. The helper plays the WebView's part: it
 * fetches the page the screen loaded, reads the redirect without following it, and hands that to
 * the screen's WebViewClient. One test expects an owner's account to be stored with a working key.
 * The other expects a login with another role to be refused and the screen to finish cancelled.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.meltetec.api.MailChimpApi;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OAuthActivityTest extends SnapTestBase {

    /**
     * Plays the WebView: opens the page the screen loaded, signed in as the given seeded login
     * (null: the account's own), and hands the redirect to the screen's WebViewClient.
     */
    private OAuthActivity signInAs(String login) throws Exception {
        OAuthActivity activity = Robolectric.buildActivity(OAuthActivity.class).setup().get();
        WebView webView = activity.findViewById(com.meltetec.api.R.id.webView);
        // Appending with & relies on the loaded URL already carrying a query string.
        String page = shadowOf(webView).getLastLoadedUrl() + (login == null ? "" : "&login=" + login);
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // The redirect is not followed so its Location can be read and given to the screen, as the
        // WebView would.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        // The redirect must carry an authorization code for the screen to exchange.
        assertTrue(location, location.startsWith("https://oauth-redirect.example/mailchimp?code="));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        return activity;
    }

    @Test
    public void storesTheAccountWithItsApiKey() throws Exception {
        OAuthActivity activity = signInAs(null);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("owner", SnapApp.getAccountRole("Corner Shop"));
        // The stored key is the OAuth token with its data center, and the API takes it.
        String key = SnapApp.getApiKey("Corner Shop");
        // The stored key is not the seeded one and ends with the data-center suffix -us1, so it
        // came from the token exchange.
        assertTrue(key, key.endsWith("-us1") && !key.equals(SEED_KEY));
        assertEquals("Corner Shop", new MailChimpApi(key).getProfile().getAccountName());
    }

    @Test
    public void refusesOtherRoles() throws Exception {
        OAuthActivity activity = signInAs("snapviewer");
        // The refusal dialog appears only after the role has been checked in the background.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message_error_permissions), shadowOf(dialog).getMessage().toString());
        assertFalse(SnapApp.isLoggedIn());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal run the screen's finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
