/*
 * Exercises each MailChimpApi call against the server the base class provides, through a client
 * built before every test from the base class's key. Each test reads what the server already holds
 * for the list a1b2c3 and the sent campaign, or changes it and reads it back. The asserted counts
 * are absolute, so each test expects the data exactly as seeded and not as an earlier test left
 * it. The last two tests cover how executeMethod turns an error reply, or a key it cannot use,
 * into a MailChimpApiException.
 */
package com.meltetec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.CampaignSearchResult;
import com.meltetec.api.model.ChatterMessage;
import com.meltetec.api.model.GrowthSeries;
import com.meltetec.api.model.Vip;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignClick;
import com.meltetec.api.model.campaign.CampaignContent;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.campaign.Comment;
import com.meltetec.api.model.list.Location;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.api.model.list.SegmentResults;
import com.meltetec.api.model.reports.ReportsMemberActivityResult;
import com.meltetec.snap.SnapTestBase;
import com.meltetec.snap.data.SearchResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The API library's calls, each against the replacement server. */
public class MailChimpApiTest extends SnapTestBase {

    /**
     * The list and the sent campaign that most tests read; both ids must match the data the server
     * is seeded with.
     */
    private static final String LIST = "a1b2c3", SENT = "0000000c01";

    private MailChimpApi api;

    @Before
    public void makeApi() {
        // A fresh client per test, so no test sees state held in a client from another.
        api = new MailChimpApi(SEED_KEY);
    }

    @Test
    public void accountAndHelpers() throws Exception {
        AccountDetails details = api.getAccountDetails();
        assertEquals("snapowner", details.getUsername());
        assertEquals(AccountDetails.PlanType.free, details.getPlanType());
        // The allowance is compared as an Integer, so the expected value is boxed to match the
        // getter's type.
        assertEquals(Integer.valueOf(12000 - 3), details.getEmailsLeft());
        assertEquals("owner@shop.example", details.getContact().getEmail());
        assertNotNull(details.getMemberSince());
        assertEquals("Corner Shop", api.getProfile().getAccountName());

        // chimpChatter takes the key as an argument even though the client already holds the same
        // one.
        List<ChatterMessage> chatter = api.chimpChatter(SEED_KEY);
        assertEquals(SENT, chatter.get(0).campaignId);
        List<CampaignSearchResult> found = api.searchCampaigns("shop now");
        assertEquals(SENT, found.get(0).campaign.getId());
        // The search result carries a text snippet beside the campaign, and the check is on its
        // content rather than exact wording.
        assertTrue(found.get(0).snippet.contains("Shop now"));
        SearchResponse members = api.searchMembers("gmail");
        // The total comes from the full search part of the response, which here holds three
        // members with the first being Ann.
        assertEquals(3, members.getFullSearch().getTotal());
        assertEquals("Ann", members.getFullSearch().getMembers().get(0).getFirstName());
    }

    @Test
    public void campaigns() throws Exception {
        JSONObject options = new JSONObject().put("list_id", LIST).put("subject", "Hello")
                .put("from_name", "Corner Shop").put("from_email", "hello@shop.example");
        // The two trailing nulls leave the optional arguments unset; a new campaign is only saved,
        // with no send time yet.
        Campaign made = api.createCampaign("regular", options, new JSONObject().put("html", "<p>Hi</p>"), null, null);
        assertEquals(Campaign.Status.SAVE, made.getStatus());
        assertNull(made.getSendTime());
        String id = made.getId();

        assertTrue(api.sendTestCampaign(id, "me@shop.example"));
        // Scheduling does not reset the test-send count: after one test send and the schedule, the
        // campaign reports SCHEDULE with one test sent.
        assertTrue(api.scheduleCampaign(id, "2030-01-01 10:00:00"));
        Campaign scheduled = api.campaigns(id).get(0);
        assertEquals(Campaign.Status.SCHEDULE, scheduled.getStatus());
        assertEquals(1, scheduled.getTestsSent());
        assertTrue(api.sendCampaign(id));
        Campaign sent = api.campaigns(id).get(0);
        assertEquals(Campaign.Status.SENT, sent.getStatus());
        // Sending delivers three emails, as many as the list holds members in lists().
        assertEquals(3, sent.getEmailsSent());
        // Two campaigns means the one just made plus the one already sent.
        assertEquals(2, api.campaigns().size());
    }

