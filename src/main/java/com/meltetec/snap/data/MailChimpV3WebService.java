/*
 * Retrofit interface for version 3.0 of the campaign API: template default content, campaign
 * creation and patching, content upload and fetch, test sends and the final send. Every method
 * except createCampaign and getTemplateContent addresses an existing campaign by an id in the
 * path.
 */
package com.meltetec.snap.data;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MailChimpV3WebService {

    /**
     * Holds one %s slot, so it must be formatted before it can serve as a base URL.
     */
    String BASE_URI = "https://%s.api.meltetec.com/";

    /**
     * Each path begins with a slash, so Retrofit resolves it from the host root and ignores any
     * path in the base URL.
     */
    @GET("/3.0/templates/{template_id}/default-content")
    Call<TemplateContentResponse> getTemplateContent(
            @Path("template_id") String templateId);

    @POST("/3.0/campaigns")
    Call<CampaignResponse> createCampaign(
            @Body CampaignObject campaign);

    @PATCH("/3.0/campaigns/{campaign_id}")
    Call<CampaignResponse> patchCampaign(
            @Path("campaign_id") String campaignId,
            @Body CampaignObject changes);

    @PUT("/3.0/campaigns/{campaign_id}/content")
    Call<Void> postCampaignContent(
            @Path("campaign_id") String campaignId,
            @Body CampaignContent content);

    @GET("/3.0/campaigns/{campaign_id}/content")
    Call<CampaignContentResponse> getCampaignContent(
            @Path("campaign_id") String campaignId);

    @POST("/3.0/campaigns/{campaign_id}/actions/test")
    Call<Void> sendTest(
            @Path("campaign_id") String campaignId,
            @Body SendTestRequest json);

    @POST("/3.0/campaigns/{campaign_id}/actions/send")
    Call<Void> sendCampaign(
            @Path("campaign_id") String campaignId);
}
