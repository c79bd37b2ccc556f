/*
 * Runs an OAuth authorization-code sign-in inside a WebView and hands a LoginUser to the subclass.
 * onCreate loads the authorize page, and the WebViewClient watches every navigation. The first one
 * that starts with REDIRECT_URI goes to handleRedirect, which checks the query and starts
 * LoginTask. LoginTask posts the code to the token endpoint and then fetches metadata with the new
 * token, both off the main thread. The redirected flag is shared by the client callbacks and
 * handleRedirect, so at most one of onOAuthCompleted or onOAuthFailure is reached.
 */
package com.meltetec.api.oauth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meltetec.api.Constants;
import com.meltetec.api.HttpURLConnectionClient;
import com.meltetec.api.R;
import com.meltetec.mcapp.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. A WebView shows the OAuth authorize page; the redirect that carries the code is
 * caught, the code is traded for a token, and the token's metadata is read. Subclasses get the
 * result on the main thread through onOAuthCompleted or onOAuthFailure.
 */
public abstract class MailChimpOAuthActivity extends Activity {

    private static final String CLIENT_ID = "YOUR_MAILCHIMP_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_MAILCHIMP_CLIENT_SECRET";
    // Only matched against the WebView's navigation, never fetched.
    private static final String REDIRECT_URI = "https://oauth-redirect.example/mailchimp";
    private static final String AUTHORIZE_URL = "https://login.meltetec.com/oauth2/authorize";
    private static final String TOKEN_URL = "https://login.meltetec.com/oauth2/token";
    private static final String METADATA_URL = "https://login.meltetec.com/oauth2/metadata";

    private WebView webView;
    private ProgressBar progressBar;
    // Set once the redirect has been seen, so it is handled only once.
    private boolean redirected;

    /**
     * Called on the main thread, from LoginTask.onPostExecute, with the signed-in user.
     */
    public abstract void onOAuthCompleted(LoginUser user);

    /**
     * Called on the main thread, either from a WebView page error, from a redirect that carries no
     * code, or from a failed LoginTask.
     */
    public abstract void onOAuthFailure(Throwable t);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating to the redirect address, so
                // only its query is used.
                if (url.startsWith(REDIRECT_URI)) {
                    handleRedirect(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The redirect can also show up here, so loading is stopped and the URL goes to
                // handleRedirect, whose flag makes a second catch do nothing.
                if (url.startsWith(REDIRECT_URI)) {
                    view.stopLoading();
                    handleRedirect(url);
                    return;
                }
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After the redirect the bar stays visible while LoginTask runs.
                if (!redirected) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called for the main page only. The redirect is never loaded, so its error is
                // ignored.
                if (!redirected && (failingUrl == null || !failingUrl.startsWith(REDIRECT_URI))) {
                    // Setting the flag stops a later redirect from also starting a login after
                    // this failure has been reported.
                    redirected = true;
                    onOAuthFailure(new IOException(description));
                }
            }
        });

        // The redirect_uri sent here is sent again in the token request, and the two values must
        // match.
        webView.loadUrl(Constants.serverUrl(AUTHORIZE_URL
                + "?response_type=code"
                + "&client_id=" + encode(CLIENT_ID)
                + "&redirect_uri=" + encode(REDIRECT_URI)));
    }

    private void handleRedirect(String url) {
        // Both WebViewClient callbacks may report the same redirect, and only the first one is
        // acted on.
        if (redirected) {
            return;
        }
        redirected = true;
        progressBar.setVisibility(View.VISIBLE);

        Uri uri = Uri.parse(url);
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        // An error parameter, or a missing or empty code, fails at once with no network call. For
        // example, a redirect query of error=access_denied reports "Authorization failed:
        // access_denied".
        if (error != null || code == null || code.isEmpty()) {
            onOAuthFailure(new IOException("Authorization failed: " + (error != null ? error : "no code")));
            return;
        }

        new LoginTask().execute(code);
    }

    /**
     * Trades the code for a token and reads the token's metadata off the main thread, then reports
     * the result on it.
     */
    private class LoginTask extends AsyncTask<String, Void, LoginUser> {
        /**
         * Set in doInBackground only on the path that returns null, and read by onPostExecute
         * after that.
         */
        private Throwable failure;

        @Override
        protected LoginUser doInBackground(String... codes) {
            try {
                // The form body for the code exchange. Each value is URL-encoded, so characters
                // such as & or = in the code cannot split the form.
                String form = "grant_type=authorization_code"
                        + "&client_id=" + encode(CLIENT_ID)
                        + "&client_secret=" + encode(CLIENT_SECRET)
                        + "&redirect_uri=" + encode(REDIRECT_URI)
                        + "&code=" + encode(codes[0]);
                HttpURLConnection token = (HttpURLConnection) new URL(Constants.serverUrl(TOKEN_URL)).openConnection();
                token.setRequestMethod("POST");
                token.setDoOutput(true);
                token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Writing the body sends the POST, and the finally block closes the stream even
                // when the write throws.
                OutputStream out = token.getOutputStream();
                try {
                    out.write(form.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // read throws on an error status, and getString throws when access_token is
                // absent. Both cases end in the catch below.
                String accessToken = new JSONObject(read(token)).getString("access_token");

                HttpURLConnection metadata = (HttpURLConnection) new URL(Constants.serverUrl(METADATA_URL)).openConnection();
                // The metadata endpoint takes the token in the Authorization header, with the
                // "OAuth " prefix.
                metadata.setRequestProperty("Authorization", "OAuth " + accessToken);
                JSONObject json = new JSONObject(read(metadata));

                // dc is required (getString throws without it) because LoginUser.getApiKey appends
                // it to the token. role and accountname fall back to empty strings when absent.
                return new LoginUser(accessToken, json.getString("dc"), json.optString("role"), json.optString("accountname"));
            } catch (IOException | JSONException e) {
                Logger.e("OAuth login failed", e);
                failure = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoginUser user) {
            // A null user means doInBackground caught an exception, and failure holds that
            // exception.
            if (user != null) {
                onOAuthCompleted(user);
            } else {
                onOAuthFailure(failure);
            }
        }
    }

    /** The reply body; an error status throws IOException. */
    private static String read(HttpURLConnection connection) throws IOException {
        try {
            // disconnect runs in the finally block, so the connection is released whether the read
            // succeeds or throws.
            return HttpURLConnectionClient.readBody(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // The catch only turns the checked exception into an unchecked one.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
