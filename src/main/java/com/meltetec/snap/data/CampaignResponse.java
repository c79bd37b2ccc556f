/*
 * Gson model of a returned campaign: its id, archive URL and recipients.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignResponse {

  @SerializedName("id")
  private String id = "";
  @SerializedName("archive_url")
  private String archiveUrl = "";
  @SerializedName("recipients")
  private CampaignRecipients recipients;

  public String getId() {
    return id;
  }

  public String getArchiveUrl() {
    return archiveUrl;
  }

  public CampaignRecipients getRecipients() {
    return recipients;
  }
}
