package com.meltetec.mcapp.accounts;

import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.meltetec.mcapp.MCApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An activity that works on behalf of one account: the "account" extra, or the current account
 * when the extra is absent.
 */
public class AccountActivity extends AppCompatActivity implements AccountInterface {

    public static final String EXTRA_ACCOUNT = "account";

    /**
     * Appends the URL-encoded account to base, so it becomes the path segment after the table
     * name. appendPath escapes it once more for the URI, so the segment read back is the
     * URL-encoded account, which the provider decodes again with URLDecoder.
     */
    public static Uri createUri(Uri base, String account) {
        String encoded;
        try {
            encoded = URLEncoder.encode(account, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return base.buildUpon().appendPath(encoded).build();
    }

    @Override
    public void setAccount(String accountId) {
        getIntent().putExtra(EXTRA_ACCOUNT, accountId);
    }

    @Override
    public String getAccount() {
        String account = getIntent() != null ? getIntent().getStringExtra(EXTRA_ACCOUNT) : null;
        if (account == null) {
            account = MCApplication.getCurrentAccount();
        }
        return account;
    }

    public Uri createAccountUri(Uri base) {
        return createUri(base, getAccount());
    }
}
