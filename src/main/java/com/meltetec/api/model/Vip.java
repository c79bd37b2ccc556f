package com.meltetec.api.model;

/**
 * One VIP member, as vip/members returns it.
 */
public class Vip extends GenericJsonConverter {

    public String id;
    public int leid;
    public String email;
    public String listId;
    public String listName;
    public int memberRating;
}
