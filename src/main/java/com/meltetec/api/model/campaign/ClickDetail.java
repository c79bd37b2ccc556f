/*
 * Loads a click-detail reply: total through the generic pass, and each element of the data array
 * into a MemberClicks holding its member and click count.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The members who clicked one url, as reports/click-detail returns them.
 */
public class ClickDetail extends GenericJsonConverter {

    public int total;
    public List<MemberClicks> data;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "data");

        // With no data array the list stays null rather than empty, so callers must check for
        // null.
        JSONArray dataJson = json.optJSONArray("data");
        if (dataJson != null) {
            data = extractObjectsFromArray(MemberClicks.class, dataJson);
        }
    }

    public static class MemberClicks extends GenericJsonConverter {

        public MemberInfo member;
        public int clicks;

        @Override
        public void loadFromJson(JSONObject json) throws JSONException {
            // The member object is built by MemberInfo.fromJson; clicks comes from the generic
            // pass.
            populateObjectFromJson(this, json, true, "member");
            member = MemberInfo.fromJson(json.optJSONObject("member"));
        }
    }
}
