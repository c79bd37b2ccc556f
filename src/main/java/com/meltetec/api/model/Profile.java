/*
 * Filled by the generic pass, which sets these private fields by reflection, so they need no
 * setters; account_name and dc_unique_id map to accountName and dcUniqueId.
 */
package com.meltetec.api.model;

/**
 * The signed-in user, as users/profile returns it.
 */
public class Profile extends GenericJsonConverter {

    private String username;
    private String role;
    private String avatar;
    private String accountName;
    private String dcUniqueId;

    public String getUsername() {
        return username;
    }

    public String getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDcUniqueId() {
        return dcUniqueId;
    }
}
