/*
 * Checks the preview screen against the test server. Opening it builds a draft campaign with the
 * chosen template, the uploaded photo and the recipients, and shows that campaign with the local
 * photo in place of the uploaded one. Other tests cover sending a test email to a checked address,
 * sending the campaign, and targeting chosen subscribers through a static segment. The last test
 * reopens the preview with changed inputs and checks that only the changed parts are rebuilt. The
 * photo field belongs to the base class, and one test reassigns it.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.api.MailChimpApi;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PreviewActivityTest extends CampaignTestBase {

    @Test
    public void buildsCampaignAndShowsItWithRecipients() throws Exception {
        PreviewActivity activity = start(PreviewActivity.class, previewIntent("Coffee week"));
        // Send waits for the campaign to be built, and a tap on the loading footer opens nothing.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.send).isEnabled());
        // Position 0 is the loading footer while the recipients are still being fetched.
        ListView list = recipients(activity).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The web view is loaded only once the campaign has been built.
        waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.preview_webview)).getLastLoadDataWithBaseURL() != null);

        JSONObject campaign = campaigns().getJSONObject(0);
        // status save means the campaign is a draft and has not been sent.
        assertEquals("save", campaign.getString("status"));
        assertEquals("[Snap] Coffee week", campaign.getString("title"));
        // a_philosopher with a button and no logo
        assertEquals(3000018, campaign.getInt("template_id"));
        String html = content(campaign.getString("id"));
        assertTrue(html, html.contains("Coffee week") && html.contains("Buy now"));
        // The greedy leading .* makes the group capture the last img src in the content, the
        // uploaded photo.
        String uploaded = html.replaceFirst("(?s).*<img src=\"([^\"]+)\".*", "$1");
        // The photo was uploaded to the server's image store before being placed in the content.
        assertTrue(uploaded, uploaded.startsWith(server.url() + "/img/"));

        // The shown HTML uses the local photo URI in place of the uploaded one, so the preview
        // does not depend on the download.
        String shown = shownHtml(activity);
        assertTrue(shown.contains("<img src=\"" + photo + "\""));
        assertFalse(shown.contains(uploaded));

        assertEquals("Customers", ((TextView) activity.findViewById(R.id.list)).getText().toString());
        // The Customers list on the server has 3 members.
        waitFor(() -> recipients(activity).getListAdapter().getCount() == 3);
    }

    @Test
    public void sendTestGoesOnlyToAValidAddress() throws Exception {
        PreviewActivity activity = openPreview(previewIntent("Coffee week"));
        activity.findViewById(R.id.send_test).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds the address field as its first child.
        EditText email = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The field is filled in advance with the account's own address.
        assertEquals("owner@shop.example", email.getText().toString());

        // An address without a full domain is rejected, and the dialog stays open for a
        // correction.
        email.setText("owner@shop");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        assertTrue(dialog.isShowing());

        email.setText("robin@shop.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.toast_test_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        // A count of 1 shows that the rejected address sent nothing.
        assertEquals(1, campaigns().getJSONObject(0).getInt("tests_sent"));
    }

    @Test
    public void sendMarksCampaignSentAndOpensShare() throws Exception {
        Intent next = send(openPreview(previewIntent("Coffee week")));

        JSONObject campaign = campaigns().getJSONObject(0);
        assertEquals("sent", campaign.getString("status"));
        // All 3 members of the list received the campaign.
        assertEquals(3, campaign.getInt("emails_sent"));
        assertEquals(SocialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(campaign.getString("archive_url"), next.getStringExtra(SocialActivity.EXTRA_ARCHIVE_URL));
        // The same photo URI travels on to the social screen.
        assertEquals(photo, next.getParcelableExtra("image"));
    }

    @Test
    public void chosenSubscribersGetAStaticSegment() throws Exception {
        // Subscribers 101 and 103 are chosen by id.
        PreviewActivity activity = openPreview(previewIntent("Coffee week").putExtra("target", "target_subscribers")
                .putStringArrayListExtra("subscribers", new ArrayList<>(Arrays.asList("101", "103"))));

        int segment = campaigns().getJSONObject(0).getJSONObject("segment_opts").getInt("saved_segment_id");
        JSONObject segments = new JSONObject(new MailChimpApi(SEED_KEY).executeMethod("lists/segments",
                new JSONObject().put("id", "a1b2c3").put("type", "static")));
        // The new segment is expected at index 1, after the one the list already has.
        JSONObject created = segments.getJSONArray("static").getJSONObject(1);
        assertEquals(segment, created.getInt("id"));
        // Both chosen subscribers are members of the new segment.
        assertEquals(2, created.getInt("member_count"));
        waitFor(() -> recipients(activity).getListAdapter().getCount() == 2);
    }

    @Test
    public void chosenSubscriberWhoLeftIsLeftOut() throws Exception {
        // 104 is not in the list any longer, so only 101 remains as a recipient.
        PreviewActivity activity = openPreview(previewIntent("Coffee week").putExtra("target", "target_subscribers")
                .putStringArrayListExtra("subscribers", new ArrayList<>(Arrays.asList("101", "104"))));
        waitFor(() -> recipients(activity).getListAdapter().getCount() == 1);
    }

    /** The saved bean decides what a second preview rebuilds (SnapBean's stale bits). */
    @Test
    public void reopenedPreviewRebuildsOnlyWhatChanged() throws Exception {
        // First preview: the baseline campaign and the number of uploaded images.
        openPreview(previewIntent("Coffee week"));
        String cid = campaigns().getJSONObject(0).getString("id");
        int uploads = gallerySize();

        // New text and new recipients: content put again and recipients patched, image kept.
        PreviewActivity again = openPreview(previewIntent("Tea week").putExtra("target", "target_segment")
                .putExtra("segment_id", "21").putExtra("segment_name", "Gmail readers"));
        // The count stays at 2 and the first campaign keeps its id, so the campaign was reused,
        // not created again.
        assertEquals(2, campaigns().length());
        JSONObject campaign = campaigns().getJSONObject(0);
        assertEquals(cid, campaign.getString("id"));
        assertEquals(21, campaign.getJSONObject("segment_opts").getInt("saved_segment_id"));
        assertTrue(content(cid).contains("Tea week"));
        // The image did not change, so nothing new was uploaded.
        assertEquals(uploads, gallerySize());
        // Segment 21 has 2 members.
        waitFor(() -> recipients(again).getListAdapter().getCount() == 2);

        // A new image is uploaded again.
        photo = photo.buildUpon().appendQueryParameter("v", "2").build();
        openPreview(previewIntent("Tea week"));
        assertEquals(uploads + 1, gallerySize());
        assertEquals(2, campaigns().length());

        // A new title alone: the settings built from it are patched too.
        openPreview(previewIntent("Tea and cake week"));
        campaign = campaigns().getJSONObject(0);
        // Both the subject and the prefixed title follow the new text.
        assertEquals("Tea and cake week", campaign.getString("subject"));
        assertEquals("[Snap] Tea and cake week", campaign.getString("title"));
    }

    private static PreviewRecipientsFragment recipients(PreviewActivity activity) {
        return (PreviewRecipientsFragment) activity.getFragmentManager()
                .findFragmentByTag(PreviewActivity.PREVIEW_FRAGMENT_TAG);
    }

    private static int gallerySize() throws Exception {
        // The gallery's total counts uploaded images on the server.
        return new JSONObject(new MailChimpApi(SEED_KEY).executeMethod("gallery/list", new JSONObject())).getInt("total");
    }
}
