package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member of reports/opened and how many times the member opened the campaign.
 */
public class CampaignOpens extends GenericJsonConverter {

    public MemberInfo member;
    public int opens;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "member");
        member = MemberInfo.fromJson(json.optJSONObject("member"));
    }
}
