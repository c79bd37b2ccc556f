/*
 * Holds a campaign parsed from one JSON object. loadFromJson runs the generic populate with the
 * enumerated and nested keys excluded, then fills those by hand. The status is upper-cased into
 * the enum, the type string is mapped to Type, type_opts is copied into an array and analytics is
 * reduced to a flag. The recipients, tracking and settings objects are merged into this object's
 * own fields. The summary, social card, report summary, delivery status and variate settings each
 * get their own object and loadFromJson call when present. The getters mostly return fields, but
 * the send and create times are parsed from strings on every call.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.Constants;
import com.meltetec.api.model.GenericJsonConverter;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign extends GenericJsonConverter {

    /**
     * Set from the lowercase JSON type strings in loadFromJson; for example, absplit maps to
     * AB_SPLIT and variate-child maps to VARIATE_CHILD.
     */
    public enum Type {
        REGULAR,
        PLAIN_TEXT,
        AB_SPLIT,
        RSS,
        INSPECTION,
        AUTO,
        AUTOMATION,
        VARIATE,
        VARIATE_CHILD,
    }

    /**
     * Filled by upper-casing the JSON status, so sent becomes SENT; a string that matches no
     * constant makes valueOf throw.
     */
    public enum Status {
        SENT,
        SENDING,
        SCHEDULE,
        PAUSED,
        SAVE;
    }


    public String id;

    public Type type;
    public String title;
    public String fromName;
    public String fromEmail;
    public Status status;
    /**
     * Kept as the raw string; getSendTime parses it with Constants.CAMPAIGN_TIME_FMT each time it
     * is called.
     */
    public String sendTime;

    public String parentId;
    public boolean isChild;
    public boolean authenticate;

    public boolean autoFooter;
    public String autoFbPost;
    public boolean autoTweet;

    public boolean opens;
    public String createTime;

    public boolean ecomm360;
    public String contentType;

    public String archiveUrl;
    public Date contentUpdatedTime;
    public String listId;
    /**
     * Kept as raw JSON; isUsingSegment counts it as a segment only when it holds at least one key.
     */
    public JSONObject segmentOpts;
    public String segmentText;
    public boolean textClicks;
    public String toName;
    public int testsSent;
    public int testsRemain;
    public boolean timewarp;
    public String subjectLine;
    public String[] typeOpts;
    public CampaignStats summary;
    public boolean inlineCss;
    public int webId;
    public int folderId;
    public boolean htmlClicks;
    public int emailsSent;
    public boolean analytics;
    public String analyticsTag;
    public int templateId;
    public String timewarpSchedule;
    public SocialCard socialCard;
    public String archiveUrlLong;
    public int commentsTotal;
    public int commentsUnread;
    public DeliveryStatus deliveryStatus;
    /**
     * A boolean separate from the segmentText string above, read by isSegementText.
     */
    public boolean segementText;
    public ReportSummary reportSummary;
    public VariateSettings variateSettings;

    public  Campaign()
    {

    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // Keys after the flag are left out of the generic pass, and most of them are read by hand
        // below.
        populateObjectFromJson(this, json, true, "status", "typeOpts", "analytics","recipients", "settings", "deliveryStatus", "reportSummary", "variateSettings", "segmentOpts", "tracking", "type", "summary", "socialCard", "children");

        if(json.has("status")){
            // An empty status string leaves status null instead of reaching valueOf.
            if(json.getString("status").length() > 0){
                this.status = Status.valueOf(json.getString("status").toUpperCase(Locale.US));
            }
        }

        // getString throws if type is missing. A value that matches none of the strings below
        // leaves type null; for example, a type of other falls through every branch.
        String t = json.getString("type");
        if(t.equals("absplit")){
            this.type = Type.AB_SPLIT;
        } else if (t.equals("auto")){
            this.type = Type.AUTO;
        } else if (t.equals("inspection")){
            this.type = Type.INSPECTION;
        } else if (t.equals("plaintext")){
            this.type = Type.PLAIN_TEXT;
        } else if (t.equals("regular")){
            this.type = Type.REGULAR;
        } else if (t.equals("rss")){
            this.type = Type.RSS;
        } else if (t.equals("automation")){
            this.type = Type.AUTOMATION;
        } else if (t.equals("variate")){
            this.type = Type.VARIATE;
        } else if (t.equals("variate-child")){
            this.type = Type.VARIATE_CHILD;
        }


        // An absent or non-array type_opts leaves typeOpts null; otherwise each element is copied
        // as a string, in order.
        JSONArray typeOptsArray = json.optJSONArray("type_opts");
        if(typeOptsArray != null){
            int len = typeOptsArray.length();
            this.typeOpts = new String[len];
            for(int i =0; i < len; i++){
                this.typeOpts[i] = typeOptsArray.getString(i);
            }
        }

        this.segmentOpts = json.optJSONObject("segment_opts");

        // optString returns an empty string for a missing key, so only the exact value google sets
        // the flag, and anything else clears it.
        String analytics = json.optString("analytics");
        if(analytics != null && analytics.equals("google") ){
            this.analytics = true;
        } else {
            this.analytics = false;
        }

        // The recipients, tracking and settings objects are not kept as separate objects. Their
        // keys are populated straight into this campaign's own fields, in that order.
        JSONObject recipients = json.optJSONObject("recipients");
        if(recipients != null){
            populateObjectFromJson(this, recipients, true);
        }

        JSONObject tracking = json.optJSONObject("tracking");
        if(tracking != null){
            populateObjectFromJson(this, tracking, true);
        }

        if(json.has("summary")){
            // A summary whose string form is [] is skipped and leaves summary null; any other
            // summary value is read as an object.
            if(!json.getString("summary").equals("[]")){
                summary = new CampaignStats();
                summary.loadFromJson(json.getJSONObject("summary"));
            }
        }

        // isNull is true for a missing key as well as for JSON null, so either case leaves
        // socialCard null.
        if(!json.isNull("social_card")) {
            socialCard = new SocialCard();
            socialCard.loadFromJson(json.getJSONObject("social_card"));
        }

        JSONObject settings = json.optJSONObject("settings");
        if(settings != null){
            populateObjectFromJson(this, settings, true);
        }

        // Each of these three nested values is optional, and a missing or non-object value leaves
        // its field null.
        JSONObject reportSummary = json.optJSONObject("report_summary");
        if(reportSummary != null){
            this.reportSummary = new ReportSummary();
            this.reportSummary.loadFromJson(reportSummary);
        }

        JSONObject deliveryStatus = json.optJSONObject("delivery_status");
        if(deliveryStatus != null){
            this.deliveryStatus = new DeliveryStatus();
            this.deliveryStatus.loadFromJson(deliveryStatus);
        }

        JSONObject variateSettings = json.optJSONObject("variate_settings");
        if(variateSettings != null){
            this.variateSettings = new VariateSettings();
            this.variateSettings.loadFromJson(variateSettings);
        }
    }

    public String getId() {
        return id;
    }

    public String getListId() {
        return listId;
    }

    public String getTitle() {
        return title;
    }

    public int getEmailsSent() {
        return emailsSent;
    }

    /**
     * True whenever a send time string exists, even when getSendTime cannot parse it and returns
     * null.
     */
    public boolean hasSendTime() {
        return sendTime != null;
    }

    /**
     * Returns null when there is no sendTime or it cannot be parsed. hasSendTime tells whether there
     * is a string to parse at all.
     */
    public Date getSendTime() {
        Date dt = null;

        try {
            dt = sendTime == null ? null : Constants.CAMPAIGN_TIME_FMT.parse(sendTime);
        } catch (ParseException e) {
            // Tant pis
        }

        return dt;
    }

    public int getWebId() {
        return webId;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getContentType() {
        return contentType;
    }

    public Type getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getToName() {
        return toName;
    }

    public String getSubject() {
        return subjectLine;
    }

    public Date getCreateTime() {
        Date dt = null;

        try {
            // Parses createTime each time it is called, and a ParseException gives null.
            dt = Constants.CAMPAIGN_TIME_FMT.parse(createTime);
        } catch (ParseException e) {
            // Tant pis
        }

        return dt;
    }

    public Date getContentUpdatedTime() {
        return contentUpdatedTime;
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public boolean isInlineCss() {
        return inlineCss;
    }

    public boolean isAnalytics() {
        return analytics;
    }

    public String getAnalyticsTag() {
        return analyticsTag;
    }

    public boolean isEmailAuthenticationEnabled() {
        return authenticate;
    }

    public boolean isEcomm360() {
        return ecomm360;
    }

    public boolean isAutoTweet() {
        return autoTweet;
    }

    public String getAutoFbPost() {
        return autoFbPost;
    }

    public boolean isAutoFooter() {
        return autoFooter;
    }

    public boolean isTimewarp() { return timewarp; }

    public String getTimewarpSchedule() {
        return timewarpSchedule;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isHtmlClickTrackingEnabled() {
        return htmlClicks;
    }

    public boolean isTextClicksTrackingEnabled() {
        return textClicks;
    }

    public boolean isOpenTrackingEnabled() {
        return opens;
    }

    public String getSegmentText() {
        return segmentText;
    }

    public JSONObject getSegmentOpts() {
        return segmentOpts;
    }

    public String[] getTypeOpts() {
        return typeOpts;
    }

    /**
     * True only for a non-null segment object with at least one key, so an empty {} counts as no
     * segment.
     */
    public boolean isUsingSegment() {
        return ((segmentOpts != null) && (segmentOpts.length() > 0));
    }

    /**
     * Returns the same object as getSummary; it is null when summary was absent or [].
     */
    public CampaignStats getCampaignStats() {
        return summary;
    }

    /**
     * This getter and the isHtmlClicks, isTextClicks and isOpens getters return the same fields as
     * isEmailAuthenticationEnabled and the three tracking getters above.
     */
    public boolean isAuthenticate() {
        return authenticate;
    }

    public boolean isHtmlClicks() {
        return htmlClicks;
    }

    public boolean isTextClicks() {
        return textClicks;
    }

    public boolean isOpens() {
        return opens;
    }

    // Dans summary
    public CampaignStats getSummary() {
        return summary;
    }

    public boolean isChild() {
        return isChild;
    }

    public int getTestsSent() {
        return testsSent;
    }

    public int getTestRemain() {
        return testsRemain;
    }

    public int getCommentsTotal() {
        return commentsTotal;
    }

    public int getCommentsUnread() {
        return commentsUnread;
    }

    public SocialCard getSocialCard() {
        return socialCard;
    }

    public boolean isSegementText() {
        return segementText;
    }

    public ReportSummary getReportSummary() {
        return reportSummary;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public VariateSettings getVariateSettings() {
        return variateSettings;
    }

}
