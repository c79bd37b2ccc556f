/*
 * Hosts a TemplateFragment as a child in the preview container, forwarding the arguments this
 * fragment received, and always marks that child as not clickable so the preview ignores taps.
 * Arguments arrive through newInstance and onCreate as in TemplateFragment but are read without
 * defaults. Null values are passed on unchanged, and the child replaces a null title, message or
 * image link with an empty string.
 */
package com.meltetec.snap;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.mcapp.accounts.AccountSupportFragment;

public class TemplatePreviewFragment extends AccountSupportFragment {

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

    public static TemplatePreviewFragment newInstance(String account, String template, String title, String message, Uri image, String imageLink, String buttonTitle, Uri logoUri) {
        TemplatePreviewFragment fragment = new TemplatePreviewFragment();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            template = getArguments().getString(TEMPLATE);
            emailTitle = getArguments().getString(EMAIL_TITLE);
            emailMessage = getArguments().getString(EMAIL_MESSAGE);
            image = getArguments().getParcelable(EMAIL_IMAGE);
            imageLink = getArguments().getString(EMAIL_IMAGE_LINK);
            buttonTitle = getArguments().getString(EMAIL_BUTTON_TITLE);
            logoUri = getArguments().getParcelable("logo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template_preview, container, false);

        // A child kept or restored by the child manager is reused rather than added again.
        TemplateFragment webViewPreview = (TemplateFragment) getChildFragmentManager().findFragmentById(R.id.preview);
        if (webViewPreview == null) {
            // A new child takes the parent's account and the values from onCreate; a reused child
            // keeps the arguments it was created with.
            webViewPreview = TemplateFragment.newInstance(getAccount(), template, emailTitle, emailMessage, image, imageLink, buttonTitle, logoUri);
        }
        // Set on every pass, reused children included, because the flag is a plain field that a
        // recreated child does not get back from its arguments; it has to be set before the
        // child's onActivityCreated builds the HTML.
        webViewPreview.setTemplateClickable(false);
        // A child found by id is already added, so only a newly created one is committed; commit
        // is asynchronous, so the child attaches after this method returns.
        if (!webViewPreview.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.preview, webViewPreview).commit();
        }

        return view;

    }

}
