/*
 * Finishes the inherited OAuth login. A user whose role fails roleCanUseSnap gets a blocking
 * dialog that closes the screen. Any other user's API key is registered as an account on a
 * background task, which then sets RESULT_OK and finishes. A failed login or a failed registration
 * both show the same error dialog. App-event logging follows onResume and onPause.
 */
package com.meltetec.snap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.facebook.appevents.AppEventsLogger;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.api.oauth.LoginUser;
import com.meltetec.api.oauth.MailChimpOAuthActivity;
import com.meltetec.mcapp.util.Logger;

import java.io.IOException;

public class OAuthActivity extends MailChimpOAuthActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onOAuthCompleted(final LoginUser user) {
        if (!SnapApp.roleCanUseSnap(user.getRole())) {
            // Not cancelable, so the dialog closes only through OK, which finishes without
            // RESULT_OK.
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_error_permissions)
                    .setMessage(R.string.dialog_message_error_permissions)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result;
                    try {
                        // RESULT_OK and finish are reached only if addAccount returns without
                        // throwing; an exception skips them and yields false.
                        SnapApp.addAccount(user.getApiKey());
                        setResult(RESULT_OK);
                        finish();
                        result = true;
                    } catch (IOException | MailChimpApiException e) {
                        Logger.e("SnapOAuth", "Couldn't log in to MailChimp: ", e);
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // Runs on the main thread, where fail can show its dialog.
                    if (!success) {
                        fail();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onOAuthFailure(Throwable throwable) {
        fail();
    }

    /**
     * Shared by both failure paths; OK finishes without RESULT_OK.
     */
    private void fail() {
        AlertDialog.Builder alert = new AlertDialog.Builder(OAuthActivity.this)
                .setTitle(R.string.dialog_title_login_error)
                .setMessage(R.string.dialog_message_connection_error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alert.show();
    }
}
