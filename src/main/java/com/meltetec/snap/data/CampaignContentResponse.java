/*
 * Gson model holding the HTML string read from the "html" key.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignContentResponse {
  @SerializedName("html")
  String html;

  public String getHtml() {
    return html;
  }
}
