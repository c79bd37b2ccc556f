/*
 * Retrofit interface that posts one entry to a feedback form as URL-encoded fields. It sends
 * device, app version, email and message under the form's numbered field keys.
 */
package com.meltetec.snap.data;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WufooWebService {

    String BASE_URI = "https://forms.example/";

    String USERNAME = "YOUR_WUFOO_API_KEY",
            PASSWORD = "YOUR_WUFOO_PASSWORD";

    /**
     * The leading slash resolves the path from the host root of BASE_URI.
     */
    @POST("/api/v3/forms/app-feedback-form/entries.json")
    @FormUrlEncoded
    Call<ResponseBody> postFormEntry(
            @Field("Field2") String device,
            @Field("Field4") String version,
            @Field("Field6") String email,
            @Field("Field8") String message);

}
