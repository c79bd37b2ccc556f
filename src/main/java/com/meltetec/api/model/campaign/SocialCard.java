package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * The social card of a campaign: the image, description and title shown when it is shared.
 */
public class SocialCard extends GenericJsonConverter {

    public String imageUrl;
    public String description;
    public String title;
}
