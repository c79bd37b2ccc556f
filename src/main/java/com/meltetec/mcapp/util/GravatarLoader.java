/*
 * Builds a Gravatar avatar URL from an email address and loads that image into an ImageView with
 * Picasso. The URL carries the zero-padded MD5 hex of the lowercased email and the requested size.
 * loadFromEmail hands it to Picasso with a placeholder resource shown until the image arrives.
 */
package com.meltetec.mcapp.util;

import android.content.Context;
import android.widget.ImageView;

import com.meltetec.api.Constants;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GravatarLoader {
    public static String getGravatarUrl(String email, int size) {

        // Convert email to md5_hex
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Lowercased with a fixed locale so the hash does not depend on the device language.
        md.update(email.toLowerCase(Locale.US).getBytes());
        // Zero-padded to the full 32 hex digits of an MD5 hash
        String md5_hex = String.format("%032x", new BigInteger(1, md.digest()));

        return Constants.serverUrl("http://www.gravatar.com/avatar/" +
                md5_hex +
                "?s=" +
                size +
                "&d=404");
    }

    public static void loadFromEmail(Context context, String email, ImageView imageView, int placeholder, int size) {
        String gravatarURL = getGravatarUrl(email, size);

        Picasso.with(context)
                .load(gravatarURL)
                .placeholder(placeholder)
                .into(imageView);
    }
}
