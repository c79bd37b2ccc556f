/*
 * Gson model of campaign tracking options, holding one flag serialized as "ecomm360".
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class CampaignTracking {

  @SerializedName("ecomm360")
  private boolean ecomm;

  public CampaignTracking(boolean ecomm) {
    this.ecomm = ecomm;
  }

  public boolean isEcomm() {
    return ecomm;
  }
}
