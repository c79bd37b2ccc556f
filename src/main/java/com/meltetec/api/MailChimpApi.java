/*
 * Wraps a versioned remote JSON API. Each public method packs its arguments into rows of name and
 * value, sends them through executeMethod, and then either hands the JSON reply to a model
 * object's loadFromJson or returns a plain value or the raw reply. buildParameters drops rows
 * whose value is null, so optional arguments that are null are left out of the request.
 * executeMethod adds the API key, picks the data-center host from the key's suffix, posts through
 * the shared client, and throws MailChimpApiException for error replies before any caller parses
 * them. JSON parse failures are rethrown as MailChimpApiException, while I/O failures reach the
 * caller as IOException.
 */
package com.meltetec.api;

import android.text.TextUtils;

import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.CampaignSearchResult;
import com.meltetec.api.model.ChatterMessage;
import com.meltetec.api.model.GrowthSeries;
import com.meltetec.api.model.Profile;
import com.meltetec.api.model.Vip;
import com.meltetec.api.model.VipActivity;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignClick;
import com.meltetec.api.model.campaign.CampaignContent;
import com.meltetec.api.model.campaign.CampaignOpens;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.campaign.CampaignUnsubscribe;
import com.meltetec.api.model.campaign.ClickDetail;
import com.meltetec.api.model.campaign.Comment;
import com.meltetec.api.model.list.EmailClientList;
import com.meltetec.api.model.list.InterestGroup;
import com.meltetec.api.model.list.Location;
import com.meltetec.api.model.list.MailingList;
import com.meltetec.api.model.list.MemberActivity;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.api.model.list.SegmentOperationResult;
import com.meltetec.api.model.list.SegmentResults;
import com.meltetec.api.model.reports.ReportsMemberActivityResult;
import com.meltetec.snap.data.SearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one API key and one HTTP client, and every request method uses both of them.
 */
public class MailChimpApi {
    /**
     * The single %s placeholder receives the data-center suffix taken from the API key;
     * executeMethod then appends the method path and .json.
     */
    private static final String API_ENDPOINT_V2_0 = "https://%s.api.meltetec.com/2.0/";

    /**
     * Not checked when it is set; a null key is only rejected when executeMethod runs, and the key
     * must contain a dash followed by the data-center name.
     */
    private String apikey;
    /**
     * Shared by every request from this instance, so a user agent set through setUserAgent applies
     * to all calls made after it.
     */
    private HttpURLConnectionClient client = new HttpURLConnectionClient();

    /**
     * @param apikey MailChimp API key
     */
    public MailChimpApi(String apikey) {
        this.apikey = apikey;
    }

