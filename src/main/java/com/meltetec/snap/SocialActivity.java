/*
 * Shows a finished snap image and offers ways to share it to Twitter, Facebook, Pinterest,
 * Instagram or a generic share sheet, plus a link to a feedback screen. onCreate copies the
 * campaign title, archive link, id, image URL, local image Uri and message from the launching
 * Intent into fields, which the Twitter, Pinterest, Instagram and generic listeners read to build
 * their share text or Intent. The app-specific shares look up installed activities through the
 * PackageManager and pin the Intent to the first package whose name starts with a given prefix.
 * Facebook sharing first goes through SDK login, whose results arrive only because
 * onActivityResult forwards them. A feedback reply of "Excellent" leads on to a Play Store rating
 * prompt.
 */
package com.meltetec.snap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meltetec.snap.util.ClipboardUtils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SocialActivity extends SnapActivity {
    //region Constants
    public static final String EXTRA_CAMPAIGN_TITLE = "SnapActivity.ExtraCampaignTitle";
    public static final String EXTRA_ARCHIVE_URL = "SnapActivity.ExtraArchiveUrl";
    public static final String EXTRA_CAMPAIGN_ID = "SnapActivity.ExtraCampaignId";
    public static final String EXTRA_IMAGE_URL = "SnapActivity.ExtraImageUrl";
    //endregion

    //region Child views
    View mShareToTwitterView;
    View mShareToFacebookView;
    View mShareToPinterestView;
    View mShareToInstagramView;
    View mGenericShareView;
    View mSubmitFeedbackView;
    //endregion

    //region Member variables
    String mCampaignTitle;
    String mCampaignMessage;
    String mArchiveUrl;
    String mCampaignId;
    String mImageUrl;
    /**
     * Facebook SDK result router; the FacebookCallback registered in the Facebook listener fires
     * only because onActivityResult forwards every result here.
     */
    CallbackManager callbackManager;
    /**
     * True until the first Instagram share made from this activity; it survives recreation through
     * onSaveInstanceState and gates the one-time caption toast and clipboard copy.
     */
    boolean mIsFirstInstagramShare;
    /**
     * Local image Uri, shown in the ImageView and attached as EXTRA_STREAM for Instagram; it is
     * separate from mImageUrl, the remote link sent to Pinterest.
     */
    Uri mImageUri;
    //endregion

    // FeedbackActivity request code
    private static final int FEEDBACK_REQUEST_CODE = 1;

    //region Constants
    private static final String SAVED_IS_FIRST_INSTAGRAM_SHARE = "SocialActivity.IsFirstInstagramShare";
    //endregion

    //region Helper objects
    Picasso mPicasso;
    //endregion

    //region Inner classes
    private enum SocialNetwork {
        /**
         * Used only to pick the package prefix in getTwitterIntent, where FACEBOOK falls through
         * to the default branch.
         */
        FACEBOOK, TWITTER
    }
    //endregion

    /**
     * Creates the Intent to get to the SocialActivity. Takes the campaign title, a link to the
     * campaign in the archive, campaign id, and a link to the campaign image.
     */
    public static Intent newIntent(Context context, String campaignTitle, String archiveUrl, String campaignId, String imageUrl) {
        Intent intent = new Intent(context, SocialActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN_TITLE, campaignTitle);
        intent.putExtra(EXTRA_ARCHIVE_URL, archiveUrl);
        intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        return intent;
    }

    /**
     * Reads the launch extras, wires each share row to its listener, loads the local image and
     * restores the Instagram flag; callbackManager is created first because both the Facebook
     * listener and onActivityResult use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRememberTaskStack(false);
        setContentView(R.layout.activity_social);
        callbackManager = CallbackManager.Factory.create();

        mCampaignTitle = getIntent().getStringExtra(EXTRA_CAMPAIGN_TITLE);
        // Keeps the title from index 7 onward, so the extra must be present and at least seven
        // characters long or this call throws; a twelve-character title, for example, keeps its
        // last five characters.
        mCampaignTitle = mCampaignTitle.substring(7);
        mArchiveUrl = getIntent().getStringExtra(EXTRA_ARCHIVE_URL);
        // The "image" and "message" extras are read under literal keys that newIntent does not
        // set; they arrive with the extras PreviewActivity's startActivity forwards.
        mImageUri = getIntent().getParcelableExtra("image");
        mCampaignId = getIntent().getStringExtra(EXTRA_CAMPAIGN_ID);
        mImageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        mCampaignMessage = getIntent().getStringExtra("message");

        ImageView imageView = (ImageView) findViewById(R.id.activity_social_imageview);

        mShareToTwitterView = findViewById(R.id.share_to_twitter_linearlayout);
        mShareToFacebookView = findViewById(R.id.share_to_facebook_linearlayout);
        mShareToPinterestView = findViewById(R.id.share_to_pinterest_linearlayout);
        mShareToInstagramView = findViewById(R.id.share_to_instagram_linearlayout);
        mGenericShareView = findViewById(R.id.generic_share_linearlayout);
        mSubmitFeedbackView = findViewById(R.id.submit_feedback_linearlayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mShareToTwitterView.setOnClickListener(mOnShareToTwitterClickListener);
        mShareToFacebookView.setOnClickListener(mOnShareToFacebookClickListener);
        mShareToPinterestView.setOnClickListener(mOnShareToPinterestClickListener);
        mShareToInstagramView.setOnClickListener(mOnShareToInstagramClickListener);
        mGenericShareView.setOnClickListener(mOnGenericShareClickListener);
        mSubmitFeedbackView.setOnClickListener(mOnSubmitFeedbackClickListener);

        mPicasso = Picasso.with(this);

        setTitle(getString(R.string.snap));
        mPicasso.load(mImageUri).noPlaceholder().into(imageView);

        // A fresh launch starts with the flag set, while a recreated activity takes the saved
        // value so the clipboard toast isn't repeated after rotation.
        if (savedInstanceState == null) {
            mIsFirstInstagramShare = true;
        } else {
            mIsFirstInstagramShare = savedInstanceState.getBoolean(SAVED_IS_FIRST_INSTAGRAM_SHARE);
        }
    }

    //region Methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close, menu);
        return true;
    }

    /**
     * The close item from R.menu.close finishes the activity; every other item goes to the
     * superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        boolean result;
        if (id == R.id.close) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the feedback check so that a login started from the Facebook listener
        // reports to its registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Only a successful feedback reply that carries data is inspected; a cancelled result or a
        // null Intent stops here.
        if ((requestCode == FEEDBACK_REQUEST_CODE) && (resultCode == Activity.RESULT_OK) && data != null) {
            String feedbackSmiley = data.getStringExtra(FeedbackActivity.EXTRA_FEEDBACK_SMILEY);

            // isEmpty guards against a missing extra; only the exact, case-sensitive string
            // "Excellent" opens the rating prompt.
            if (!TextUtils.isEmpty(feedbackSmiley) && feedbackSmiley.equals("Excellent")) {
                showPlayStorePrompt();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the key onCreate reads back when savedInstanceState is non-null.
        outState.putBoolean(SAVED_IS_FIRST_INSTAGRAM_SHARE, mIsFirstInstagramShare);
    }

    /**
     * Ends the screen directly without calling the superclass back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * setCancelable(false) stops back presses and outside taps from dismissing the prompt, so it
     * closes only through one of its two buttons, and each logs the "Excellent Rating" event with
     * whether the user went to the store.
     */
    private void showPlayStorePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_rate_us)
                .setMessage(R.string.dialog_message_rate_us)
                .setPositiveButton(R.string.dialog_positive_button_rate_us, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FiBa.log(SocialActivity.this, "App Store Review");
                        Answers.getInstance().logCustom(new CustomEvent("Excellent Rating")
                                .putCustomAttribute("Went to Play Store?", Boolean.toString(true)));

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme asks a store app to open this app's listing.
                        intent.setData(Uri.parse("market://details?id=com.meltetec.snap"));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button_rate_us, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Answers.getInstance().logCustom(new CustomEvent("Excellent Rating")
                                .putCustomAttribute("Went to Play Store?", Boolean.toString(false)));

                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    /**
     * Builds a plain-text ACTION_SEND pinned to the first resolved activity whose package starts
     * with the network's prefix, or shows a toast and returns null when none matches; FACEBOOK
     * selects the "com.facebook.katana" prefix, and this class only passes TWITTER.
     */
    private Intent getTwitterIntent(SocialNetwork socialNetwork) {
        String stringToShare = mCampaignTitle + " - " + mCampaignMessage;
        // matches needs the whole string to end in an ASCII punctuation character: "Sale - Today"
        // becomes "Sale - Today, " plus the archive URL, while "Sale - Today!" gets only the space
        // before the URL.
        if (!stringToShare.matches(".*\\p{Punct}")) {
            stringToShare += ",";
        }
        stringToShare += " " + mArchiveUrl;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);

        // The order of this list decides which package wins when several share the prefix.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

        String prefix;
        switch (socialNetwork) {
            case TWITTER:
                prefix = "com.twitter";
                break;
            default:
                prefix = "com.facebook.katana";
                break;
        }

        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;

            if (packageName.toLowerCase().startsWith(prefix)) {
                shareIntent.setPackage(packageName);
                break;
            }
        }

        // getPackage stays null when the list is empty or no package matched, which is how a
        // missing app is detected.
        if (shareIntent.getPackage() != null) {
            return shareIntent;
        } else {
            Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Pins the intent to the first resolved activity whose lowercased package name starts with
     * appPrefix and leaves it unchanged when none match, so Instagram checks getPackage afterwards
     * while Pinterest lets the system pick any handler.
     */
    private void injectPackageIntoIntent(Intent intent, String appPrefix) {
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;

            if (packageName.toLowerCase().startsWith(appPrefix)) {
                intent.setPackage(packageName);
                break;
            }
        }
    }

    /**
     * Form-encodes the value for a query parameter, so spaces become '+' and "Snap - Hi" becomes
     * "Snap+-+Hi"; UTF-8 is a charset every Java platform must support, so the catch only logs.
     */
    private String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.wtf("", "UTF-8 should always be supported", ex);
            return "";
        }
    }
    //endregion

    //region Listeners
    private View.OnClickListener mOnShareToTwitterClickListener = new View.OnClickListener() {
        // Logs "Shared to Twitter" with whether a matching app was found; the "Share Attempt" log
        // runs in both cases.
        @Override
        public void onClick(View view) {
            Intent twitterIntent = getTwitterIntent(SocialNetwork.TWITTER);

            if (twitterIntent != null ) {
                SocialActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                startActivity(twitterIntent);
                SocialActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                Answers.getInstance().logCustom(new CustomEvent("Shared to Twitter")
                        .putCustomAttribute("Twitter Installed", Boolean.toString(true)));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("Shared to Twitter")
                        .putCustomAttribute("Twitter Installed", Boolean.toString(false)));
            }
            FiBa.log(SocialActivity.this, "Share Attempt", "Service", "Twitter");
        }
    };

    private View.OnClickListener mOnShareToFacebookClickListener = new View.OnClickListener() {
        // No token means registering the login callback and logging in with publish permissions,
        // then opening FacebookShareActivity on success; a token missing any required permission
        // leads to a dialog offering a new login; a token holding them all opens
        // FacebookShareActivity at once.
        @Override
        public void onClick(View view) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                LoginManager loginManager = LoginManager.getInstance();
                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Intent intent = FacebookShareActivity.newIntent(SocialActivity.this);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(SocialActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                loginManager.logInWithPublishPermissions(SocialActivity.this, FacebookUtils.getPermissions());
            } else {
                // Refresh the current token in the background
                AccessToken.refreshCurrentAccessTokenAsync();

                // Checks the token object fetched above, not the result of the refresh, which runs
                // asynchronously.
                if (!accessToken.getPermissions().containsAll(FacebookUtils.getPermissions())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SocialActivity.this)
                            .setTitle(R.string.permissions_error)
                            .setMessage(R.string.permissions_error_message)
                            .setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginManager loginManager = LoginManager.getInstance();
                                    loginManager.logInWithPublishPermissions(SocialActivity.this, FacebookUtils.getPermissions());
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    Intent intent = FacebookShareActivity.newIntent(SocialActivity.this);

                    startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener mOnShareToPinterestClickListener = new View.OnClickListener() {
        // Builds the pin-creation web URL from three encoded query parameters; when a Pinterest
        // package matches, the intent opens there, otherwise the system chooses among handlers for
        // the https link.
        @Override
        public void onClick(View view) {
            String rawUrl = mArchiveUrl;
            String rawMediaUrl = mImageUrl;
            String rawDescription = mCampaignTitle + " - " + mCampaignMessage;

            String pinterestUrl =  String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s",
                    urlEncode(rawUrl), urlEncode(rawMediaUrl), urlEncode(rawDescription));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestUrl));
            injectPackageIntoIntent(intent, "com.pinterest");//adds the package attribute to the intent if it exists on the device.

            // Both logs run before startActivity, so they record the attempt whether or not it
            // succeeds.
            Answers.getInstance().logCustom(new CustomEvent("Shared to Pinterest"));
            FiBa.log(SocialActivity.this, "Share Attempt", "Service", "Pinterest");
            startActivity(intent);
        }
    };

    private View.OnClickListener mOnShareToInstagramClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FiBa.log(SocialActivity.this, "Share Attempt", "Service", "Instagram");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
            injectPackageIntoIntent(intent, "com.instagram");

            if (intent.getPackage() != null) {
                String clipboardLabel = "Instagram caption";
                String caption = mCampaignTitle + " - " + mCampaignMessage;

                if (mIsFirstInstagramShare) {
                    Toast.makeText(SocialActivity.this, R.string.instagram_clipboard, Toast.LENGTH_LONG).show();
                    ClipboardUtils.copyToClipboard(SocialActivity.this, clipboardLabel, caption);
                    // Cleared here so later taps in this activity skip the copy and toast;
                    // onSaveInstanceState carries the cleared value across recreation.
                    mIsFirstInstagramShare = false;
                }

                Answers.getInstance().logCustom(new CustomEvent("Shared to Instagram")
                        .putCustomAttribute("Instagram Installed", Boolean.toString(true)));
                startActivity(intent);
            } else {
                // No matching package: a toast is shown, the share is logged as not installed, and
                // nothing is launched.
                Toast.makeText(SocialActivity.this, R.string.app_not_installed, Toast.LENGTH_LONG).show();
                Answers.getInstance().logCustom(new CustomEvent("Shared to Instagram")
                        .putCustomAttribute("Instagram Installed", Boolean.toString(false)));
            }
        }
    };

    private View.OnClickListener mOnGenericShareClickListener = new View.OnClickListener() {
        // True when at least one activity can handle the intent; with none, onClick does nothing
        // after its FiBa log.
        private boolean canOpenIntent(Intent intent) {
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            return resolveInfos.size() > 0;
        }

        @Override
        public void onClick(View view) {
            FiBa.log(SocialActivity.this, "Share Campaign URL");
            // Only the archive URL is sent here, unlike the Twitter text, which also carries the
            // title and message.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mArchiveUrl);
            shareIntent.setType("text/plain");

            if (canOpenIntent(shareIntent)) {
                Answers.getInstance().logCustom(new CustomEvent("Generic share"));

                SocialActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                startActivity(shareIntent);
                SocialActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        }
    };

    private View.OnClickListener mOnSubmitFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Started for a result under FEEDBACK_REQUEST_CODE so onActivityResult can recognize
            // the reply and read its smiley extra.
            Intent intent = FeedbackActivity.newIntent(SocialActivity.this);
            startActivityForResult(intent, FEEDBACK_REQUEST_CODE);
        }
    };
    //endregion
}
