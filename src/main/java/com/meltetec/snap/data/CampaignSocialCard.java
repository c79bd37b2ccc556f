/*
 * Holds the image URL, description and title of a campaign's social card. The @SerializedName keys
 * give the snake_case JSON names that Gson reads and writes.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignSocialCard {

  @SerializedName("image_url")
  private String imageUrl;
  @SerializedName("description")
  private String description;
  @SerializedName("title")
  private String title;

  public CampaignSocialCard(String imageUrl, String description, String title) {
    this.imageUrl = imageUrl;
    this.description = description;
    this.title = title;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }
}
