/*
 * Loads an activity reply in two passes: the member's email, euid and leid come from the nested
 * email object, and each activity element becomes an Activity.
 */
package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity of one member: the member's ids from the "email" object and the events.
 */
public class MemberActivity extends GenericJsonConverter {

    public String email;
    public String euid;
    public int leid;
    public List<Activity> activity;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // The top-level email key holds an object, so it is skipped here; the pass below copies
        // that object's email, euid and leid keys into this model's fields.
        populateObjectFromJson(this, json, true, "email", "activity");

        JSONObject emailJson = json.optJSONObject("email");
        if (emailJson != null) {
            populateObjectFromJson(this, emailJson, true);
        }

        JSONArray activityJson = json.optJSONArray("activity");
        if (activityJson != null) {
            // Activity is static, so each element is built with its no-argument constructor and
            // filled by the generic pass.
            activity = extractObjectsFromArray(Activity.class, activityJson);
        }
    }

    public static class Activity extends GenericJsonConverter {

        public String action;
        public String timestamp;
        public String url;
        public String ip;
        public String type;
        public String campaignId;
        public JSONObject campaignData;
    }
}
