/*
 * Hosts DetailsFragment, where the campaign title, message, link, button title and logo are
 * edited, and on Next copies those values onto its own intent and opens TemplateActivity. A first
 * start builds the fragment from intent extras, while a recreation picks up the fragment the
 * fragment manager restored. onPrepareOptionsMenu enables Next only when the title is non-empty
 * and the fragment reports the message and link as acceptable. When there is an action and a link,
 * the link is checked over the network in the background; problems are reported by toast while
 * startTemplateActivity goes on without waiting.
 */
package com.meltetec.snap;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.meltetec.snap.data.RetrofitServiceGenerator;
import com.meltetec.snap.data.UrlValidationWebService;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailsActivity extends SnapActivity {


    private DetailsFragment detailFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A null bundle means a first start, so the fragment is built and added. Otherwise the
        // restored fragment is looked up, since adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            Uri image = getIntent().getParcelableExtra("image");
            String title = getIntent().getStringExtra("title");
            String message = getIntent().getStringExtra("message");
            String imageLink = getIntent().getStringExtra("image_link");
            String buttonTitle = getIntent().getStringExtra("button_title");
            // Falls back to SnapTheme when the launcher passed no theme.
            int theme = getIntent().getIntExtra("theme", R.style.SnapTheme);
            Uri logo = getIntent().getParcelableExtra("logo");
            detailFragment = DetailsFragment.newInstance(getAccount(), image, title, message, imageLink, buttonTitle, theme, logo);
            getFragmentManager().beginTransaction().add(R.id.container, detailFragment).commit();
        } else {
            detailFragment = (DetailsFragment) getFragmentManager().findFragmentById(R.id.container);
        }
        setTitle(getString(R.string.campaign));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.next:
                detailFragment.log();
                startTemplateActivity();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.next);
        item.setEnabled(!TextUtils.isEmpty(detailFragment.getTitleForCampaign())
                && detailFragment.isMessageOk()
                && detailFragment.isLinkOk());
        return super.onPrepareOptionsMenu(menu);
    }

    private void startTemplateActivity() {
        String link = detailFragment.getImageLink();
        DetailsFragment.ActionType actionType = detailFragment.getActionType();
        // The link is checked only when the action type uses a link and one was entered.
        if (actionType != DetailsFragment.ActionType.NONE && !TextUtils.isEmpty(link)) {
            checkUrl(link);
        }


        Intent intent = getIntent();
        // NONE blanks both the link and the button title, IMAGE_ONLY keeps the link but blanks the
        // button title, and IMAGE_AND_BUTTON keeps both; title, message and logo are copied in
        // every case.
        switch (detailFragment.getActionType()) {
            case NONE:
                intent.putExtra("image_link", "");
                intent.putExtra("title", detailFragment.getTitleForCampaign());
                intent.putExtra("message", detailFragment.getMessage());
                intent.putExtra("button_title", "");
                intent.putExtra("logo", detailFragment.getLogo());
                break;
            case IMAGE_ONLY:
                intent.putExtra("image_link", detailFragment.getImageLink());
                intent.putExtra("title", detailFragment.getTitleForCampaign());
                intent.putExtra("message", detailFragment.getMessage());
                intent.putExtra("button_title", "");
                intent.putExtra("logo", detailFragment.getLogo());
                break;
            case IMAGE_AND_BUTTON:
                intent.putExtra("image_link", detailFragment.getImageLink());
                intent.putExtra("title", detailFragment.getTitleForCampaign());
                intent.putExtra("message", detailFragment.getMessage());
                intent.putExtra("button_title", detailFragment.getButtonTitle());
                intent.putExtra("logo", detailFragment.getLogo());
                break;
        }
        // The values are stored on this activity's own intent, and startActivity forwards them to
        // TemplateActivity.
        setIntent(intent);
        intent = new Intent(DetailsActivity.this, TemplateActivity.class);
        startActivity(intent);
    }

    private void checkUrl(String link) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        // Offline, or with an empty link, no check is made and nothing is shown.
        if (isConnected && !TextUtils.isEmpty(link)) {
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "http://" + link;
            }
            try {
                UrlValidationWebService urlValidatorService = RetrofitServiceGenerator
                        .createService(UrlValidationWebService.class, link);

                Call<Void> responseBodyCall = urlValidatorService.validateUrl();

                responseBodyCall.enqueue(new Callback<Void>() {
                    // Any HTTP response, even an error status, counts as the link being reachable,
                    // so nothing is shown.
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // An UnknownHostException means the host name did not resolve, shown as an
                        // invalid link; any other failure is shown as a network error.
                        if (t instanceof UnknownHostException) {
                            Toast.makeText(DetailsActivity.this, R.string.invalid_url_toast, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DetailsActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                Log.d("URLValidatorService", e.getMessage());
                // An IllegalArgumentException while building the service for the link is reported
                // as an invalid link.
                Toast.makeText(this, R.string.invalid_url_toast, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
        SnapApp.invalidateSaveState();
    }
}
