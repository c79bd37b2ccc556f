package com.meltetec.mcapp.accounts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A support Fragment that works on behalf of the account in its "account" argument.
 */
public class AccountSupportFragment extends Fragment {

    public static final String ARG_ACCOUNT = "account";

    public String getAccount() {
        Bundle args = getArguments();
        return args != null ? args.getString(ARG_ACCOUNT) : null;
    }
}
