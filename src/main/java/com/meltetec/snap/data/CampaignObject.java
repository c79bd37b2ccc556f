/*
 * Gson model of a campaign: its type string plus nested recipients, settings, tracking and social
 * card objects, each written under the snake_case key set by its annotation.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignObject {
  @SerializedName("type")
  private String campaignType;
  @SerializedName("recipients")
  private CampaignRecipients campaignRecipients;
  @SerializedName("settings")
  private CampaignSettings settings;
  @SerializedName("tracking")
  private CampaignTracking tracking;
  @SerializedName("social_card")
  private CampaignSocialCard socialCard;

  /**
   * All five parts are stored as given, and a null part stays null. By default Gson leaves null
   * fields out when it serializes.
   */
  public CampaignObject(String campaignType, CampaignRecipients campaignRecipients, CampaignSettings settings,
          CampaignTracking tracking, CampaignSocialCard socialCard) {
    this.campaignType = campaignType;
    this.campaignRecipients = campaignRecipients;
    this.settings = settings;
    this.tracking = tracking;
    this.socialCard = socialCard;
  }

  public String getCampaignType() {
    return campaignType;
  }

  public CampaignRecipients getCampaignRecipients() {
    return campaignRecipients;
  }

  public CampaignSettings getSettings() {
    return settings;
  }

  public CampaignSocialCard getSocialCard() {
    return socialCard;
  }
}
