/*
 * Gson fills the html field from the reply's html key.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class V2CampaignContentResponse {
    @SerializedName("html")
    String html;

    public String html() {
        return html;
    }
}
