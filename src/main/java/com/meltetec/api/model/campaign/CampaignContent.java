package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * The content of a campaign, as campaigns/content returns it.
 */
public class CampaignContent extends GenericJsonConverter {

    public String html;
    public String text;
}
