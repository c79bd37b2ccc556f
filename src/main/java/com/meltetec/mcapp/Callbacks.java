package com.meltetec.mcapp;

import android.accounts.Account;

/**
 * Callbacks used during sign-in/account management
 */
public class Callbacks {
    /**
     * Callback for when an account has been selected.
     */
    public interface AccountSelectedCallback {
        public void onAccountSelected(Account account);
    }

    /**
     * Callback for when a sign-in has completed.
     */
    public interface MCSignInCallback {
        /**
         * accountName is the "authAccount" value from the authenticator's result. Callers can turn
         * it back into an Account with getSystemAccount.
         */
        public void onSignedIn(String accountName);
    }

    /**
     * Callback for when an auth token has been received.
     */
    public interface MCAuthTokenCallback {
        /**
         * accountName and authToken are read from the result bundle and may be null if the
         * authenticator leaves them out.
         */
        public void onReceiveAuthToken(String accountName, String authToken);
    }
}
