package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * One comment, or reply to a comment, on a campaign.
 */
public class Comment extends GenericJsonConverter {

    public String id;
    public String message;
    public String author;
    public String created;
    public boolean resolved;
}
