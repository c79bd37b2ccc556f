/*
 * Gson model of a campaign's recipients: a list id and optional segment options.
 */
package com.meltetec.snap.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class CampaignRecipients {
  @SerializedName("list_id")
  private String listId;
  @SerializedName("segment_opts")
  private JsonObject segmentOpts;

  public CampaignRecipients(String listId, JsonObject segmentOpts) {
    this.listId = listId;
    this.segmentOpts = segmentOpts;
  }

  public String getListId() {
    return listId;
  }

  public JsonObject getSegmentOpts() {
    return segmentOpts;
  }
}
