package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * One tracked url of reports/clicks, with its A/B split counts.
 */
public class CampaignClick extends GenericJsonConverter {

    public String url;
    public int tid;
    public int clicks;
    public int clicksA;
    public int clicksB;
    public int unique;
    public int uniqueA;
    public int uniqueB;
}
