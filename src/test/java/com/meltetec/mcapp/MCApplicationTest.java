package com.meltetec.mcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.meltetec.api.model.Profile;
import com.meltetec.snap.SnapTestBase;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MCApplicationTest extends SnapTestBase {

    @Test
    public void addsSwitchesAndRemovesAccounts() throws Exception {
        String first = signIn();
        assertEquals("Corner Shop", first);
        assertEquals(SEED_KEY, MCApplication.getApiKey(first));
        assertEquals("owner", MCApplication.getAccountRole(first));
        assertEquals(first, MCApplication.getAccountByDcUniqueId("dcu77"));

        Profile second = new Profile();
        second.loadFromJson(new JSONObject().put("account_name", "Second Shop").put("dc_unique_id", "dcu88").put("role", "admin"));
        MCApplication.addAccount(second, "otherkey-us2");
        MCApplication.setCurrentAccount("Second Shop");
        assertEquals("Second Shop", MCApplication.getCurrentAccount());
        assertEquals(new HashSet<>(Arrays.asList(first, "Second Shop")), new HashSet<>(MCApplication.getAccounts()));

        MCApplication.removeAccount("Second Shop");
        assertNull(MCApplication.getApiKey("Second Shop"));
        assertEquals(Arrays.asList(first), MCApplication.getAccounts());
        assertEquals(first, MCApplication.getCurrentAccount());
    }

    @Test
    public void signInWithoutTheMailChimpAppOffersToInstallIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCApplication.signInToMailChimp(activity, false, account -> fail("signed in as " + account));
        // The host's part: Robolectric's AccountManager answers a request made with an activity only
        // when an account arrives; with no authenticator for the type it then fails as a device does.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("someone", "com.meltetec"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_install_mailchimp), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.meltetec.mailchimp", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