    @Test
    public void campaignContent() throws Exception {
        CampaignContent content = api.campaignContent(SENT);
        assertTrue(content.html.contains("<h1>Spring sale</h1>"));
        // The plain-text version is compared whole, while the HTML is only checked for its
        // heading.
        assertEquals("Spring sale All week. Shop now", content.text);
    }

    @Test
    public void reports() throws Exception {
        CampaignStats stats = api.campaignStats(SENT);
        assertEquals(SENT, stats.getId());
        assertEquals(3, stats.getEmailsSent());
        assertEquals(3, stats.getTimeseries().get(0).getEmailsSent());
        // An ordinary campaign: no A/B split, and with no opens or clicks recorded both last-event
        // times are null.
        assertFalse(stats.isABSplitCampaign());
        assertNull(stats.getLastOpen());
        assertNull(stats.getLastClick());
        assertTrue(api.reportOpens(SENT).isEmpty());
        assertTrue(api.reportUnsubscribes(SENT).isEmpty());
        // reportClicks still lists the tracked link although nobody clicked it; its detail data
        // below is empty.
        List<CampaignClick> clicks = api.reportClicks(SENT);
        assertEquals("http://shop.example/sale", clicks.get(0).url);
        assertTrue(api.reportClickDetail(SENT, clicks.get(0).tid, null).data.isEmpty());
        // One known address and one unknown: the call reports one success and one error rather
        // than failing.
        ReportsMemberActivityResult activity = api.reportsMemberActivity(SENT, MailChimpApi.EmailFormat.EMAIL,
                "ann@gmail.example", "nobody@mail.example");
        assertEquals(1, activity.successCount);
        assertEquals(1, activity.errorCount);
        // The known address resolves to member 101, whose first recorded action on this campaign
        // is the send.
        assertEquals(101, activity.data.get(0).leid);
        assertEquals("sent", activity.data.get(0).activity.get(0).action);
    }

    @Test
    public void lists() throws Exception {
        // Two lists, the first being Customers with its three members.
        List<MailingList> lists = api.lists();
        assertEquals(2, lists.size());
        assertEquals("Customers", lists.get(0).getName());
        assertEquals(3, lists.get(0).getStats().getMemberCount());
        List<String> tags = new ArrayList<>();
        // Only the tags are compared, in the order the server returns them.
        for (MergeVar var : api.listMergeVars(LIST)) {
            tags.add(var.tag);
        }
        assertEquals(Arrays.asList("EMAIL", "FNAME", "LNAME"), tags);
        // The list has no interest groups: the List_InvalidOption error gives an empty list.
        assertTrue(api.listInterestGroupings(LIST).isEmpty());
        List<Location> places = api.listLocations(LIST);
        assertEquals("FR", places.get(0).cc);
        // The second location's total is two members.
        assertEquals(2, places.get(1).total);
        assertNotNull(api.listEmailClients(LIST).desktop);
        List<GrowthSeries> growth = api.listGrowthHistory(LIST);
        assertEquals("2015-03", growth.get(1).month);
        assertEquals(2, growth.get(1).existing);
    }

    @Test
    public void listMembers() throws Exception {
        // Subscribes with only FNAME set; the three false flags are passed as they stand and the
        // member ends up subscribed.
        JSONObject added = api.listSubscribe(LIST, "gil@mail.example",
                new MergeField[]{new MergeField("FNAME", "Gil")}, false, false, false);
        // Updating LNAME afterwards must keep the FNAME given at subscribe time.
        api.listUpdateMember(LIST, "gil@mail.example", new JSONObject().put("LNAME", "Ray"));
        MemberInfo gil = api.listMemberInfoByEmail(LIST, "gil@mail.example").get(0);
        assertEquals("Gil", gil.getFirstName());
        assertEquals("Ray", gil.getLastName());
        assertEquals(MemberInfo.MemberStatus.SUBSCRIBED, gil.getStatus());
        // The leid returned by listSubscribe is the same id the member info carries.
        assertEquals(added.getInt("leid"), gil.getLeid());
        // Four subscribed members: the three seeded ones plus Gil.
        assertEquals(4, api.listMembers(LIST, "subscribed").size());
        // The leid is passed back as a string, and looking up by it finds the same member.
        assertEquals("gil@mail.example", api.listMemberInfoByLeid(LIST, added.getString("leid")).get(0).getEmail());
        // Member 101's first activity belongs to the sent campaign.
        assertEquals(SENT, api.listMemberActivity(LIST, "101").get(0).activity.get(0).campaignId);
    }

