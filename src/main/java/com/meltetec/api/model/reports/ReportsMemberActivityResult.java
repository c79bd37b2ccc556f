/*
 * Parses the reports/member-activity reply: populateObjectFromJson fills the count and error
 * fields, and the data array is then turned into MemberActivity objects.
 */
package com.meltetec.api.model.reports;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of reports/member-activity: the counts, the errors and each member's activity.
 */
public class ReportsMemberActivityResult extends GenericJsonConverter {

    public int successCount;
    public int errorCount;
    public JSONArray errors;
    public List<MemberActivity> data;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "data");

        // optJSONArray gives null when data is missing or is not an array, and then data keeps its
        // earlier value, which is null unless set before.
        JSONArray dataJson = json.optJSONArray("data");
        if (dataJson != null) {
            data = extractObjectsFromArray(MemberActivity.class, dataJson);
        }
    }
}
