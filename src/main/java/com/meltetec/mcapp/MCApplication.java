package com.meltetec.mcapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.meltetec.api.MailChimpApi;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.api.model.Profile;
import com.meltetec.mcapp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application which can authenticate with the MailChimp Android app in order to share
 * API keys between apps (SSO eat your heart out)
 */
public class MCApplication extends Application {
    /**
     * This prefixes all three preference file names and sets the log tag, so changing it makes
     * previously stored accounts unreachable.
     */
    private final String APP_NAME;
    private static final String CURRENT_ACCOUNT = "current_account";

    /**
     * These are only set in onCreate, so any static helper called before then throws a
     * NullPointerException.
     */
    private static SharedPreferences preferences, accounts, userIdLookup;
    private static MCApplication instance;

    /**
     * Base constructor for a MCApplication.
     *
     * @param appName The name of the app for use with accounts and logs.
      */
    public MCApplication(String appName) {
        APP_NAME = appName;
    }

    /**
     * Initializes the application with the correct accounts and preferences.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setLogTag(APP_NAME);
        // preferences holds the "accounts" name set and the current account, accounts maps a name
        // to a JSON record, and userIdLookup maps a dc_unique_id to a name. For appName "foo" the
        // files are "foo_preferences", "foo_accounts" and "foo_user_id_lookup".
        preferences = getSharedPreferences(APP_NAME + "_preferences", MODE_PRIVATE);
        accounts = getSharedPreferences(APP_NAME + "_accounts", MODE_PRIVATE);
        userIdLookup = getSharedPreferences(APP_NAME + "_user_id_lookup", MODE_PRIVATE);
        // This is published only after the preference files are open, so static helpers that use
        // instance find them ready.
        instance = this;
    }

    /**
     * Sign into MailChimp via the MailChimp authenticator.
     *
     * @param activity The activity to display from.
     * @param multipleAccounts True to allow adding multiple accounts.
     * @param callback The callback for sign-in result.
     */
    public static void signInToMailChimp(final Activity activity, boolean multipleAccounts, final Callbacks.MCSignInCallback callback) {
        Bundle opts = new Bundle();
        // This option is passed through to the authenticator in the addAccount options bundle.
        opts.putBoolean("multiple_accounts", multipleAccounts);
        AccountManager accountManager = AccountManager.get(activity);
        // Passing the activity lets AccountManager start the authenticator's UI itself. A null
        // handler means the callback runs on the main thread, which the dialogs below require.
        accountManager.addAccount("com.meltetec", "apikey", null, opts, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    // callback must be non-null, because a sign-in that succeeds always calls it.
                    callback.onSignedIn(result.getString("authAccount"));
                } catch (AuthenticatorException e) {
                    // An AuthenticatorException is explained to the user in this order: app
                    // missing, app too old, or incompatible. The install check must come first,
                    // because getMailChimpVersionCode returns 0 when the app is absent and would
                    // otherwise show the update dialog.
                    if(!isMailChimpInstalled()) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.dialog_title_install_mailchimp)
                                .setMessage(R.string.dialog_message_install_mailchimp)
                                .setPositiveButton(R.string.dialog_button_install, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The market scheme opens the Play Store app. The web
                                            // URL is the fallback when no activity handles it.
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltetec.mailchimp")));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.meltetec.mailchimp")));
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else if(getMailChimpVersionCode() < 17) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.dialog_title_update_mailchimp)
                                .setMessage(R.string.dialog_message_update_mailchimp)
                                .setPositiveButton(R.string.dialog_button_update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltetec.mailchimp")));
                                        } catch (ActivityNotFoundException anfe) {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.meltetec.mailchimp")));
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.dialog_title_error)
                                .setMessage(R.string.dialog_message_not_compatible)
                                .setNegativeButton(android.R.string.ok, null)
                                .show();
                    }
                } catch (OperationCanceledException e) {
                    // The operation was cancelled by the user.
                } catch (IOException e) {
                    // An I/O failure is only logged, and the callback is not called.
                    Logger.e("Couldn't sign in to MailChimp", e);
                }
            }
        }, null);
    }

    /**
     * Get the authtoken for a MailChimp account.
     *
     * @param activity The activity to send the result to.
     * @param account The account to get the authtoken for.
     * @param callback The callback to receive the token.
     */
    public static void getAuthToken(@NonNull final Activity activity, Account account, final Callbacks.MCAuthTokenCallback callback) {
        // The application context is used for AccountManager, and the activity is used only to
        // launch any prompt the authenticator needs.
        AccountManager.get(instance).getAuthToken(account, "apikey", null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    String accountName = bundle.getString("authAccount");
                    String authToken = bundle.getString("authtoken");
                    callback.onReceiveAuthToken(accountName, authToken);
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    // On any failure the callback is never invoked, so callers get no signal.
                    Logger.e("Unable to authenticate", e);
                }
            }
        }, null);
    }

    /**
     * Show an AlertDialog that allows users to select from available MailChimp accounts
     * @param activity The activity to display the dialog for.
     * @param allowAddAccount true to show an "Add account" option.
     * @param callback The callback for when an account has been selected.
     * @return A reference to an AlertDialog (null if the add account wizard is shown)
     */
    public static AlertDialog chooseAccounts(final Activity activity, final boolean allowAddAccount, final Callbacks.AccountSelectedCallback callback) {
        // Names are added in the same order as androidAccounts, so a dialog index maps straight to
        // a list index.
        ArrayList<String> accountArrayList = new ArrayList<String>();
        final List<Account> androidAccounts = getSystemAccounts();
        for(Account account : androidAccounts) {
            accountArrayList.add(account.name);
        }
        final String[] accounts;
        AlertDialog dialog = null;
        // With no system accounts, sign-in starts at once and this method returns null instead of
        // a dialog.
        if(accountArrayList.isEmpty()) {
            signInToMailChimp(activity, true, new Callbacks.MCSignInCallback() {
                @Override
                public void onSignedIn(String account) {
                    // getSystemAccount returns null if no account with that name is found.
                    callback.onAccountSelected(getSystemAccount(account));
                }
            });
        } else {
            if(allowAddAccount) {
                // "Add account" is appended last, so it always takes the final index.
                accountArrayList.add(activity.getString(R.string.add_account));
            }
            accounts = accountArrayList.toArray(new String[0]);
            dialog = new AlertDialog.Builder(activity)
                    .setItems(accounts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With two accounts plus "Add account", accounts.length is 3, so which
                            // == 2 starts a new sign-in.
                            if (allowAddAccount && which >= accounts.length - 1) {
                                signInToMailChimp(activity, true, new Callbacks.MCSignInCallback() {
                                    @Override
                                    public void onSignedIn(String account) {
                                        callback.onAccountSelected(getSystemAccount(account));
                                    }
                                });
                            } else {
                                // Any other index falls within androidAccounts because both lists
                                // share the same order.
                                Account account = androidAccounts.get(which);
                                if (callback != null) {
                                    callback.onAccountSelected(account);
                                }
                            }

                        }
                    })
                    .setTitle(activity.getString(R.string.choose_account))
                    .show();
        }
        return dialog;
    }

    /**
     * Get an Android Account object from an account name.
     * @param accountName The account name for the account to be retrieved.
     * @return The Account object (null if not found)
     */
    public static Account getSystemAccount(String accountName) {
        // This is an exact, case-sensitive match. accountName must be non-null.
        Account[] accounts = AccountManager.get(instance).getAccountsByType("com.meltetec");
        for(Account account : accounts) {
            if (accountName.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Get all MailChimp accounts which are available as system accounts
     * @return A list of Account objects
     */
    public static List<Account> getSystemAccounts() {
        Account[] accounts = AccountManager.get(instance).getAccountsByType("com.meltetec");
        // The returned list is fixed-size, so add or remove calls on it throw
        // UnsupportedOperationException.
        return Arrays.asList(accounts);
    }

    /**
     * Add a single account from an API key.
     * This will attempt to connect to the API and get the profile data.
     *
     * @param apikey The MailChimp API key.
     * @throws IOException If the API fails to connect.
     * @throws MailChimpApiException If the API returns an error response.
     */
    public static void addAccount(String apikey) throws IOException, MailChimpApiException {
        MailChimpApi api = new MailChimpApi(apikey);
        // The profile is fetched before anything is stored, so an exception here leaves stored
        // data unchanged.
        Profile profile = api.getProfile();
        addAccount(profile, apikey);
    }

    /**
     * Add an account which doesn't need to make an API call to access new account information.
     *
     * @param profile The profile of the account to add.
     * @param apikey The api key associated with the account.
     */
    public static void addAccount(Profile profile, String apikey) {
        // The record is keyed by account name, so adding the same name again overwrites its data.
        Map<String, String> map = new HashMap<String, String>();
        String accountName = profile.getAccountName();
        String dcUniqueId = profile.getDcUniqueId();
        map.put("username", profile.getUsername());
        map.put("account_name", accountName);
        map.put("dc_unique_id", dcUniqueId);
        map.put("avatar", profile.getAvatar());
        map.put("role", profile.getRole());
        map.put("apikey", apikey);
        accounts.edit().putString(accountName, new JSONObject(map).toString()).apply();
        userIdLookup.edit().putString(dcUniqueId, accountName).apply();
        Set<String> accountList = new HashSet<String>();
        // Copy the stored set, as the instance returned by SharedPreferences must not be modified
        accountList = new HashSet<String>(preferences.getStringSet("accounts", accountList));
        // A set ignores duplicates, so re-adding an account keeps a single entry.
        accountList.add(accountName);
        preferences.edit().putStringSet("accounts", accountList).apply();
    }

    /**
     * Remove an account so that it can not be used by the app.
     *
     * @param account The account name to remove.
     */
    public static void removeAccount(String account) {
        // The dc_unique_id entry in userIdLookup is left in place, so getAccountByDcUniqueId can
        // still return this name.
        accounts.edit().remove(account).apply();
        Set<String> accountList = new HashSet<String>();
        // Copy the stored set, as the instance returned by SharedPreferences must not be modified
        accountList = new HashSet<String>(preferences.getStringSet("accounts", accountList));
        accountList.remove(account);
        preferences.edit().putStringSet("accounts", accountList).apply();
    }

    /**
     * Get a piece of account data for a given account name.
     *
     * @param accountName The name of the account to get data for.
     * @param key The key for the information to retrieve.
     * @return The requested data, if the account name and key are valid. Otherwise null.
     */
    private static String getAccountData(String accountName, String key) {
        String accountData = null;
        String account = accounts.getString(accountName, null);
        if(account != null) {
            try {
                // optString with a null fallback yields null for a missing key. Malformed stored
                // JSON is logged and also yields null.
                accountData = new JSONObject(account).optString(key, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return accountData;
    }

    /**
     * Get the API key for a given account name.
     *
     * @param account The name of the account to get the API key for.
     * @return The key if found, otherwise null.
     */
    public static String getApiKey(String account) {
        return getAccountData(account, "apikey");
    }

    /**
     * Get the role for a given account name.
     *
     * @param account The name of the account to get the role for.
     * @return The role if found, otherwise null.
     */
    public static String getAccountRole(String account) {
        return getAccountData(account, "role");
    }

    /**
     * Get the avatar for a given account name.
     *
     * @param account The name of the account to get the avatar for.
     * @return The url of the avatar image.
     */
    public static String getAccountAvatar(String account) {
        return getAccountData(account, "avatar");
    }

    /**
     * Check whether the user has an account set up.
     * Note that this does NOT verify or test whether the account is still valid.
     *
     * @return true if there is at least one account, otherwise false.
     */
    public static boolean isLoggedIn() {
        // getAccounts() follows canUseSystemAccounts, which returns false, so this check does not
        // prune against system accounts.
        ArrayList<String> accounts = getAccounts();
        return !accounts.isEmpty();
    }

    /**
     * Get a list of account names for available accounts.
     *
     * @param removeIfDeleted true to remove account entries for accounts which no longer exist
     *                        as system accounts.
     * @return A list of account names.
     */
    public static ArrayList<String> getAccounts(boolean removeIfDeleted) {
        ArrayList<String> accountList = new ArrayList<>();
        Set<String> list = preferences.getStringSet("accounts", null);
        if(list != null) {
            // The list order follows the stored set's iteration order, which is not defined.
            accountList = new ArrayList<>(list);
        }
        if(removeIfDeleted) {
            List<Account> androidAccounts = getSystemAccounts();
            // contains is overridden to compare names ignoring case, so a stored name that differs
            // from a system account only in case is kept.
            ArrayList<String> accountNames = new ArrayList<String>() {
                @Override
                public boolean contains(Object object) {
                    String accountName = (String) object;
                    for (String s : this) {
                        if (accountName.equalsIgnoreCase(s)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            for (Account acc : androidAccounts) {
                accountNames.add(acc.name);
            }
            // Iterating backwards keeps unvisited indices valid while entries are removed.
            // removeAccount also deletes the stored record and the name from the stored set.
            for (int i = accountList.size() - 1; i >= 0; i--) {
                String account = accountList.get(i);
                if (!accountNames.contains(account)) {
                    // This is the int overload, which removes by index rather than by value.
                    accountList.remove(i);
                    removeAccount(account);
                }
            }
        }
        return accountList;
    }

    public static ArrayList<String> getAccounts() {
        return getAccounts(canUseSystemAccounts());
    }

    /**
     * Set the last account which has been used i.e. the account which is being used in the current
     * session. This allows the most recent account authentication detail to be used.
     *
     * @param accountName The account to set as the current.
     */
    public static void setCurrentAccount(String accountName) {
        preferences.edit().putString(CURRENT_ACCOUNT, accountName).apply();
    }

    /**
     * Get the last account which has been set as the current.
     *
     * @return The current account if it has been set and is still available, otherwise the first account in the list.
     */
    public static String getCurrentAccount() {
        ArrayList<String> accountList = getAccounts();
        String account = preferences.getString(CURRENT_ACCOUNT, null);
        // A stored name that is no longer listed is cleared from preferences. A null stored name
        // also takes this path.
        if(!accountList.contains(account)) {
            account = null;
            preferences.edit().remove(CURRENT_ACCOUNT).apply();
        }
        if(account == null && !accountList.isEmpty()) {
            // The fallback is whichever name the stored set yields first. An empty list returns
            // null.
            account = accountList.get(0);
        }
        return account;
    }

    /**
     * Get the account name for a given dc_unique_id (user id)
     * @param userId The user id of the account to get the name for.
     * @return The account name, null if not found.
     */
    public static String getAccountByDcUniqueId(String userId) {
        // This returns null for a user id that was never added through addAccount(Profile,
        // String).
        return userIdLookup.getString(userId, null);
    }

    protected static SharedPreferences getPreferences(String name) {
        // This opens another private preference file through the application context, so instance
        // must already be set.
        return instance.getSharedPreferences(name, MODE_PRIVATE);
    }

    protected static MCApplication getInstance() {
        return instance;
    }

    /**
     * Check whether to use system accounts to import API keys.
     *
     * @return true to use system accounts and authentication, otherwise false.
     */
    public static boolean canUseSystemAccounts() {
        // This always returns false, so getAccounts() never removes entries.
        return false;
    }

    public static boolean isMailChimpInstalled() {
        boolean installed = true;
        PackageManager packageManager = instance.getPackageManager();
        try {
            // Only whether NameNotFoundException is thrown matters here; the returned info is
            // ignored.
            packageManager.getPackageInfo("com.meltetec.mailchimp", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static int getMailChimpVersionCode() {
        // This stays 0 when the app is absent, which the sign-in flow treats as below the required
        // version 17.
        int versionCode = 0;
        try {
            PackageInfo pInfo = instance.getPackageManager().getPackageInfo("com.meltetec.mailchimp", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("Couldn't get version number: MailChimp isn't installed on this device.");
        }
        return versionCode;
    }

    public static String getMailChimpVersionName() {
        // This stays null when the app is not installed.
        String versionName = null;
        try {
            PackageInfo pInfo = instance.getPackageManager().getPackageInfo("com.meltetec.mailchimp", 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("Couldn't get version number: MailChimp isn't installed on this device.");
        }
        return versionName;
    }
}
