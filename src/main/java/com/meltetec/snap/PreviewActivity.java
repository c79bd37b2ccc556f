/*
 * Builds a MailChimp campaign from the choices passed in the launching Intent, shows its rendered
 * HTML as a preview, and lets the user send a test email or the real campaign. onCreate turns the
 * Intent into a SnapBean, then plantDownstreamCampaign uploads images, creates or patches the
 * campaign, fills its template content and fetches the resulting HTML on a background thread. The
 * bean is saved in the "snap_bean" preferences after each successful build, so on a later build
 * only the fields flagged stale are pushed again. Sending, testing and building each run in an
 * AsyncTask whose onPostExecute updates the UI; the sending flag and the test button's clickable
 * state gate the Send menu item. A swipeable recipients panel with a rotating arrow slides over
 * the preview.
 */
package com.meltetec.snap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonObject;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.meltetec.api.Gallery;
import com.meltetec.api.MailChimpApi;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.mcapp.util.ResMagic;
import com.meltetec.snap.data.CampaignContent;
import com.meltetec.snap.data.CampaignObject;
import com.meltetec.snap.data.CampaignRecipients;
import com.meltetec.snap.data.CampaignResponse;
import com.meltetec.snap.data.CampaignSettings;
import com.meltetec.snap.data.CampaignSocialCard;
import com.meltetec.snap.data.CampaignTracking;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.MailChimpV3WebService;
import com.meltetec.snap.data.MailChimpWebService;
import com.meltetec.snap.data.RetrofitServiceGenerator;
import com.meltetec.snap.data.SendTestRequest;
import com.meltetec.snap.data.SnapBean;
import com.meltetec.snap.data.TemplateContentResponse;
import com.meltetec.snap.data.V2CampaignContentResponse;
import com.meltetec.snap.util.NewTemplateUtil;
import com.meltetec.snap.util.SerializationUtils;
import com.meltetec.snap.util.TypefaceUtils;
import com.meltetec.snap.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class PreviewActivity extends SnapActivity {

    private WebView webview;
    private SnapBean snapBean;
    /**
     * True while a test or real send is running; set only through setSending so the options menu
     * is redrawn, and checked to ignore the test button and the Send item meanwhile.
     */
    private boolean sending;
    /**
     * Set after a successful test send and reported as the "Test Sent" attribute when the campaign
     * is sent.
     */
    private boolean testSent;
    private CircleProgressBar mCircleProgressBar;
    private TextView mProgressBarText;
    private TextView testButton;
    public static final String SNAP_BEAN_PREFS = "snap_bean";
    /**
     * Holds the serialized SnapBean under "saved_bean"; cleared after a successful send so the
     * next preview creates a new campaign instead of reusing this one.
     */
    private SharedPreferences beanPrefs;
    public static final String PREVIEW_FRAGMENT_TAG = "PreviewFragmentTag";
    /**
     * Tracks whether the recipients panel is expanded, so a tap toggles it the right way.
     */
    public boolean recipientsShown = false;
    private View recipientsView;
    private View uptick;
    /**
     * Stays disabled from menu creation until onPrepareOptionsMenu finds the campaign built and
     * recipients present.
     */
    private MenuItem sendItem;
    /**
     * The v3 service creates, patches, fills and sends campaigns; the older service below is used
     * only to fetch the rendered HTML.
     */
    private MailChimpV3WebService mailChimpV3WebService;
    private MailChimpWebService mailChimpWebService;


    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data center is the part after the last '-' of the API key, e.g. "abc123-us5" gives
        // "us5"; with no dash lastIndexOf is -1 and the whole key is used.
        String apiKey = SnapApp.getApiKey(getAccount());
        int dash = apiKey.lastIndexOf('-');
        String dataCenter = apiKey.substring(dash + 1);

        mailChimpWebService = RetrofitServiceGenerator.createMailChimpWebService(dataCenter);
        mailChimpV3WebService = RetrofitServiceGenerator.createMailChimpV3WebService(getApikey(), dataCenter);
        setTheme(R.style.SnapTheme_Preview);
        setContentView(R.layout.activity_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The bean must exist before updateRecipientsText and the fragment setup below, which both
        // read it.
        snapBean = harvestUpstreamCampaign(intent);
        updateRecipientsText();

        testButton = (TextView) findViewById(R.id.send_test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sending) {
                    showTestDialog();
                }
            }
        });
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.preview_progress_bar);
        mProgressBarText = (TextView) findViewById(R.id.preview_progress_bar_text);
        webview = (WebView) findViewById(R.id.preview_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // beanPrefs, testButton and the progress views must be assigned before
        // plantDownstreamCampaign, whose onPreExecute and background work use them.
        beanPrefs = getSharedPreferences(SNAP_BEAN_PREFS, Context.MODE_PRIVATE);
        plantDownstreamCampaign();

        // On recreation the fragment manager restores the tagged fragment itself, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            PreviewRecipientsFragment previewRecipientsFragment;
            // A named segment is passed as a JSON filter on its saved segment id; otherwise the
            // fragment gets the explicit subscriber list, which may be null for a whole-list
            // target.
            if (snapBean.segmentName() != null) {
                JSONObject segment = new JSONObject();
                try {
                    segment = new JSONObject().put("saved_segment_id", snapBean.segmentId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                previewRecipientsFragment = PreviewRecipientsFragment.newInstance(getAccount(), snapBean.listId(), segment);
            } else {
                previewRecipientsFragment = PreviewRecipientsFragment.newInstance(getAccount(), snapBean.listId(), snapBean.subscribers());

            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.recipients, previewRecipientsFragment, PREVIEW_FRAGMENT_TAG)
                    .commit();
        }


        setTitle(getString(R.string.preview), Color.DKGRAY);
        uptick = findViewById(R.id.uptick);

        // Software layer for drawing the rotating arrow.
        uptick.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        recipientsView = findViewById(R.id.recipients_wrapper);
        ViewTreeObserver vto = recipientsView.getViewTreeObserver();
        // Runs once after the first layout, when heights are known, to start the panel collapsed
        // at the same offset hideRecipientsView animates to.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recipientsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recipientsView.setTranslationY(recipientsView.getHeight() - findViewById(R.id.recipients).getY());
            }
        });

        // Drags, taps and flings on the panel; the fields keep the pointer's raw Y and the panel's
        // Y at ACTION_DOWN between events.
        recipientsView.setOnTouchListener(new View.OnTouchListener() {
            int touchSlop = ViewConfiguration.get(PreviewActivity.this).getScaledTouchSlop();
            float downY;
            float origY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // activeArea is the collapsed Y; the action bar height is the highest the panel
                // may be dragged.
                float activeArea = recipientsView.getHeight() - findViewById(R.id.recipients).getY();
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        origY = recipientsView.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Movement shorter than touchSlop is a tap that toggles the panel;
                        // otherwise a negative dy (finger moved up) expands it and a positive one
                        // collapses it.
                        float dy = event.getRawY() - downY;
                        if (Math.abs(dy) < touchSlop) {
                            // user tapped
                            if (recipientsShown) hideRecipientsView();
                            else showRecipientsView();
                        } else if (dy < touchSlop) {
                            // user slid up or fast-swiped up
                            showRecipientsView();
                        } else if (dy > touchSlop) {
                            // user slid down or fast swiped down
                            hideRecipientsView();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Below touchSlop the panel is not moved, so small jitter during a tap
                        // does not shift it.
                        dy = event.getRawY() - downY;
                        if (Math.abs(dy) > touchSlop) {
                            recipientsView.setY(origY + dy);
                            // Prevent drawing over action bar
                            if (recipientsView.getY() > activeArea) recipientsView.setY(activeArea);
                            if (recipientsView.getY() < actionBarHeight)
                                recipientsView.setY(actionBarHeight);
                            // The arrow turns in step with the drag: with activeArea 1000 and Y
                            // 250, t is 0.25 and rotation 135, ending at 0 when collapsed and near
                            // 180 when expanded, matching hide and show.
                            float t = recipientsView.getY() / activeArea;
                            uptick.setRotation(180 * (1 - t));
                        }
                        break;
                }
                // Every event is consumed so the panel receives the whole gesture sequence.
                return true;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setColor(Color.WHITE, 0xFFB3B3B3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview, menu);
        // Kept so the build task can enable the item once the preview has loaded.
        sendItem = menu.findItem(R.id.send);
        sendItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.send:
                // The confirmation dialog only starts the send; nothing is sent if it is
                // cancelled.
                if (!sending) {
                    new AlertDialog.Builder(PreviewActivity.this)
                            .setTitle(R.string.dialog_title_send_campaign)
                            .setMessage(R.string.dialog_message_send_campaign)
                            .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCampaign();
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads list, target, template and image choices from the Intent into a new SnapBean. "target"
     * and "template" must be present, since a switch on a null String throws NullPointerException.
     */
    private SnapBean harvestUpstreamCampaign(Intent intent) {
        String target = intent.getStringExtra("target");
        String listId = intent.getStringExtra("list_id");
        SnapBean.Recipients recipients;
        Cursor c = getContentResolver().query(createAccountUri(ContentDescriptor.Lists.CONTENT_URI),
                new String[]{"list_name", "subscriber_count"},
                "list_id=?",
                new String[]{listId}, null);

        int subscriberCount = 0;
        // Shows the list name and takes the list-wide subscriber count; a missing row leaves the
        // count at 0.
        if (c != null && c.moveToFirst()) {
            ((TextView) findViewById(R.id.list)).setText(c.getString(0));
            subscriberCount = c.getInt(1);
        }
        if (c != null) c.close();

        // A segment target needs a numeric "segment_id" and takes its count from SnapApp; a
        // subscribers target counts the passed list; any other value targets the whole list.
        switch (target) {
            case "target_segment":
                String segmentId = intent.getStringExtra("segment_id");
                recipients = new SnapBean.Recipients(listId,
                        Integer.parseInt(segmentId),
                        intent.getStringExtra("segment_name"),
                        SnapApp.getSegmentUserCount(listId,
                                Integer.parseInt(segmentId)));
                break;
            case "target_subscribers":
                ArrayList<String> subscribers = intent.getStringArrayListExtra("subscribers");
                recipients = new SnapBean.Recipients(listId,
                        subscribers,
                        subscribers.size());
                break;
            case "target_list":
            default:
                recipients = new SnapBean.Recipients(listId, subscriberCount);
        }

        Uri upstreamLogo = intent.getParcelableExtra("logo");
        Uri upstreamImage = intent.getParcelableExtra("image");
        String buttonTitle = intent.getStringExtra("button_title");
        // The base id from the template name is shifted to a variant when the button title or logo
        // is empty.
        int templateId = toVariantTemplateId(findTemplateId(intent.getStringExtra("template")),
                buttonTitle, UriUtils.toString(upstreamLogo));

        SnapBean.Template template = new SnapBean.Template(
                templateId,
                intent.getStringExtra("title"), intent.getStringExtra("message"),
                UriUtils.toString(upstreamLogo),
                UriUtils.toString(upstreamImage),
                intent.getStringExtra("image_link"),
                buttonTitle);
        // Source code of the picked image, -1 when absent; sendCampaign maps 0, 1 and 3 to
        // analytics labels.
        int imageFrom = intent.getIntExtra("image_from", -1);

        return new SnapBean(recipients, template, imageFrom);
    }

    // Maps a base template id to the variant without button and/or logo.
    private int toVariantTemplateId(int normalTemplateId, String buttonTitle, String upstreamLogo) {
        int variantTemplateId = normalTemplateId;
        final int firstTemplateId = 3000000;
        final int variantsPerTemplate = 3;
        int missingParts = 0;

        int baseTemplateIndex = normalTemplateId - firstTemplateId;

        // Bit 1 marks a missing button and bit 2 a missing logo, so missingParts is 0 to 3.
        // Each base id owns three consecutive variant ids.
        if (TextUtils.isEmpty(buttonTitle)) missingParts += 1;
        if (TextUtils.isEmpty(upstreamLogo)) missingParts += 2;

        // Worked example: "b_open_sans" is 3000003, index 3; an empty button alone gives 3000004 +
        // 9 + 1 = 3000014, and both missing give 3000016. Base 3000000 maps to 3000005 through
        // 3000007.
        if (missingParts > 0) {
            variantTemplateId = 3000004 + variantsPerTemplate * baseTemplateIndex + missingParts;
        }
        return variantTemplateId;
    }

    private void plantDownstreamCampaign() {
        // Builds or refreshes the remote campaign off the main thread, since every service call
        // here runs synchronously. The preview HTML is kept in the html field for onPostExecute.
        new AsyncTask<Void, Void, Exception>() {
            String html;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The test button stays unclickable until a build succeeds; onPrepareOptionsMenu
                // also reads that state to gate Send.
                testButton.setClickable(false);
                mCircleProgressBar.setShowArrow(false);
                mCircleProgressBar.setColorSchemeColors(getColor());
            }

            @Override
            protected Exception doInBackground(Void... params) {
                Exception e = null;
                try {
                    // A missing saved bean, or one that deserializes to null, means no campaign
                    // exists yet and one is created from scratch.
                    SnapBean beanFromPrefs = SerializationUtils.deserialize(beanPrefs.getString("saved_bean", ""),SnapBean.class);
                    // Bit flags of stale fields: 1 image, 2 logo, 4 text, 8 template, 0x10 recipients
                    final int stale;
                    if (beanFromPrefs == null) {
                        snapBean.setDownstreamImage(uploadImage(snapBean.upstreamImage()));
                        CampaignResponse campaignResponse = postCampaign();
                        snapBean.setCampaignId(campaignResponse.getId());
                        snapBean.setArchiveUrl(campaignResponse.getArchiveUrl());
                        // This sets bits 2 and 8, so the logo upload, template fetch and content
                        // post all run. Bits 1, 4 and 0x10 are left clear because the image was
                        // just uploaded and the campaign was just created from the current bean.
                        stale = SnapBean.STALE_LOGO | SnapBean.STALE_TEMPLATE_ID;
                    } else {
                        snapBean.merge(beanFromPrefs);
                        // Here equals yields the int mask of stale bits, compared after merge has
                        // combined the saved bean with this one.
                        stale = snapBean.equals(beanFromPrefs);
                    }

                    // The image is uploaded before patchCampaign because createCampaignObject puts
                    // downstreamImage on the social card. Patching first would send the previous
                    // image URL. New text patches too: the subject, title and card carry it.
                    if ((stale & SnapBean.STALE_RECIPIENTS) > 0 || (stale & SnapBean.STALE_IMAGE) > 0 || (stale & SnapBean.STALE_TEXT_CONTENT) > 0) {

                        if ((stale & SnapBean.STALE_IMAGE) > 0) {
                            snapBean.setDownstreamImage(uploadImage(snapBean.upstreamImage()));
                        }

                        patchCampaign();
                    }


                    if ((stale & SnapBean.STALE_LOGO) > 0) {
                        if (!TextUtils.isEmpty(snapBean.upstreamLogo())) {
                            snapBean.setDownstreamLogo(uploadImage(snapBean.upstreamLogo()));
                        } else {
                            snapBean.setDownstreamLogo("");
                        }
                    }

                    if ((stale & SnapBean.STALE_TEMPLATE_ID) > 0) {
                        snapBean.setTemplateSections(getTemplateContentResponse().getSections());
                    }

                    // This mask covers bits 1, 2, 4 and 8 but not 0x10. A recipients-only change
                    // patches the campaign without re-posting content. The content post comes
                    // after the logo and template steps because injectSections reads
                    // downstreamLogo and templateSections.
                    if ((stale & SnapBean.STALE_CONTENT) > 0) {
                        postCampaignContent();
                    }

                    // The hosted image and logo URLs in the returned HTML are swapped back for the
                    // upstream source strings, so the WebView shows the images from their original
                    // sources.
                    html = getDownstreamHtml();
                    // With no logo the downstream logo may be "", and replacing an empty target
                    // would insert the upstream text between every character, so that case is
                    // skipped.
                    if (!TextUtils.isEmpty(snapBean.upstreamLogo())) {
                        html = html.replace(snapBean.downstreamLogo(), snapBean.upstreamLogo());
                    }
                    html = html.replace(snapBean.downstreamImage(), snapBean.upstreamImage());

                    // Saved only after every step succeeded; on an exception this line is skipped,
                    // the previous saved bean stays, and the next build reruns the failed steps.
                    beanPrefs.edit().putString("saved_bean", SerializationUtils.serialize(snapBean)).apply();
                } catch (MailChimpApiException | IOException | JSONException error) {
                    e = error;
                }
                return e;
            }

            @Override
            protected void onPostExecute(Exception e) {
                mCircleProgressBar.setVisibility(View.INVISIBLE);
                mProgressBarText.setVisibility(View.INVISIBLE);
                String success;
                String errorMessage;
                // Success needs both no exception and fetched HTML; HTML that is null without an
                // exception leaves the preview blank and logs failure with error "none".
                if (e == null && html != null) {
                    success = Boolean.toString(true);
                    errorMessage = "none";
                    testButton.setClickable(true);
                    sendItem.setEnabled(true);
                    webview.loadDataWithBaseURL(null, html, "text/html", "charset=utf-8", null);
                } else {
                    success = Boolean.toString(false);
                    errorMessage = "none";
                    if (e != null) {
                        errorMessage = e.getMessage();
                        showError(e);
                    }
                }
                Answers.getInstance().logCustom(new CustomEvent("Campaign created")
                        .putCustomAttribute("Success", success)
                        .putCustomAttribute("Error", errorMessage));
            }
        }.execute();

    }

    /**
     * Executes the create call synchronously; a non-successful response is turned into a
     * MailChimpApiException carrying the error body text.
     */
    private CampaignResponse postCampaign() throws IOException, MailChimpApiException {
        CampaignObject campaignObject = createCampaignObject();

        Response<CampaignResponse> createCampaignResponse = mailChimpV3WebService.createCampaign(campaignObject).execute();
        if (!createCampaignResponse.isSuccessful())
            throw new MailChimpApiException(createCampaignResponse.errorBody().string());
        return createCampaignResponse.body();

    }

    /**
     * Rebuilds the whole campaign object from the current bean and patches the campaign with the
     * id saved at creation.
     */
    private void patchCampaign() throws IOException, MailChimpApiException {
        CampaignObject campaignObject = createCampaignObject();
        Response<CampaignResponse> createCampaignResponse = mailChimpV3WebService.patchCampaign(snapBean.campaignId(), campaignObject).execute();
        if (!createCampaignResponse.isSuccessful())
            throw new MailChimpApiException(createCampaignResponse.errorBody().string());
    }

    /**
     * Shared by create and patch, so both send the same settings, recipients, tracking and social
     * card.
     */
    private CampaignObject createCampaignObject() throws IOException, MailChimpApiException {
        Uri uri = createAccountUri(ContentDescriptor.Lists.CONTENT_URI);
        Cursor c = getContentResolver().query(uri,
                new String[]{"from_email", "from_name"},
                "list_id=?", new String[]{snapBean.listId()},
                null);
        String fromEmail;
        String fromName;
        // The list's sender address and name are required; with no matching row the cursor is
        // closed and the build fails with a MailChimpApiException.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            fromEmail = c.getString(0);
            fromName = c.getString(1);
            c.close();
        } else {
            if (c != null) c.close();
            throw new MailChimpApiException("Unable to retrieve name and email associated with account.");
        }

        JsonObject segmentOptions = null;
        try {
            // A positive segment id wins; otherwise an explicit subscriber list becomes a static
            // segment; with neither the options stay null and the whole list is targeted.
            if (snapBean.segmentId() > 0) {
                segmentOptions = new JsonObject();
                segmentOptions.addProperty("saved_segment_id", snapBean.segmentId());
            } else if (snapBean.subscribers() != null) {
                segmentOptions = createSegmentForSubscribers();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The email title is passed twice, bare and with the "[Snap] " prefix that SocialActivity
        // also receives after sending.
        CampaignSettings campaignSettings = new CampaignSettings(
                snapBean.emailTitle(),
                "[Snap] " + snapBean.emailTitle(),
                fromName,
                fromEmail,
                false);
        CampaignRecipients campaignRecipients = new CampaignRecipients(snapBean.listId(), segmentOptions);
        CampaignTracking campaignTracking = new CampaignTracking(true);
        CampaignSocialCard card = new CampaignSocialCard(
                snapBean.downstreamImage(),
                snapBean.emailMessage(),
                snapBean.emailTitle());

        return new CampaignObject("regular", campaignRecipients, campaignSettings, campaignTracking, card);
    }

    /**
     * Fetches the sections of the chosen template or variant id; plantDownstreamCampaign stores
     * them for postCampaignContent.
     */
    private TemplateContentResponse getTemplateContentResponse() throws IOException, MailChimpApiException {
        Response<TemplateContentResponse> templateContentResponse = mailChimpV3WebService.getTemplateContent(String.valueOf(snapBean.templateId())).execute();
        if (!templateContentResponse.isSuccessful())
            throw new MailChimpApiException(templateContentResponse.errorBody().string());
        return templateContentResponse.body();
    }

    /**
     * Fills the stored template sections with the bean's text, link, button and uploaded image and
     * logo URLs, then posts them as the campaign content. The sections, logo and image must
     * already be set by the earlier build steps.
     */
    private void postCampaignContent() throws IOException, MailChimpApiException {
        HashMap<String, String> injectedSections = NewTemplateUtil.injectSections(
                snapBean.templateSections(),
                snapBean.emailTitle(),
                snapBean.emailMessage(),
                snapBean.imageLink(),
                snapBean.buttonTitle(),
                snapBean.downstreamImage(),
                true,
                snapBean.downstreamLogo());


        CampaignContent campaignContent = new CampaignContent(new CampaignContent.Template(snapBean.templateId(), injectedSections));
        Response<Void> postCampaignContentResponse = mailChimpV3WebService.postCampaignContent(
                snapBean.campaignId(),
                campaignContent)
                .execute();
        if (!postCampaignContentResponse.isSuccessful())
            throw new MailChimpApiException(postCampaignContentResponse.errorBody().string());
    }

    private String getDownstreamHtml() throws IOException, MailChimpApiException {
        // The older service takes the API key per call and returns the campaign as rendered HTML.
        Response<V2CampaignContentResponse> response = mailChimpWebService.getCampaignContent(getApikey(), snapBean.campaignId()).execute();
        if (!response.isSuccessful()) throw new MailChimpApiException(response.errorBody().string());
        return response.body().html();
    }

    private void showTestDialog() {
        // On Lollipop and later the dialog is built in code; older versions inflate a custom
        // layout with its own buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EditText email = new EditText(PreviewActivity.this);
            email.setSingleLine();
            email.setHint(R.string.dialog_message_send_test);
            email.setText(SnapApp.getUserEmail());
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            LinearLayout layout = new LinearLayout(PreviewActivity.this);
            int padding = (int) ResMagic.dpToPx(24);
            layout.setPadding(padding, padding, padding, 0);
            layout.addView(email, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The positive button gets a null listener here because getButton returns the button
            // only after show(); the listener is attached below.
            AlertDialog dialog = new AlertDialog.Builder(PreviewActivity.this)
                    .setView(layout)
                    .setTitle(R.string.dialog_title_send_test)
                    .setPositiveButton(R.string.dialog_button_send_test, null)
                    .setNegativeButton(android.R.string.cancel, null).show();


            // The Done key validates like the send button; every editor action is consumed.
            email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        validateEmail(email, dialog);
                    }
                    return true;
                }
            });

            // Override the onclick to avoid dismissing the dialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateEmail(email, dialog);
                }
            });
        } else {
            // This layout supplies its own cancel and send views instead of dialog buttons.
            View view = LayoutInflater.from(PreviewActivity.this).inflate(R.layout.dialog_send_test, null);

            final TextView email = (TextView) view.findViewById(R.id.email);
            // Fonts are applied to the whole view first, then the address field is set back to the
            // default typeface.
            TypefaceUtils.applyFonts("roboto_medium", view);
            email.setTypeface(Typeface.DEFAULT);

            final AlertDialog dialog = new AlertDialog.Builder(PreviewActivity.this).setView(view).create();

            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        validateEmail(email, dialog);
                    }
                    return true;
                }
            });

            view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateEmail(email, dialog);
                }
            });

            dialog.show();
        }
    }

    /**
     * Accepts one address matching Patterns.EMAIL_ADDRESS; on a match the test starts and the
     * dialog closes, otherwise the field shows an error and the dialog stays open.
     */
    private void validateEmail(TextView email, AlertDialog dialog) {
        String emailAddress = email.getText().toString();
        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            sendTest(emailAddress);
            if (dialog != null)
                dialog.dismiss();
        } else {
            email.setError(getString(R.string.error_invalid_email));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem send = menu.findItem(R.id.send);
        // Like the test button, Send waits until the campaign has been built.
        boolean enabled = snapBean.subscriberCount() > 0 && testButton.isClickable();
        send.setEnabled(enabled);
        // The icon drawable is mutated before tinting so the color filter applies only to this
        // item's icon.
        int tint = getResources().getColor(enabled ? android.R.color.holo_green_dark : R.color.text_disabled);
        send.getIcon().mutate().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

        // While sending, the item shows a loading view; clearing the action view brings back the
        // icon.
        if (sending) MenuItemCompat.setActionView(send, R.layout.menu_item_loading);
        else MenuItemCompat.setActionView(send, null);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sends the built campaign on a background thread, marking the activity as sending so the menu
     * shows progress and repeated taps are ignored.
     */
    private void sendCampaign() {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setSending(true);
            }

            @Override
            protected Exception doInBackground(Void... voids) {
                Exception e = null;
                try {
                    // A null campaign id means the build never finished. After a successful send
                    // the saved bean is cleared, so a later preview creates a new campaign.
                    if (snapBean.campaignId() != null) {
                        sendCampaign(snapBean.campaignId());
                        beanPrefs.edit().clear().apply();
                    } else {
                        e = new MailChimpApiException("Campaign was not successfully created");
                    }
                } catch (IOException | MailChimpApiException error) {
                    e = error;
                    Logger.e("Unable to send campaign: ", e);
                }
                return e;
            }

            @Override
            protected void onPostExecute(final Exception e) {
                Exception postSendException = e;
                if (postSendException instanceof ProtocolException) {
                    // A ProtocolException is treated as a successful send.
                    postSendException = null;
                }
                setSending(false);
                if (postSendException == null) {
                    String imageSource;
                    // Values other than 0, 1 and 3, including the -1 default from
                    // harvestUpstreamCampaign, are logged as unknown.
                    if (snapBean.imageFrom() == 0) {
                        imageSource = "Camera";
                        Answers.getInstance().logCustom(new CustomEvent("Photo from Camera"));
                    } else if (snapBean.imageFrom() == 1) {
                        imageSource = "Photos";
                        Answers.getInstance().logCustom(new CustomEvent("Photo from Photos"));
                    } else if (snapBean.imageFrom() == 3) {
                        imageSource = "Instagram";
                        Answers.getInstance().logCustom(new CustomEvent("Photo from Instagram"));
                    } else {
                        imageSource = "Unknown (bug)";
                        Answers.getInstance().logCustom(new CustomEvent("Photo from Unknown (bug)"));
                    }


                    Answers.getInstance().logCustom(new CustomEvent("Campaign sent")
                            .putCustomAttribute("Success", Boolean.toString(true))
                            .putCustomAttribute("Photo Source", imageSource)
                            .putCustomAttribute("Template", String.valueOf(snapBean.templateId()))
                            .putCustomAttribute("Includes Link", Boolean.toString(!TextUtils.isEmpty(snapBean.imageLink())))
                            .putCustomAttribute("Includes Button", Boolean.toString(!TextUtils.isEmpty(snapBean.buttonTitle())))
                            .putCustomAttribute("Sent To", snapBean.target().toString())
                            .putCustomAttribute("Subscribers ", snapBean.subscriberCount())
                            .putCustomAttribute("Test Sent", Boolean.toString(testSent)));

                    // Adds one event per target type with the recipient count.
                    switch (snapBean.target()) {
                        case SEGMENT:
                            Answers.getInstance().logCustom(
                                    new CustomEvent("Sent to segment")
                                            .putCustomAttribute("Count", snapBean.subscriberCount()));
                            break;
                        case SUBSCRIBERS:
                            Answers.getInstance().logCustom(
                                    new CustomEvent("Sent to specific subscribers")
                                            .putCustomAttribute("Count", snapBean.subscriberCount()));
                            break;
                        case LIST:
                            Answers.getInstance().logCustom(
                                    new CustomEvent("Sent to list")
                                            .putCustomAttribute("Count", snapBean.subscriberCount()));
                            break;
                    }


                    Toast.makeText(PreviewActivity.this, R.string.toast_campaign_sent, Toast.LENGTH_SHORT).show();
                    // finishAffinity closes this activity and those below it in the task before
                    // the social sharing screen is started with the sent campaign's title, archive
                    // URL, id and image.
                    SnapApp.invalidateSaveState();
                    finishAffinity();
                    startActivity(SocialActivity.newIntent(PreviewActivity.this, "[Snap] " + snapBean.emailTitle(), snapBean.archiveUrl(), snapBean.campaignId(), snapBean.downstreamImage()));
                    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Campaign sent")
                            .putCustomAttribute("Success", Boolean.toString(false))
                            .putCustomAttribute("Error", postSendException.getMessage()));

                    FiBa.log(PreviewActivity.this, "Sent Campaign", "Number of Subscribers", snapBean.subscriberCount());
                    showError(postSendException);
                }
            }
        }.execute();

    }

    /**
     * Besides storing the flag, invalidating the menu makes onPrepareOptionsMenu rerun, which
     * swaps the Send icon for the loading view and back.
     */
    private void setSending(boolean sending) {
        this.sending = sending;
        invalidateOptionsMenu();
    }

    /**
     * Sends a test of the current campaign to the given address. The two-argument call inside
     * resolves to the varargs overload below.
     */
    private void sendTest(final String emails) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                setSending(true);
            }

            @Override
            protected Exception doInBackground(Void... voids) {
                Exception e = null;
                try {
                    if (snapBean.campaignId() != null) {
                        sendTest(snapBean.campaignId(), emails);
                    } else {
                        e = new MailChimpApiException("Campaign was not successfully created");
                    }
                } catch (IOException | MailChimpApiException error) {
                    e = error;
                    Logger.e("Unable to send test email: ", e);
                }
                return e;
            }

            @Override
            protected void onPostExecute(Exception e) {

                setSending(false);
                if (e == null) {
                    Toast.makeText(PreviewActivity.this, R.string.toast_test_email_sent, Toast.LENGTH_SHORT).show();
                    Answers.getInstance().logCustom(new CustomEvent("Test Sent")
                            .putCustomAttribute("Success", Boolean.toString(true)));
                    FiBa.log(PreviewActivity.this, "Sent Test Email");
                    // Recorded only on success, so a failed test attempt is reported as no test
                    // sent.
                    testSent = true;
                } else {
                    showError(e);
                    Answers.getInstance().logCustom(new CustomEvent("Test Sent")
                            .putCustomAttribute("Success", Boolean.toString(false))
                            .putCustomAttribute("Error message", e.getMessage()));
                }
            }
        }.execute();
    }

    /**
     * Shows a generic error dialog; for MailChimpApiException, whose message holds the API error
     * body, it also logs the message and offers a details dialog with it.
     */
    public void showError(final Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this)
                .setTitle(getString(R.string.dialog_title_error_sending))
                .setMessage(getString(R.string.dialog_message_error_sending))
                .setPositiveButton(android.R.string.ok, null);
        if (e instanceof MailChimpApiException) {
            FirebaseCrash.log(e.getMessage());
            builder.setNegativeButton(getString(R.string.dialog_button_show_error_details),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(PreviewActivity.this)
                                    .setTitle(R.string.dialog_title_error_details)
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(android.R.string.ok, null).show();
                        }
                    });
        }
        // Skipped while finishing, so no dialog is attached to an activity that is going away.
        if (!isFinishing()) builder.show();
    }

    /**
     * Reuses a cached static segment for the same list and subscriber sequence, or creates one
     * named with the current time, adds the subscribers by their leid values, and caches its id.
     * Returns the segment as saved_segment_id options.
     */
    private JsonObject createSegmentForSubscribers() throws IOException, MailChimpApiException, JSONException {
        int segmentId;
        // -1 is the cache default and means no segment exists yet for this key.
        int staticSegmentId = getStaticSegmentFromCache();
        if (staticSegmentId == -1) {
            MailChimpApi api = new MailChimpApi(getApikey());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = sdf.format(new Date());
            String name = "Snap Campaign - " + date;
            segmentId = api.addStaticSegment(snapBean.listId(), name);
            System.out.println("subscribers = " + snapBean.subscribers());
            api.addStaticSegmentMembersByLeid(snapBean.listId(), segmentId, snapBean.subscribers().toArray(new String[snapBean.subscribers().size()]));
            staticSegmentId = segmentId;
            setStaticSegment(staticSegmentId);
        }
        JsonObject segmentOptions = new JsonObject();
        segmentOptions.addProperty("saved_segment_id", staticSegmentId);
        return segmentOptions;
    }

    /**
     * Decodes the image behind the URI, re-encodes it as PNG and uploads it, returning the "full"
     * URL from the response; a response without that key throws JSONException.
     */
    private String uploadImage(String source) throws MailChimpApiException, IOException, JSONException {
        Uri sourceUri = Uri.parse(source);
        // The name comes from the URI's hash, so the same source always yields the same file name.
        String name = "snap_img" + generateUniqueImageName(sourceUri) + ".png";
        InputStream stream = getContentResolver().openInputStream(sourceUri);
        Bitmap bitmap;
        // The first stream is consumed by the failed decode, so the retry opens fresh streams to
        // measure a sample size and then decode with it; a null bitmap still fails.
        try {
            bitmap = BitmapMagic.decodeStream(stream, 1000);
        } catch (IOException e) {
            Logger.w("Sigh, retrying bitmap decode...");
            int scale = BitmapMagic.getInSampleSize(getContentResolver().openInputStream(sourceUri), 1000);
            bitmap = BitmapMagic.decodeStreamWithSampleSize(getContentResolver().openInputStream(sourceUri), scale);
            if (bitmap == null) throw new IOException("Couldn't decode bitmap.");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapBytes = bos.toByteArray();
        JSONObject uploadResponse = Gallery.uploadImage(getApikey(), name, bitmapBytes);
        String fullSize = uploadResponse.getString("full");
        return fullSize;
    }

    // The image name is derived from the upstream image source.
    private String generateUniqueImageName(Uri source) {
        return String.valueOf(source.hashCode());
    }

    private String getApikey() {
        return SnapApp.getApiKey(getAccount());
    }

    /**
     * Maps a template name to its base id; an unknown name gives -1, and toVariantTemplateId then
     * works from that value.
     */
    private int findTemplateId(String uid) {
        int tid = -1;
        switch (uid) {
            case "a_philosopher":
                tid = 3000004;
                break;
            case "b_open_sans":
                tid = 3000003;
                break;
            case "c_georgia":
                tid = 3000002;
                break;
            case "d_varela":
                tid = 3000000;
                break;
            case "e_century_gothic":
                tid = 3000001;
                break;
        }
        return tid;
    }

    /**
     * Stores the segment id under the hash of the current list and subscribers, the key
     * getStaticSegmentFromCache reads.
     */
    public void setStaticSegment(int id) {
        String segmentHash = generateSubscriberHash(snapBean.listId());
        getSegmentCache().edit().putInt(segmentHash, id).apply();
    }

    public int getStaticSegmentFromCache() {
        String segmentHash = generateSubscriberHash(snapBean.listId());
        return getSegmentCache().getInt(segmentHash, -1);
    }

    /**
     * Joins the list id with each subscriber in order and hashes it, e.g. list "abc" with ["x",
     * "y"] hashes "abc:x:y"; the same subscribers in another order give another key.
     */
    public String generateSubscriberHash(String listId) {
        StringBuilder sb = new StringBuilder(listId);
        if (snapBean.subscribers() != null) {
            for (String subscriber : snapBean.subscribers()) {
                sb.append(":").append(subscriber);
            }
        }
        return String.valueOf(sb.toString().hashCode());
    }

    /**
     * A separate preferences file, so clearing the bean prefs after sending leaves cached segments
     * in place.
     */
    public SharedPreferences getSegmentCache() {
        return getSharedPreferences("subscriber_segments", Context.MODE_PRIVATE);
    }

    /**
     * Synchronous send; a non-successful response becomes a MailChimpApiException with the error
     * body text.
     */
    private void sendCampaign(String campaignId) throws IOException, MailChimpApiException {
        Response<Void> sendCampaignResponse = mailChimpV3WebService.sendCampaign(campaignId).execute();
        if (!sendCampaignResponse.isSuccessful())
            throw new MailChimpApiException(sendCampaignResponse.errorBody().string());
    }

    /**
     * Requests an HTML test email to the given addresses, failing the same way as a real send.
     */
    private void sendTest(String campaignId, String... emails) throws IOException, MailChimpApiException {
        Response<Void> testResponse = mailChimpV3WebService.sendTest(campaignId, new SendTestRequest(emails, "html")).execute();
        if (!testResponse.isSuccessful())
            throw new MailChimpApiException(testResponse.errorBody().string());
    }

    /**
     * Called from onCreate, already on the UI thread, where runOnUiThread runs the update at once.
     * The count both picks the plural form and fills it in.
     */
    private void updateRecipientsText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String target = getIntent().getStringExtra("target");
                String subscriberCount = getResources().getQuantityString(R.plurals.subscriber_count, snapBean.subscriberCount(), snapBean.subscriberCount());
                // Only segment targets add the segment name; subscriber and list targets show just
                // the count.
                switch (target) {
                    case "target_segment":
                        ((TextView) findViewById(R.id.subscriber_count)).setText(
                                "(" + snapBean.segmentName() + ": " + subscriberCount + ")"
                        );
                        break;
                    case "target_list":
                    default:
                        ((TextView) findViewById(R.id.subscriber_count)).setText(subscriberCount);
                        break;
                }
            }
        });
    }

    /**
     * Collapses to the same offset set after the first layout and turns the arrow back to 0
     * degrees, the value a drag reaches at the bottom.
     */
    private void hideRecipientsView() {
        recipientsView.animate().translationY(recipientsView.getHeight() - findViewById(R.id.recipients).getY());
        uptick.animate().rotation(0);
        recipientsShown = false;
    }

    /**
     * Expands to no translation, the arrow at 180 degrees, matching the top of the drag range.
     */
    private void showRecipientsView() {
        recipientsView.animate().translationY(0);
        uptick.animate().rotation(180);
        recipientsShown = true;
    }
}