    public void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }

    ////
    // HELPER METHODS
    ////
    /**
     * Retrieve various details about the account.
     */
    public AccountDetails getAccountDetails(String... exclude) throws MailChimpApiException, IOException {
        try {
            AccountDetails details = null;

            // Arrays.toString renders the varargs as bracketed text, which the JSONArray
            // constructor then parses. With no arguments this is [] and an empty exclude array is
            // sent, because an empty array is not null and buildParameters keeps it.
            Object[][] params = new Object[][]{
                    {"exclude", new JSONArray(Arrays.toString(exclude))}
            };
            // A reply that is not a JSON object makes the constructor throw JSONException, which
            // the catch below rethrows as MailChimpApiException.
            JSONObject result = new JSONObject(executeMethod("helper/account-details", params));

            details = new AccountDetails();
            details.loadFromJson(result);

            return details;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<CampaignSearchResult> searchCampaigns(String query) throws IOException, MailChimpApiException {
        // Starts at offset 0 with null snip markers, which buildParameters leaves out of the
        // request, so only query and offset are sent.
        return searchCampaigns(query, 0, null, null);
    }

    public List<CampaignSearchResult> searchCampaigns(String query, int offset, String snip_start, String snip_end) throws IOException, MailChimpApiException {
        List<CampaignSearchResult> results = new ArrayList<>();

        Object[][] params = new Object[][]{
                {"query", query},
                {"offset", offset},
                {"snip_start", snip_start},
                {"snip_end", snip_end}
        };

        try {
            // The reply is an object whose results array holds one entry per match, and each entry
            // becomes a CampaignSearchResult in reply order.
            JSONArray result =
                    new JSONObject(executeMethod("helper/search-campaigns", params))
                            .getJSONArray("results");

            for (int i = 0; i < result.length(); i++) {
                JSONObject json = result.getJSONObject(i);
                CampaignSearchResult campaign = new CampaignSearchResult();
                campaign.loadFromJson(json);

                results.add(campaign);
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return results;
    }

    public List<ChatterMessage> chimpChatter(String apikey) throws MailChimpApiException, IOException {
        List<ChatterMessage> messages = new ArrayList<>();

        // An empty table still gives buildParameters a fresh object, which executeMethod fills
        // with the instance key.
        Object[][] params = new Object[][]{};

        try {
            // This endpoint is read as a top-level JSON array; an object reply that is not an
            // error makes the JSONArray constructor throw, which surfaces as
            // MailChimpApiException.
            JSONArray result =
                    new JSONArray(executeMethod("helper/chimp-chatter", params));
        for (int i = 0; i < result.length(); i++) {
            JSONObject json = result.getJSONObject(i);
            ChatterMessage chatter = new ChatterMessage();
            chatter.loadFromJson(json);

            messages.add(chatter);
        }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return messages;
    }

    ////
    // CAMPAIGNS
    ////
    public Campaign createCampaign(String type, JSONObject options, JSONObject content, JSONObject segmentOptions, JSONObject typeOptions) throws MailChimpApiException, IOException {
        try {
            // Any null option object is dropped by buildParameters, so only the supplied sections
            // reach the request.
            Object[][] params = new Object[][]{
                    {"type", type},
                    {"options", options},
                    {"content", content},
                    {"segment_opts", segmentOptions},
                    {"type_opts", typeOptions}
            };
            JSONObject result = new JSONObject(executeMethod("campaigns/create", params));

            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            } else {
                // getString throws when id is absent, and the catch turns that into
                // MailChimpApiException; an id that is present but empty gets its own failure
                // message.
                if (TextUtils.isEmpty(result.getString("id"))) {
                    throw new MailChimpApiException("failed to create campaign");
                } else {
                    Campaign campaign = new Campaign();
                    campaign.loadFromJson(result);
                    return campaign;
                }
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<Campaign> campaigns() throws MailChimpApiException, IOException {
        // Requests the first 100 campaigns, unsorted; the empty filter table yields an empty
        // filters object, which is still sent.
        return campaigns(0, 100, null, null, new String[][]{});
    }

    public List<Campaign> campaigns(int start, int limit, String sortField, String sortDir, String[]... filters) throws MailChimpApiException, IOException {
        List<Campaign> campaigns = new ArrayList<>();

        try {
            // Each filter row is a pair, with element 0 as the key and element 1 as the value. A
            // later row with the same key replaces the earlier one, and a row shorter than two
            // elements throws ArrayIndexOutOfBoundsException.
            JSONObject filterObj = new JSONObject();
            if (filters != null) {
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            }

            Object[][] params = new Object[][]{
                    {"filters", filterObj},
                    {"start", start},
                    {"limit", limit},
                    {"sort_field", sortField},
                    {"sort_dir", sortDir}
            };
            JSONObject result = new JSONObject(executeMethod("campaigns/list", params));

            // check for error JSON
            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            } else {
                // getJSONArray throws when data is absent, so such a reply becomes
                // MailChimpApiException rather than an empty list.
                JSONArray array = result.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Campaign campaign = new Campaign();
                    campaign.loadFromJson(json);

                    campaigns.add(campaign);
                }
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return campaigns;
    }

    public List<Campaign> campaigns(String... campaignIds) throws MailChimpApiException, IOException {
        // Joins the ids with commas, adding a comma before every id except the first; for example,
        // ids a and b give a,b.
        StringBuilder sb = new StringBuilder();
        for (String campaignId : campaignIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(campaignId);
        }

        String[][] filters = {{"campaign_id", sb.toString()}};
        // The limit equals the number of ids, so a single page can hold every requested campaign.
        return campaigns(0, campaignIds.length, null, null, filters);
    }

    /**
     * Send a campaign immediately.
     *
     * @return whether the send completed
     */
    public boolean sendCampaign(String cid) throws IOException, MailChimpApiException {
        Object[][] params = new Object[][] {
                {"cid", cid}
        };

        try {
        JSONObject result = new JSONObject(executeMethod("campaigns/send", params));
        // optBoolean gives false when complete is missing, so a reply without that flag reads as
        // not sent.
        return result.optBoolean("complete");
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public boolean sendTestCampaign(String cid, String... emails) throws IOException, MailChimpApiException {
        // The null send type is dropped by buildParameters, so this overload sends no send_type at
        // all.
        return sendTestCampaign(cid, emails, null);
    }

    public boolean sendTestCampaign(String cid, String[] emails, String sendType) throws IOException, MailChimpApiException {
        Object[][] params = new Object[][] {
                {"cid", cid},
                {"test_emails", new JSONArray(Arrays.asList(emails))},
                {"send_type", sendType}
        };

        try {
            JSONObject result = new JSONObject(executeMethod("campaigns/send-test", params));
            return result.optBoolean("complete");
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public boolean scheduleCampaign(String cid, String scheduleTime) throws IOException, MailChimpApiException {
        Object[][] params = new Object[][] {
                {"cid", cid},
                {"schedule_time", scheduleTime}
        };

        try {
            JSONObject result = new JSONObject(executeMethod("campaigns/schedule", params));
            // As with sendCampaign, a missing complete flag reads as false.
            return result.optBoolean("complete");
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // CAMPAIGN CONTENT
    ////
    public CampaignContent campaignContent(String campaignId, String[]... options) throws MailChimpApiException, IOException {
        try {
            // Options use the same two-element key and value rows as the campaign filters, and a
            // repeated key keeps the last value.
            JSONObject opts = new JSONObject();
            if (options != null) {
                for (String[] filter : options) {
                    opts.put(filter[0], filter[1]);
                }
            }

            Object[][] params = new Object[][] {
                    {"cid", campaignId},
                    {"options", opts}
            };

            // An error reply has already been turned into an exception inside executeMethod, so
            // only a parseable object reaches CampaignContent.
            JSONObject result = new JSONObject(executeMethod("campaigns/content", params));

            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            } else {
                CampaignContent content = new CampaignContent();
                content.loadFromJson(result);
                return content;
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // REPORTS
    ////

    public CampaignStats campaignStats(String campaignId) throws MailChimpApiException, IOException {
        Object[][] params = new Object[][] {
                {"cid", campaignId}
        };

        try {
            // The whole reply object goes to CampaignStats, with no unwrapping of a nested data
            // field.
            JSONObject result = new JSONObject(executeMethod("reports/summary", params));
            CampaignStats stats = new CampaignStats();
            stats.loadFromJson(result);

            return stats;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<CampaignOpens> reportOpens(String cid) throws IOException, MailChimpApiException {
        // Uses the defaults start 0 and limit 100, with no sort field or direction.
        return reportOpens(cid, 0, 100, null, null);
    }

    public List<CampaignOpens> reportOpens(String cid, int start, int limit, String sortField, String sortDir) throws IOException, MailChimpApiException {
        try {
            List<CampaignOpens> opens = new ArrayList<>();

            // Paging and sorting travel inside a nested opts object, not at the top level.
            // JSONObject.put with a null value removes the key, so null sort arguments are simply
            // absent from opts.
            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sortField);
            opts.put("sort_dir", sortDir);

            Object[][] params = new Object[][] {
                    {"cid", cid},
                    {"opts", opts}
            };

            // Open records are read from the data array, and a reply without data throws and
            // becomes MailChimpApiException.
            JSONArray array = new JSONObject(executeMethod("reports/opened", params)).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CampaignOpens open = new CampaignOpens();
                open.loadFromJson(json);

                opens.add(open);
            }

            return opens;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Get all unsubscribed email addresses for a given campaign.
     */
    public List<CampaignUnsubscribe> reportUnsubscribes(String cid) throws IOException, MailChimpApiException {
        // Zero start and zero limit mean no opts object is built, which buildParameters then
        // drops, so the request carries only cid.
        return reportUnsubscribes(cid, 0, 0);
    }

    /**
     * Get all unsubscribed email addresses for a given campaign.
     * Paging options are only sent when start or limit is non-zero.
     */
    public List<CampaignUnsubscribe> reportUnsubscribes(String cid, int start, int limit) throws IOException, MailChimpApiException {
        try {
            List<CampaignUnsubscribe> unsubs = new ArrayList<>();

            JSONObject opts = null;
            // Passing (0,0) leaves opts null, while (0,50) and (5,5) both build opts with the
            // given values.
            if (start != limit || limit != 0) {
                opts = new JSONObject();
                opts.put("start", start);
                opts.put("limit", limit);
            }

            Object[][] params = new Object[][] {
                    {"cid", cid},
                    {"opts", opts}
            };

            // A reply without a data array makes getJSONArray throw, and the catch reports that as
            // MailChimpApiException.
            JSONArray array = new JSONObject(executeMethod("reports/unsubscribes", params)).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CampaignUnsubscribe unsubInfo = new CampaignUnsubscribe();
                unsubInfo.loadFromJson(json);

                unsubs.add(unsubInfo);
            }

            return unsubs;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<CampaignClick> reportClicks(String cid) throws IOException, MailChimpApiException {
        try {
            List<CampaignClick> clicks = new ArrayList<>();

            Object[][] params = new Object[][] {
                {"cid", cid}
            };

            // Click entries are read from the reply's total array, not from a data array.
            JSONArray array = new JSONObject(executeMethod("reports/clicks", params)).getJSONArray("total");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CampaignClick click = new CampaignClick();
                click.loadFromJson(json);

                clicks.add(click);
            }

            return clicks;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public ClickDetail reportClickDetail(String cid, int tid, JSONObject opts) throws IOException, MailChimpApiException {
        try {
            // tid is an int and so always sent, while a null opts is left out by buildParameters.
            Object[][] params = new Object[][] {
                    {"cid", cid},
                    {"tid", tid},
                    {"opts", opts}
            };

            JSONObject json = new JSONObject(executeMethod("reports/click-detail", params));
            ClickDetail click = new ClickDetail();
            click.loadFromJson(json);

            return click;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public ReportsMemberActivityResult reportsMemberActivity(String campaignId, EmailFormat format, String... emails) throws IOException, MailChimpApiException {
        try {
            // Builds one object per address, keyed by the lowercase format name; for example, EUID
            // with value x gives an object whose euid is x. A null format throws
            // NullPointerException at toString.
            JSONArray arr = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject obj = new JSONObject();
                obj.put(format.toString(), emails[i]);

                arr.put(obj);
            }

            Object[][] params = new Object[][] {
                    {"cid", campaignId},
                    {"emails", arr}
            };

            JSONObject json = new JSONObject(executeMethod("reports/member-activity", params));
            ReportsMemberActivityResult memberActivity = new ReportsMemberActivityResult();
            // The whole reply object goes to the result model, with no check of its contents here.
            memberActivity.loadFromJson(json);

            return memberActivity;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // USERS
    ////
    public Profile getProfile() throws MailChimpApiException, IOException {
        Profile profile = null;

        Object[][] params = new Object[][] {
        };

        try {
            // Sends only the API key, because the parameter table is empty.
            JSONObject result = new JSONObject(executeMethod("users/profile", params));

            profile = new Profile();
            profile.loadFromJson(result);

            return profile;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * Names the three ways a member can be identified in request objects, and toString supplies
     * the key used in those objects.
     */
    public enum EmailFormat {
        EMAIL,
        EUID,
        LEID;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    ////
    // LISTS
    ////
    public List<MergeVar> listMergeVars(String id) throws MailChimpApiException, IOException {
        List<MergeVar> mergeVars = new ArrayList<>();

        try {
            JSONArray listIds = new JSONArray();
            // The single list id is sent inside a one-element array.
            listIds.put(id);

            Object[][] params = new Object[][] {
                    {"id", listIds}
            };
            JSONArray dataArray = new JSONObject(executeMethod("lists/merge-vars", params))
                    .getJSONArray("data");

            // Each data entry carries its own merge_vars array, and all of them are flattened into
            // one list in reply order.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONArray result = dataArray.getJSONObject(i)
                        .getJSONArray("merge_vars");
                for (int j = 0; j < result.length(); j++) {
                    JSONObject json = result.getJSONObject(j);
                    MergeVar field = new MergeVar();
                    field.loadFromJson(json);

                    mergeVars.add(field);
                }
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return mergeVars;
    }

    public List<InterestGroup> listInterestGroupings(String listId) throws MailChimpApiException, IOException {
        // Passes counts false, so the request asks for groupings without subscriber counts.
        return listInterestGroupings(listId, false);
    }

    public List<InterestGroup> listInterestGroupings(String listId, boolean counts) throws MailChimpApiException, IOException {
        List<InterestGroup> groups = new ArrayList<>();
        Object[][] params = new Object[][] {
                {"id", listId},
                {"counts", counts}
        };
        // Declared outside the try so the JSONException handler can parse the raw reply a second
        // time.
        String result = null;
        try {
            result = executeMethod("lists/interest-groupings", params);

            // A successful reply is a top-level array of groupings. An error object is raised by
            // executeMethod and handled in the catch below.
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                InterestGroup grouping = new InterestGroup();
                grouping.loadFromJson(array.getJSONObject(i));

                groups.add(grouping);
            }
        } catch (JSONException e) {
            try {
                // an error object with code 211 yields an empty list; anything else is rethrown
                if (new JSONObject(result).optInt("code") != 211) {
                    throw new MailChimpApiException(e);
                }
            } catch (JSONException e1) {
                // report the original error
                throw new MailChimpApiException(e);
            }
        } catch (MailChimpApiException e) {
            // executeMethod builds messages in the form name: error, so this substring match picks
            // out one error name. That error gives an empty list, and any other error is rethrown
            // unchanged.
            if (!e.getMessage().contains("List_InvalidOption")) {
                throw e;
            }
        }

        return groups;
    }

    public List<MailingList> lists() throws MailChimpApiException, IOException {
        // Passes null filters and a null start, both omitted by buildParameters, with a limit of
        // 100.
        return lists(null, null, 100, null, null);
    }

    public List<MailingList> lists(String... listIds) throws MailChimpApiException, IOException {
        StringBuilder sb = new StringBuilder();
        for (String listId : listIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(listId);
        }

        String[][] filters = {{"list_id", sb.toString()}};
        // Uses start 0 and a limit equal to the id count, with the ids joined by commas; for
        // example, x and y give x,y.
        return lists(filters, 0, listIds.length, null, null);
    }

    /**
     * start and limit are Integer rather than int so a caller can pass null and keep them out of
     * the request entirely.
     */
    public List<MailingList> lists(String[][] filters, Integer start, Integer limit, String sort_field, String sort_dir) throws MailChimpApiException, IOException {
        List<MailingList> lists = new ArrayList<>();

        try {
            JSONObject filterObj = new JSONObject();
            if (filters != null) {
                for (String[] filter : filters) {
                    filterObj.put(filter[0], filter[1]);
                }
            }

            Object[][] params = new Object[][]{
                    {"filters", filterObj},
                    {"start", start},
                    {"limit", limit},
                    {"sort_field", sort_field},
                    {"sort_dir", sort_dir}
            };
            JSONObject result = new JSONObject(executeMethod("lists/list", params));

            // check for error JSON
            if (result.has("error")) {
                throw new MailChimpApiException(result.getString("error"));
            } else {
                // Unlike listMembers, a reply without data throws here and becomes
                // MailChimpApiException.
                JSONArray array = result.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject listObject = array.getJSONObject(i);

                    MailingList list = new MailingList();
                    list.loadFromJson(listObject);

                    lists.add(list);
                }
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return lists;
    }

    public List<Location> listLocations(String listId) throws MailChimpApiException, IOException {
        List<Location> list = new ArrayList<>();

        try {
            Object[][] params = new Object[][]{
                    {"id", listId}
            };
            // This endpoint's reply is read as a top-level array of locations.
            JSONArray array = new JSONArray(executeMethod("lists/locations", params));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                Location location = new Location();
                location.loadFromJson(json);

                list.add(location);
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return list;
    }

    public EmailClientList listEmailClients(String listId) throws MailChimpApiException, IOException {
        try {
            Object[][] params = new Object[][]{
                    {"id", listId}
            };
            // The reply is a single object that goes to EmailClientList whole.
            JSONObject json = new JSONObject(executeMethod("lists/clients", params));
            EmailClientList clientList = new EmailClientList();
            clientList.loadFromJson(json);

            return clientList;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<GrowthSeries> listGrowthHistory(String id) throws IOException, MailChimpApiException {
        List<GrowthSeries> list = new ArrayList<>();

        try {
            Object[][] params = new Object[][]{
                    {"id", id}
            };
            // The reply is read as a top-level array, with one growth entry per element.
            JSONArray array = new JSONArray(executeMethod("lists/growth-history", params));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                GrowthSeries series = new GrowthSeries();
                series.loadFromJson(json);

                list.add(series);
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }

        return list;
    }

    /**
     * Subscribes an email address to a list, using the html email type and replacing interests.
     *
     * @param id The id of the list.
     * @param email_address The email address to subscribe.
     * @param merge_vars The merge variables to use for the email.
     * @param updateExisting Whether or not to update an existing subscription.
     * @param double_optin Whether or not to require the subscriber to confirm the subscription via double-optin.
     * @param send_welcome Whether or not to send a welcome email.
     * @return The result of subscribing to the list
     */
    public JSONObject listSubscribe(String id, String email_address, MergeField[] merge_vars, boolean updateExisting, boolean double_optin, boolean send_welcome) throws IOException, MailChimpApiException {
        // The overloads order their flags differently, so this call moves updateExisting and
        // double_optin into the target's positions; replace_interests is always true here.
        return listSubscribe(id, email_address, merge_vars, "html", double_optin, updateExisting, true, send_welcome);
    }

    /**
     * @param id The id of the list to which to subscribe the email address.
     * @param email_address The email address to subscribe.
     * @param merge_vars Merge variables for the email address.
     * @param email_type The format for emails to this subscriber (html, text, mobile).
     * @param double_optin Whether or not to send a double opt-in confirmation message.
     * @param update_existing Whether or not to update the subscriber if the email address already exists.
     * @param replace_interests Whether to replace the interest groups with the groups provided, or to add the provided groups to the member's interest groups
     * @param send_welcome Whether or not to send a welcome email
     * @return The result of subscribing to the list
     */
    public JSONObject listSubscribe(String id, String email_address, MergeField[] merge_vars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome) throws IOException, MailChimpApiException {
        try {
            JSONObject mergeVars = new JSONObject();
            // merge_vars must not be null, because the for-each loop throws NullPointerException
            // on it. Each field's key and value become one merge variable, and a repeated key
            // keeps the last value.
            for (MergeField field : merge_vars) {
                mergeVars.put(field.key, field.value);
            }

            return listSubscribe(id, email_address, mergeVars, email_type, double_optin, update_existing, replace_interests, send_welcome);
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * @param id The id of the list to which to subscribe the email address.
     * @param email_address The email address to subscribe.
     * @param mergeVars Merge variables for the email address.
     * @param email_type The format for emails to this subscriber (html, text, mobile).
     * @param double_optin Whether or not to send a double opt-in confirmation message.
     * @param update_existing Whether or not to update the subscriber if the email address already exists.
     * @param replace_interests Whether to replace the interest groups with the groups provided, or to add the provided groups to the member's interest groups
     * @param send_welcome Whether or not to send a welcome email
     * @return The result of subscribing to the list
     */
    public JSONObject listSubscribe(String id, String email_address, JSONObject mergeVars, String email_type, boolean double_optin, boolean update_existing, boolean replace_interests, boolean send_welcome) throws IOException, MailChimpApiException {
        try {
            // The address is wrapped in an object under the email key, the same shape the member
            // lookups build with email or leid.
            JSONObject email = new JSONObject();
            email.put("email", email_address);
            Object[][] params = new Object[][] {
                    {"id", id},
                    {"email", email},
                    {"merge_vars", mergeVars},
                    {"email_type", email_type},
                    {"double_optin", double_optin},
                    {"update_existing", update_existing},
                    {"replace_interests", replace_interests},
                    {"send_welcome", send_welcome}
            };
            // Returns the raw reply object without checking its contents; error replies have
            // already thrown inside executeMethod.
            return new JSONObject(executeMethod("lists/subscribe", params));
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * @param id The id of the list.
     * @param email_address Email address
     * @param mergeVars Merge variables for the email address
     * @return Result
     */
    public JSONObject listUpdateMember(String id, String email_address, JSONObject mergeVars) throws IOException, MailChimpApiException {
        // Leaves the email type null, which buildParameters drops, and replaces interests.
        return listUpdateMember(id, email_address, mergeVars, null, true);
    }

    /**
     * @param id The id of the list.
     * @param email_address Email address
     * @param mergeVars Merge variables for the email address
     * @param email_type The format for emails to this subscriber (html, text, mobile).
     * @param replace_interests Whether or not to overwrite any provided interest groups
     * @return Result
     */
    public JSONObject listUpdateMember(String id, String email_address, JSONObject mergeVars, String email_type, boolean replace_interests) throws IOException, MailChimpApiException {
        try {
            JSONObject email = new JSONObject();
            email.put("email", email_address);

            Object[][] params = new Object[][] {
                    {"id", id},
                    {"email", email},
                    {"merge_vars", mergeVars},
                    {"email_type", email_type},
                    {"replace_interests", replace_interests}
            };
            // Returns the raw reply, so the caller must read any result fields itself.
            return new JSONObject(executeMethod("lists/update-member", params));
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // LIST MEMBERS
    ////

    public List<MemberInfo> listMembers(String id, String status) throws IOException, MailChimpApiException {
        // Asks for the first 100 members, with no sort and no segment.
        return listMembers(id, status, 0, 100, null, null, null);
    }

    public List<MemberInfo> listMembers(String id, String status, int start, int limit, String sortField, String sortDir, JSONObject segment) throws IOException, MailChimpApiException {
        try {
            // JSONObject.put with null removes the key, so null sort arguments or a null segment
            // do not appear in opts at all.
            JSONObject opts = new JSONObject();
            opts.put("start", start);
            opts.put("limit", limit);
            opts.put("sort_field", sortField);
            opts.put("sort_dir", sortDir);
            opts.put("segment", segment);

            return listMembers(id, status, opts);
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<MemberInfo> listMembers(String id, String status, JSONObject opts) throws IOException, MailChimpApiException {
        try {
            List<MemberInfo> members = new ArrayList<>();

            Object[][] params = new Object[][] {
                    {"id", id},
                    {"status", status},
                    {"opts", opts}
            };
            JSONObject result = new JSONObject(executeMethod("lists/members", params));

            // A reply without data gives an empty list, whereas the other readers of data in this
            // class use getJSONArray, which throws when the array is absent.
            if (result.has("data")) {
                JSONArray array = result.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    MemberInfo member = new MemberInfo();
                    member.loadFromJson(json);

                    members.add(member);
                }
            }

            return members;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<MemberInfo> listMemberInfoByLeid(String id, String... leids) throws IOException, MailChimpApiException {
        try {
            List<MemberInfo> members = new ArrayList<>();

            JSONArray emails = new JSONArray();
            for (int i = 0; i < leids.length; i++) {
                JSONObject obj = new JSONObject();
                // Each identifier is wrapped in its own object under the leid key.
                obj.put("leid", leids[i]);

                emails.put(obj);
            }

            Object[][] params = new Object[][] {
                    {"id", id},
                    {"emails", emails}
            };
            // Uses the same endpoint as listMemberInfoByEmail; only the key inside each lookup
            // object differs.
            JSONArray array = new JSONObject(executeMethod("lists/member-info", params)).getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MemberInfo member = new MemberInfo();
                member.loadFromJson(json);

                members.add(member);
            }

            return members;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<MemberInfo> listMemberInfoByEmail(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            List<MemberInfo> members = new ArrayList<>();

            JSONArray the_emails = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject obj = new JSONObject();
                obj.put("email", emails[i]);

                the_emails.put(obj);
            }

            Object[][] params = new Object[][] {
                    {"id", id},
                    {"emails", the_emails}
            };

            // Members come back in the data array, and a missing array throws and becomes
            // MailChimpApiException.
            JSONArray array = new JSONObject(executeMethod("lists/member-info", params)).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MemberInfo member = new MemberInfo();
                member.loadFromJson(json);

                members.add(member);
            }

            return members;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<MemberActivity> listMemberActivity(String id, String... leids) throws IOException, MailChimpApiException {
        try {
            List<MemberActivity> members = new ArrayList<>();

            JSONArray emails = new JSONArray();
            for (int i = 0; i < leids.length; i++) {
                JSONObject obj = new JSONObject();
                // Activity is requested by leid, with one lookup object per identifier.
                obj.put("leid", leids[i]);

                emails.put(obj);
            }

            Object[][] params = new Object[][] {
                    {"id", id},
                    {"emails", emails}
            };

            JSONArray array = new JSONObject(executeMethod("lists/member-activity", params)).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                MemberActivity member = new MemberActivity();
                member.loadFromJson(json);

                members.add(member);
            }

            return members;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // LIST SEGMENTS
    ////
    public SegmentResults getSegments(String id, String type) throws IOException, MailChimpApiException {
        try {
            Object[][] params = new Object[][]{
                    {"id", id},
                    {"type", type}
            };

            JSONObject json = new JSONObject(executeMethod("lists/segments", params));
            SegmentResults sr = new SegmentResults();
            // The whole reply goes to SegmentResults.
            sr.loadFromJson(json);

            return sr;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public int segmentTest(String listId, JSONObject options) throws MailChimpApiException, IOException {
        try {
            Object[][] params = new Object[][]{
                    {"list_id", listId},
                    {"options", options}
            };

            JSONObject result = new JSONObject(executeMethod("lists/segment-test", params));
                // getInt throws when total is missing or not numeric, and the catch reports that
                // as MailChimpApiException.
                return result.getInt("total");

        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * @return The new segment id on success
     */
    public int addStaticSegment(String listId, String name) throws IOException, MailChimpApiException {
        try {
            Object[][] params = new Object[][]{
                    {"id", listId},
                    {"name", name}
            };

            JSONObject result = new JSONObject(executeMethod("lists/static-segment-add", params));

            // An id of 0 is treated as failure, while a missing id makes getInt throw instead;
            // both end as MailChimpApiException.
            if (result.getInt("id") == 0) {
                throw new MailChimpApiException("failed create static segment");
            } else {
                return result.getInt("id");
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public SegmentOperationResult addStaticSegmentMembersByEmail(String listId, int segmentId, String... emails) throws IOException, MailChimpApiException {
        // Each of the three public variants fixes the identifier key used for every entry in the
        // batch.
        return addStaticSegmentMembers(listId, segmentId, "email", emails);
    }

    public SegmentOperationResult addStaticSegmentMembersByEuid(String listId, int segmentId, String... euids) throws IOException, MailChimpApiException {
        return addStaticSegmentMembers(listId, segmentId, "euid", euids);
    }

    public SegmentOperationResult addStaticSegmentMembersByLeid(String listId, int segmentId, String... leids) throws IOException, MailChimpApiException {
        return addStaticSegmentMembers(listId, segmentId, "leid", leids);
    }

    // internal helper method
    private SegmentOperationResult addStaticSegmentMembers(String listId, int segmentId, String type, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray array = new JSONArray();
            for (String email : emails) {
                JSONObject obj = new JSONObject();
                // Each entry is keyed by type; for example, type euid and value x give an object
                // whose euid is x.
                obj.put(type, email);

                array.put(obj);
            }

            Object[][] params = new Object[][]{
                    {"id", listId},
                    {"seg_id", segmentId},
                    {"batch", array}
            };
            JSONObject json = new JSONObject(executeMethod("lists/static-segment-members-add", params));
            // A success count of 0 throws, so a caller never receives a result with no successes;
            // any partial success is returned whole for the caller to inspect.
            if (json.getInt("success_count") == 0) {
                throw new MailChimpApiException("failed to add members to static segment");
            } else {
                SegmentOperationResult sr = new SegmentOperationResult();
                sr.loadFromJson(json);

                return sr;
            }
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // LIST VIP
    ////
    /**
     * @return the number of emails added
     */
    public int addVip(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject obj = new JSONObject();
                // Each address becomes its own object under the email key.
                obj.put("email", emails[i]);

                arr.put(obj);
            }
            Object[][] params = new Object[][]{
                    {"id", id},
                    {"emails", arr}
            };

            JSONObject result = new JSONObject(executeMethod("vip/add", params));
            // optInt yields 0 when success_count is absent, so such a reply reads as nothing
            // added.
            return result.optInt("success_count");
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    /**
     * @return the number of emails removed. 0 if none removed.
     */
    public int removeVip(String id, String... emails) throws IOException, MailChimpApiException {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                JSONObject obj = new JSONObject();
                obj.put("email", emails[i]);

                arr.put(obj);
            }
            Object[][] params = new Object[][]{
                    {"id", id},
                    {"emails", arr}
            };

            JSONObject result = new JSONObject(executeMethod("vip/del", params));
            // optInt yields 0 when success_count is absent, so such a reply reads as nothing
            // removed.
            return result.optInt("success_count");
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<VipActivity> getVipActivity() throws IOException, MailChimpApiException {
        List<VipActivity> activity = new ArrayList<>();

        try {
            Object[][] params = new Object[][]{
            };

            // Read as a top-level array; an object reply that is not an error makes the
            // constructor throw.
            JSONArray array = new JSONArray(executeMethod("vip/activity", params));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                VipActivity vipActivity = new VipActivity();
                vipActivity.loadFromJson(json);

                activity.add(vipActivity);
            }

            return activity;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<Vip> getVips() throws IOException, MailChimpApiException {
        List<Vip> vips = new ArrayList<>();

        try {
            Object[][] params = new Object[][]{
            };

            // Read as a top-level array of members, parsed the same way as getVipActivity.
            JSONArray array = new JSONArray(executeMethod("vip/members", params));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Vip vip = new Vip();
                vip.loadFromJson(json);

                vips.add(vip);
            }

            return vips;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }
    ////
    // SEARCHING...
    ////
    public SearchResponse searchMembers(String query) throws IOException, MailChimpApiException {
        // Passes no list id, which buildParameters leaves out, and starts at offset 0.
        return searchMembers(query, null, 0);
    }

    public SearchResponse searchMembers(String query, String id, int offset) throws IOException, MailChimpApiException {
        Object[][] params = new Object[][] {
                {"query", query},
                {"id", id},
                {"offset", offset}
        };

        try {
            JSONObject result = new JSONObject(executeMethod("helper/search-members", params));

            SearchResponse results = new SearchResponse();
            // The whole reply object goes to SearchResponse.
            results.loadFromJson(result);

            return results;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ////
    // COMMENTS
    ////
    public List<Comment> getComments(String campaignId) throws MailChimpApiException, IOException {
        List<Comment> list = new ArrayList<>();

        Object[][] params = new Object[][] {
                {"cid", campaignId}
        };

        try {
            // Comments are read from the data array, in reply order.
            JSONArray data = new JSONObject(executeMethod("neapolitan/comments", params)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                Comment comment = new Comment();
                comment.loadFromJson(json);

                list.add(comment);
            }

            return list;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<Comment> getCommentsReplies(String commentId) throws MailChimpApiException, IOException {
        List<Comment> list = new ArrayList<>();

        Object[][] params = new Object[][] {
                {"cmid", commentId}
        };

        try {
            // Replies are addressed by comment id under cmid, not by campaign id.
            JSONArray data = new JSONObject(executeMethod("neapolitan/commentsReplies", params)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                Comment comment = new Comment();
                comment.loadFromJson(json);

                list.add(comment);
            }

            return list;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public List<Comment> getCommentReplies(String commentId) throws MailChimpApiException, IOException {
        List<Comment> list = new ArrayList<>();

        Object[][] params = new Object[][] {
                {"cmid", commentId}
        };

        try {
            // Sends the same request and parses it the same way as getCommentsReplies.
            JSONArray data = new JSONObject(executeMethod("neapolitan/commentsReplies", params)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                Comment comment = new Comment();
                comment.loadFromJson(json);

                list.add(comment);
            }

            return list;
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    public JSONObject createComment(String campaignId, String message, JSONObject options) throws MailChimpApiException, IOException {
        Object[][] params = new Object[][] {
                {"cid", campaignId},
                {"message", message},
                {"options", options}
        };

        try {
            // Returns the raw reply, and a null options object is left out by buildParameters.
            return new JSONObject(executeMethod("neapolitan/commentsCreate", params));
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
	}

    public JSONObject createCommentReply(String commentId, String message, JSONObject options) throws MailChimpApiException, IOException {
        Object[][] params = new Object[][] {
                {"cmid", commentId},
                {"message", message},
                {"options", options}
        };

        try {
            // Like createComment, but keyed by cmid so the new message attaches to an existing
            // comment.
            return new JSONObject(executeMethod("neapolitan/commentsReplyCreate", params));
        } catch (JSONException e) {
            throw new MailChimpApiException(e);
        }
    }

    ///
    // Internal helper methods
    ///
    // parameters with a null value are left out
    private JSONObject buildParameters(Object[][] params) throws JSONException {
        // Element 0 of each row must be a String key, and a later row with the same key replaces
        // an earlier one. The result is always a fresh object, never null, so executeMethod always
        // adds the key to it.
        JSONObject parameters = new JSONObject();

        for (Object[] pair : params) {
            if (pair[1] != null) {
                parameters.put((String)pair[0], pair[1]);
            }
        }

        return parameters;
    }

    public String executeMethod(String methodName, Object[][] params) throws JSONException, IOException, MailChimpApiException {
        // Public so callers can reach any endpoint by name; the table form goes through
        // buildParameters first.
        return executeMethod(apikey, methodName, buildParameters(params));
    }

    public String executeMethod(String methodName, JSONObject params) throws IOException, MailChimpApiException {
        // The caller's object is used as is, so executeMethod adds apikey into it, and a null
        // object reaches the client without the key.
        return executeMethod(apikey, methodName, params);
    }

    private String executeMethod(String apikey, String methodName, JSONObject params) throws IOException, MailChimpApiException {
        // Checked first, because both the body field and the host name depend on the key.
        if (apikey == null) {
            throw new MailChimpApiException("Null API key!");
        }

        if (params != null) {
            try {
                // Puts the key into the body of every request that has a params object.
                params.put("apikey", apikey);
            } catch (JSONException e) {
                // this should never happen
                throw new RuntimeException(e);
            }
        }

        // the data center is the part of the key after the last dash
        int dash = apikey.lastIndexOf('-');
        // dash <= 0 rejects both a key with no dash (index -1) and a key that starts with one. For
        // example, abc123-us5 has its last dash at index 6 and gives the data center us5.
        if (dash <= 0) {
            throw new MailChimpApiException("Could not figure out the data center from API key. Are you sure this is a valid API key?");
        }
        String dataCenter = apikey.substring(dash + 1);

        // The host comes from the data center and the path from the method name plus .json, so
        // lists/list becomes lists/list.json; the result then passes through Constants.serverUrl
        // before use.
        String url = Constants.serverUrl(String.format(API_ENDPOINT_V2_0, dataCenter) + methodName + ".json");

        // An IOException from the client reaches the caller unchanged.
        String response = client.postJSON(url, params);

        // Only a reply that parses as a JSON object is inspected; a top-level array fails to parse
        // and falls through to the return. The MailChimpApiException thrown inside the try is not
        // a JSONException, so it is not caught here.
        try {
            JSONObject errorCheck = new JSONObject(response);

            // The exception message is "name: error", so callers can match on the error name. A
            // missing or non-integer "code" gives code 0.
            if (errorCheck.has("status") && errorCheck.getString("status").equals("error")) {
                throw new MailChimpApiException(errorCheck.optString("name") + ": " + errorCheck.optString("error"), errorCheck.optInt("code"));
            }
            // Because of this check, the has("error") tests in the public methods see no error
            // objects.
            if (errorCheck.has("error")) {
                // An error key without status error still throws, carrying the code when one is
                // present.
                throw new MailChimpApiException(errorCheck.getString("error"), errorCheck.optInt("code"));
            }
        } catch (JSONException e) {
            // not a JSON object; return the response as is
        }

        // The text is returned unparsed so each caller can read an object or an array, as its
        // endpoint requires.
        return response;
    }
}
