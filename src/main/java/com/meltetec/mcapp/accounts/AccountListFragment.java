package com.meltetec.mcapp.accounts;

import android.app.ListFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * A ListFragment that works on behalf of the account in its "account" argument.
 */
public class AccountListFragment extends ListFragment implements AccountInterface {

    public static final String ARG_ACCOUNT = "account";

    /**
     * Stores the account in the arguments and calls onAccountChanged when it differs from the
     * previous one.
     */
    @Override
    public void setAccount(String accountId) {
        String old = getAccount();
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(ARG_ACCOUNT, accountId);
        if (!TextUtils.equals(old, accountId)) {
            onAccountChanged(accountId);
        }
    }

    @Override
    public String getAccount() {
        Bundle args = getArguments();
        return args != null ? args.getString(ARG_ACCOUNT) : null;
    }

    public Uri createAccountUri(Uri base) {
        return AccountActivity.createUri(base, getAccount());
    }

    /**
     * Called by setAccount when the account changes. Does nothing by default.
     */
    protected void onAccountChanged(String account) {
    }
}
