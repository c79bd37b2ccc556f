/*
 * Declares a setter and getter pair for an account identifier string.
 */
package com.meltetec.mcapp.accounts;

public interface AccountInterface {
    void setAccount(String accountId);
    String getAccount();
}
