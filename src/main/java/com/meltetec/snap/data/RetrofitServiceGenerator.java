package com.meltetec.snap.data;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.meltetec.api.Constants;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services: Gson on OkHttp. Gson leaves null fields out of request bodies. Every
 * base URL goes through the server setting.
 */
public class RetrofitServiceGenerator {

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Gson gson = new Gson();

    /**
     * Throws IllegalArgumentException when baseUrl cannot be used as a base URL.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        return createService(serviceClass, baseUrl, httpClient);
    }

    /**
     * Every request carries an HTTP Basic Authorization header for username and password.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl, String username, String password) {
        final String credentials = Credentials.basic(username, password);
        OkHttpClient client = httpClient.newBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .header("Authorization", credentials)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        return createService(serviceClass, baseUrl, client);
    }

    /**
     * Version 2.0 calls carry the API key in the request itself.
     */
    public static MailChimpWebService createMailChimpWebService(String dc) {
        return createService(MailChimpWebService.class, String.format(MailChimpWebService.BASE_URI, dc));
    }

    /**
     * Version 3.0 calls authenticate with HTTP Basic: any user name, the API key as password.
     */
    public static MailChimpV3WebService createMailChimpV3WebService(String apiKey, String dc) {
        return createService(MailChimpV3WebService.class, String.format(MailChimpV3WebService.BASE_URI, dc),
                "snap", apiKey);
    }

    private static <S> S createService(Class<S> serviceClass, String baseUrl, OkHttpClient client) {
        String url = Constants.serverUrl(baseUrl);
        // Retrofit rejects a base URL whose path does not end in "/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                // Callbacks run on the main thread, as Retrofit does on Android's own VM.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(serviceClass);
    }
}
