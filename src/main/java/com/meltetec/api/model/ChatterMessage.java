/*
 * Filled only by the generic pass: keys such as list_id and update_time land in listId and
 * updateTime.
 */
package com.meltetec.api.model;

/**
 * One item of helper/chimp-chatter.
 */
public class ChatterMessage extends GenericJsonConverter {

    public String message;
    public String type;
    public String url;
    public String listId;
    public String campaignId;
    public String updateTime;
}
