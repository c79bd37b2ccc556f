/*
 * Loads one search hit: snippet through the generic pass, then the nested campaign object through
 * the Campaign model's own loadFromJson.
 */
package com.meltetec.api.model;

import com.meltetec.api.model.campaign.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One result of helper/search-campaigns: the campaign and the text snippet that matched.
 */
public class CampaignSearchResult extends GenericJsonConverter {

    public Campaign campaign;
    public String snippet;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "campaign");

        // A missing or non-object campaign key leaves the field null.
        JSONObject campaignJson = json.optJSONObject("campaign");
        if (campaignJson != null) {
            campaign = new Campaign();
            campaign.loadFromJson(campaignJson);
        }
    }
}
