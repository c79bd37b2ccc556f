package com.meltetec.api;

import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's image gallery, through the 2.0 gallery methods.
 */
public class Gallery {

    /**
     * @param opts paging options, e.g. {"start": page, "limit": 100}
     * @return the reply, whose "data" array holds the images
     */
    public static JSONObject listGalleryImages(String apikey, JSONObject opts) throws IOException, MailChimpApiException, JSONException {
        JSONObject params = new JSONObject();
        params.put("opts", opts);
        return new JSONObject(new MailChimpApi(apikey).executeMethod("gallery/list", params));
    }

    /**
     * Uploads a PNG, sent base64-encoded.
     *
     * @return the reply, whose "full" is the image's URL
     */
    public static JSONObject uploadImage(String apikey, String name, byte[] png) throws MailChimpApiException, IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("name", name);
        params.put("image", Base64.encodeToString(png, Base64.NO_WRAP));
        return new JSONObject(new MailChimpApi(apikey).executeMethod("gallery/upload", params));
    }
}
