/*
 * Retrofit interface for version 2.0 calls: a member search sent as a request body, and campaign
 * content fetched with the key passed as a query parameter.
 */
package com.meltetec.snap.data;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MailChimpWebService {

    String BASE_URI = "https://%s.api.meltetec.com/";

    /**
     * Returns the body unparsed, so the caller reads and closes it.
     */
    @POST("/2.0/helper/search-members")
    Call<ResponseBody> searchMembers(
            @Body SearchRequest request);

    @GET("/2.0/campaigns/content")
    Call<V2CampaignContentResponse> getCampaignContent(
            @Query("apikey") String apiKey,
            @Query("cid") String cid);
}
