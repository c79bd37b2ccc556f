/*
 * Loads one lists/list entry: scalar keys through the generic pass, such as web_id into webId and
 * list_rating into listRating, then the stats object into a ListStats filled the same way. The
 * getters only return what loadFromJson set.
 */
package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list of lists/list. Its stats object is loaded into its own model.
 */
public class MailingList extends GenericJsonConverter {

    public String id;
    public int webId;
    public String name;
    public String dateCreated;
    public String defaultFromName;
    public String defaultFromEmail;
    public String defaultSubject;
    public String defaultLanguage;
    public double listRating;
    public String subscribeUrlShort;
    public String subscribeUrlLong;
    public String visibility;
    public ListStats stats;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // stats is read by hand below; modules is skipped too and has no field here, so the
        // lenient pass would drop it anyway.
        populateObjectFromJson(this, json, true, "stats", "modules");

        JSONObject statsJson = json.optJSONObject("stats");
        // A missing or non-object stats leaves the field null, so callers of getStats must handle
        // null.
        if (statsJson != null) {
            stats = new ListStats();
            stats.loadFromJson(statsJson);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDefaultFromName() {
        return defaultFromName;
    }

    public String getDefaultFromEmail() {
        return defaultFromEmail;
    }

    public ListStats getStats() {
        return stats;
    }

    /**
     * The counts and rates of a list.
     */
    public static class ListStats extends GenericJsonConverter {

        /**
         * Counts stay 0 and rates stay 0.0 when their key is absent or null, as the generic pass
         * leaves primitives at their default.
         */
        public int memberCount;
        public int unsubscribeCount;
        public int cleanedCount;
        public int memberCountSinceSend;
        public int unsubscribeCountSinceSend;
        public int cleanedCountSinceSend;
        public int campaignCount;
        public int groupingCount;
        public int groupCount;
        public int mergeVarCount;
        public double avgSubRate;
        public double avgUnsubRate;
        public double targetSubRate;
        public double openRate;
        public double clickRate;

        public int getMemberCount() {
            return memberCount;
        }
    }
}