    @Test
    public void segments() throws Exception {
        // A null type returns both saved and static segments; saved segment 21 matches two
        // members, as does the first static segment.
        SegmentResults segments = api.getSegments(LIST, null);
        assertEquals(21, segments.getSavedSegments().get(0).getId());
        assertEquals(2, segments.getStaticSegments().get(0).memberCount);
        assertEquals(2, api.segmentTest(LIST, new JSONObject().put("saved_segment_id", 21)));

        // The new static segment starts empty and gets one member through each of the three id
        // kinds: email, leid and euid.
        int id = api.addStaticSegment(LIST, "Everyone");
        assertEquals(1, api.addStaticSegmentMembersByEmail(LIST, id, "ann@gmail.example").successCount);
        assertEquals(1, api.addStaticSegmentMembersByLeid(LIST, id, "102").successCount);
        assertEquals(1, api.addStaticSegmentMembersByEuid(LIST, id, "e103cc").successCount);
        // After those three adds, testing the segment counts 3.
        assertEquals(3, api.segmentTest(LIST, new JSONObject().put("saved_segment_id", id)));
        // Filtering by "static" puts the new segment after the seeded one, at index 1.
        assertEquals(id, api.getSegments(LIST, "static").getStaticSegments().get(1).getId());
    }

    @Test
    public void vips() throws Exception {
        // One VIP is already there, so adding Bob gives two, and the activity feed has two
        // entries.
        assertEquals(1, api.addVip(LIST, "bob@mail.example"));
        assertEquals(2, api.getVips().size());
        assertEquals(2, api.getVipActivity().size());
        // Removing Ann leaves only Bob, and the VIP record carries the name of his list.
        assertEquals(1, api.removeVip(LIST, "ann@gmail.example"));
        List<Vip> vips = api.getVips();
        assertEquals(1, vips.size());
        assertEquals("bob@mail.example", vips.get(0).email);
        assertEquals("Customers", vips.get(0).listName);
    }

    @Test
    public void comments() throws Exception {
        // The seeded comment is already resolved.
        Comment first = api.getComments(SENT).get(0);
        assertEquals("Looks good to send", first.message);
        assertTrue(first.resolved);
        assertNotNull(api.createComment(SENT, "Send at noon?", null).getString("id"));
        // The reply hangs off the first comment, so getComments counts only the seeded comment and
        // the new one.
        api.createCommentReply(first.id, "Agreed", null);
        assertEquals(2, api.getComments(SENT).size());
        List<Comment> replies = api.getCommentsReplies(first.id);
        assertEquals("Agreed", replies.get(0).message);
        // The reply's author is the account's owner name, not the text passed in.
        assertEquals("Robin Owner", replies.get(0).author);
    }

    // executeMethod's error handling

    @Test
    public void errorReplyBecomesExceptionWithNameAndError() throws Exception {
        // The server answers HTTP 500 with a 2.0 error object; the client must return that body.
        try {
            // The key has a data-center suffix but the server does not know it, so the call fails
            // on the server's error reply.
            new MailChimpApi("wrongkey-us1").getProfile();
            fail();
        } catch (MailChimpApiException e) {
            // The exception message joins the error's name and its text with a colon.
            assertEquals("Invalid_ApiKey: Invalid MailChimp API key: wrongkey-us1", e.getMessage());
        }
    }

    @Test
    public void keyWithoutDataCenterIsRejected() throws Exception {
        try {
            // This key has no suffix after a dash, unlike the key in the test above.
            new MailChimpApi("nodatacenter").lists();
            fail();
        } catch (MailChimpApiException e) {
            // Only the message's start is checked.
            assertTrue(e.getMessage().startsWith("Could not figure out the data center"));
        }
    }
}
