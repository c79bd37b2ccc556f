/*
 * Shows an email template as HTML in a web view, built from values that newInstance packs as
 * arguments and onCreate unpacks. onCreateView inflates the layout and installs touch handling.
 * onActivityCreated then configures the web view, asks TemplateUtil for the markup and loads it,
 * so the web view must exist before that step. The clickable flag is shared by the touch listener
 * and the HTML builder, so setTemplateClickable must be called before the activity-created step to
 * affect the page. Link taps leave the web view and open through an ACTION_VIEW intent.
 */
package com.meltetec.snap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltetec.mcapp.accounts.AccountSupportFragment;
import com.meltetec.snap.util.TemplateUtil;
import com.meltetec.snap.util.UriUtils;
import com.meltetec.snap.view.ObservableWebView;

public class TemplateFragment extends AccountSupportFragment {

    private static final String TEMPLATE = "template";
    private static final String EMAIL_TITLE = "title";
    private static final String EMAIL_MESSAGE = "message";
    private static final String EMAIL_IMAGE = "image";
    private static final String EMAIL_IMAGE_LINK = "image_link";
    private static final String EMAIL_BUTTON_TITLE = "button_title";

    private String template;
    private String emailTitle;
    private String emailMessage;
    private Uri image;
    private String imageLink;
    private String buttonTitle;
    private Uri logoUri;
    /**
     * Read by the touch listener on every event and once when the HTML is built, so a change after
     * onActivityCreated alters touch handling but not the loaded page.
     */
    private boolean mTemplateClickable;
    private ObservableWebView webView;

    /**
     * Each value goes into the bundle under the key onCreate reads it back with. Storing them as
     * arguments rather than fields means they come back when the system recreates the fragment.
     */
    public static TemplateFragment newInstance(String account, String template, String title, String message, Uri image, String imageLink, String buttonTitle, Uri logoUri) {
        TemplateFragment fragment = new TemplateFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString(TEMPLATE, template);
        args.putString(EMAIL_TITLE, title);
        args.putString(EMAIL_MESSAGE, message);
        args.putParcelable(EMAIL_IMAGE, image);
        args.putString(EMAIL_IMAGE_LINK, imageLink);
        args.putString(EMAIL_BUTTON_TITLE, buttonTitle);
        args.putParcelable("logo", logoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (webView != null) {
            // clearCache(true) also deletes the web view's disk cache files; the null check covers
            // a fragment detached before onCreateView ran.
            webView.clearCache(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            template = getArguments().getString(TEMPLATE);
            // The two-argument getString returns the default both for a missing key and for a
            // stored null, so title, message and image link are never null here, while template
            // and button title can be; e.g. newInstance with a null title yields an empty
            // emailTitle.
            emailTitle = getArguments().getString(EMAIL_TITLE, "");
            emailMessage = getArguments().getString(EMAIL_MESSAGE, "");
            image = getArguments().getParcelable(EMAIL_IMAGE);
            imageLink = getArguments().getString(EMAIL_IMAGE_LINK, "");
            buttonTitle = getArguments().getString(EMAIL_BUTTON_TITLE);
            logoUri = getArguments().getParcelable("logo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template, container, false);
        webView = (ObservableWebView) view.findViewById(R.id.webView);
        // Returning true consumes long presses, so the web view's own long-press handling does not
        // run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnValue = false;
                // When the template is clickable, every event returns false and the web view
                // handles it normally.
                if (!mTemplateClickable) {
                    // Move the touch outside the view so the page receives no taps
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Example: a view 720 pixels wide gets the down event at x = 721, just
                        // past its right edge.
                        event.setLocation(v.getWidth() + 1, event.getY());
                    }
                    // Only the release is consumed, so the press ends without a click reaching the
                    // page; moves and other events still return false.
                    returnValue = (event.getAction() == MotionEvent.ACTION_UP);
                }
                return returnValue;
            }
        });

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // JavaScript is turned on before the page is loaded below; webView must already have been
        // set by onCreateView.
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 19 the web view is drawn in a software layer instead of with hardware
        // acceleration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every non-null URL is handed to whatever activity handles ACTION_VIEW, and
                // returning true stops the web view from loading it itself; only a null URL is
                // left to the web view.
                boolean navigation = false;
                if (url != null) {
                    navigation = true;
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return navigation;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // The clickable flag goes into the markup as well, and both Uris are turned into strings
        // by UriUtils before being passed along.
        String html = TemplateUtil.loadTemplate(getActivity(), getAccount(), template, emailTitle, emailMessage, imageLink, buttonTitle, UriUtils.toString(image), mTemplateClickable, UriUtils.toString(logoUri));
        // A null base URL makes the page load as about:blank, with the markup supplied directly as
        // the data string.
        webView.loadDataWithBaseURL(null, html, "text/html", "charset=utf-8", null);

    }

    public void setTemplateClickable(boolean mTemplateClickable) {
        this.mTemplateClickable = mTemplateClickable;
    }
}
