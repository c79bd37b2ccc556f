/*
 * Loads one unsubscribe row: reason and reason_text through the generic pass, then the nested
 * member object through MemberInfo.fromJson.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member of reports/unsubscribes with the reason given.
 */
public class CampaignUnsubscribe extends GenericJsonConverter {

    public MemberInfo member;
    public String reason;
    public String reasonText;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // member is skipped here and built below; a missing member leaves the field null.
        populateObjectFromJson(this, json, true, "member");
        member = MemberInfo.fromJson(json.optJSONObject("member"));
    }
}
