package com.meltetec.api.oauth;

/**
 * The user signed in through OAuth: the access token and the account's metadata.
 */
public class LoginUser {

    public final String accessToken;
    public final String dc;
    public final String role;
    public final String accountName;

    public LoginUser(String accessToken, String dc, String role, String accountName) {
        this.accessToken = accessToken;
        this.dc = dc;
        this.role = role;
        this.accountName = accountName;
    }

    /**
     * The token with the data center appended, e.g. "abc123-us1", the form MailChimpApi takes.
     */
    public String getApiKey() {
        return accessToken + "-" + dc;
    }

    public String getRole() {
        return role;
    }
}
