/*
 * Filled by the generic pass; the campaign_data object is kept as the raw JSONObject in
 * campaignData, since the field's type matches the value.
 */
package com.meltetec.api.model;

import org.json.JSONObject;

/**
 * One event of vip/activity.
 */
public class VipActivity extends GenericJsonConverter {

    public String action;
    public String timestamp;
    public String url;
    public String uniqueId;
    public String title;
    public String listName;
    public String email;
    public JSONObject campaignData;
}
