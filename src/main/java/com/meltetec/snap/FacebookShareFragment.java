/*
 * Lets a signed-in Facebook user post the prefilled, editable message with the archive link to
 * their own timeline or to one of their pages where they can create content. When the view is
 * first created, FacebookShareTask fetches the user's profile and their pages through the Graph
 * API, following paging links, and puts the user's own entry first in mFacebookShareItems, which
 * also becomes mSelectedItem. Tapping the indicator on the current-item view shows a list of the
 * other targets and a logout row; picking one changes mSelectedItem, rebuilds the list and hides
 * the selector again. The Done menu item posts to the selected target's feed and finishes the
 * activity on success. The instance is retained, so onViewCreated uses taskStartTime and
 * mSelectedItem to decide whether to load again, only refill the views, or wait for a task that is
 * still running.
 */
package com.meltetec.snap;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.meltetec.snap.view.FacebookShareItemView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in fields because newInstance turns on instance retention: the loaded list,
 * the current choice and the running task's outer reference all outlive activity recreation.
 */
public class FacebookShareFragment extends Fragment {

    /**
     * Log tag, used when the Graph JSON cannot be parsed.
     */
    private static final String TAG = "FacebookShareFragment";
    /**
     * Tag under which the posting progress dialog is shown and later looked up for dismissal.
     */
    private static final String TAG_PROGRESS_DIALOG = "FacebookShareFragment.ProgressDialog";

    /**
     * Null until the load task succeeds. onViewCreated and onCreateOptionsMenu read non-null as
     * meaning loading has finished.
     */
    private FacebookShareItem mSelectedItem;
    /**
     * When set, index 0 is the user's own profile entry and the rest are pages. Posting compares
     * against index 0 to tell a personal post from a page post.
     */
    private List<FacebookShareItem> mFacebookShareItems;

    private String emailTitle;
    private String emailMessage;
    private Uri emailImage;
    private String emailImageLink;
    private String archiveUrl;
    private EditText mMessage;
    private TextView mTitle;
    private TextView mSubject;
    private TextView mCampaignLink;
    private ImageView mImage;
    private ListView mShareTargetListView;
    private FacebookShareItemView mFacebookShareItemView;

    private ViewGroup mMainContainer;
    private ViewGroup mShareItemsContainer;
    private ViewGroup mLogoutContainer;

    private ViewGroup mAnimContainer;
    private View mShareItemsAnimView;
    private View mLogoutAnimView;

    private ProgressBar mInitProgress;

    private TextView mNoPagesTextView;

    private MenuItem mDoneMenuItem;

    private Button mLogOutButton;

    /**
     * Zero means no load has been started by this instance. Otherwise it holds the start time used
     * to keep the spinner up for at least one second.
     */
    private long taskStartTime;

    /**
     * The argument keys written here must match the keys onCreate reads, including the archive
     * URL's "SnapActivity.ExtraArchiveUrl" key.
     */
    public static FacebookShareFragment newInstance(String emailTitle,
                                                    String emailMessage,
                                                    Uri emailImage,
                                                    String emailImageLink,
                                                    String archiveUrl) {

        FacebookShareFragment fragment = new FacebookShareFragment();
        // Retention keeps the fields across configuration changes, and the restore branch in
        // onViewCreated relies on that.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString("title", emailTitle);
        args.putString("message", emailMessage);
        args.putParcelable("image", emailImage);
        args.putString("image_link", emailImageLink);
        args.putString("SnapActivity.ExtraArchiveUrl", archiveUrl);
        fragment.setArguments(args);

        return fragment;
    }

    public FacebookShareFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        emailTitle = args.getString("title");
        emailMessage = args.getString("message");
        emailImage = args.getParcelable("image");
        emailImageLink = args.getString("image_link");
        archiveUrl = args.getString("SnapActivity.ExtraArchiveUrl");

        // Makes onCreateOptionsMenu run so that mDoneMenuItem is set. onPostExecute and
        // toggleShareTargetSelector both dereference it, so they rely on the menu having been
        // created before they run.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_share, container, false);

        mInitProgress = (ProgressBar) view.findViewById(R.id.fragment_facebook_share_init_progress);
        mMainContainer = (ViewGroup) view.findViewById(R.id.fragment_facebook_share_main_container);
        mFacebookShareItemView = (FacebookShareItemView) view.findViewById(R.id.fragment_facebook_share_current_item);
        mMessage = (EditText) view.findViewById(R.id.fragment_facebook_share_message);
        mImage = (ImageView) view.findViewById(R.id.fragment_facebook_share_image);
        mTitle = (TextView) view.findViewById(R.id.fragment_facebook_share_title);
        mSubject = (TextView) view.findViewById(R.id.fragment_facebook_share_subject);
        mCampaignLink = (TextView) view.findViewById(R.id.fragment_facebook_share_campaign_link);
        mShareItemsContainer = (ViewGroup) view.findViewById(R.id.fragment_facebook_share_items_container);
        mShareTargetListView = (ListView) view.findViewById(R.id.fragment_facebook_share_items_listview);
        mNoPagesTextView = (TextView) view.findViewById(R.id.fragment_facebook_share_items_no_pages_textview);
        mLogOutButton = (Button) view.findViewById(R.id.fragment_facebook_share_log_out_button);
        mLogoutContainer = (ViewGroup) view.findViewById(R.id.fragment_facebook_share_items_logoutcontainer);

        mAnimContainer = (ViewGroup) view.findViewById(R.id.anim_container);
        mShareItemsAnimView = view.findViewById(R.id.fragment_facebook_share_items_anim_view);
        mLogoutAnimView = view.findViewById(R.id.fragment_facebook_share_items_logout_view);

        // The indicator on the current-item view is the control that opens and closes the target
        // selector, through mOnIndicatorChangedListener.
        mFacebookShareItemView.setIndicatorActive();
        mFacebookShareItemView.setOnIndicatorChangedListener(mOnIndicatorChangedListener);

        mLogOutButton.setOnClickListener(mLogOutClickListener);

        // Picasso loads the image Uri asynchronously into mImage, so the image may appear after
        // the text fields.
        Picasso.with(getActivity())
                .load(emailImage)
                .into(mImage);

        mTitle.setText(emailTitle);
        mSubject.setText(emailMessage);
        mCampaignLink.setText(archiveUrl);

        // The editable post text starts as title and message joined by " - ", for example "News"
        // and "Out now" give "News - Out now". The text is read again when Done is pressed, so the
        // user's edits are what gets posted.
        mMessage.setText(emailTitle + " - " + emailMessage);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A null state means a first launch, so start loading. With setRetainInstance(true) the
        // fields survive recreation; after the process was killed they are gone and no task has
        // started, so loading starts again. A set mSelectedItem means loading already finished, so
        // only the views are refilled. Otherwise the earlier task is still running and its
        // onPostExecute will reveal the content.
        if (savedInstanceState == null || taskStartTime == 0) {
            mInitProgress.setVisibility(View.VISIBLE);
            taskStartTime = System.currentTimeMillis();

            new FacebookShareTask(getActivity()).execute();
        } else {
            if (mSelectedItem != null) {
                mMainContainer.setVisibility(View.VISIBLE);
                updateUI();
            } else {
                mInitProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.facebook, menu);
        mDoneMenuItem = menu.findItem(R.id.done);
        // Done shows only once a target exists. If loading finishes later, onPostExecute makes it
        // visible.
        mDoneMenuItem.setVisible(mSelectedItem != null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The permission check comes before the switch on the item id, so while the token lacks
        // any of FacebookUtils' permissions, every selected item opens the dialog instead.
        // Continue starts a login that asks for publish permissions. Nothing is posted, so the
        // user has to press Done again afterwards.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (!accessToken.getPermissions().containsAll(FacebookUtils.getPermissions())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permissions_error)
                    .setMessage(R.string.permissions_error_message)
                    .setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LoginManager loginManager = LoginManager.getInstance();
                            loginManager.logInWithPublishPermissions(getActivity(), FacebookUtils.getPermissions());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            switch (item.getItemId()) {
                case R.id.done: {
                    // The progress dialog is attached to the activity's fragment manager under
                    // TAG_PROGRESS_DIALOG. This lets the request callback find it again even
                    // though it runs later.
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.facebook_post_loading_message);
                    progressDialogFragment.show(getActivity().getFragmentManager(), TAG_PROGRESS_DIALOG);

                    // The Graph POST goes to "<selected id>/feed" with the current message text
                    // and the archive URL as link. The same path serves both the user's own id and
                    // a page id.
                    Bundle parameters = new Bundle();
                    parameters.putString("message", mMessage.getText().toString());
                    parameters.putString("link", archiveUrl);

                    GraphRequest graphRequest = new GraphRequest(accessToken, mSelectedItem.getId() + "/feed", parameters, HttpMethod.POST,
                            new GraphRequest.Callback() {
                                public void onCompleted(GraphResponse response) {
                                    // The lookup tag must stay equal to the tag passed to
                                    // show() above. Otherwise the progress dialog is never
                                    // dismissed.
                                    ProgressDialogFragment pdf = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
                                    if (pdf != null) {
                                        pdf.dismiss();
                                    }
                                    // A post counts as a page post when the selected id differs
                                    // from the user's own entry at index 0.
                                    boolean isSharedToPage = false;
                                    if (!mSelectedItem.getId().equals(mFacebookShareItems.get(0).getId())) {
                                        isSharedToPage = true;
                                    }
                                    // Crashlytics Answers analytics, for posts that went through
                                    if (response.getError() == null) {
                                        Answers.getInstance().logCustom(new CustomEvent("Shared to Facebook")
                                                .putCustomAttribute("Shared to Page", Boolean.toString(isSharedToPage)));
                                        // Analytics event
                                        if (isSharedToPage) {
                                            FiBa.log(getActivity(),"Share Facebook", "Service", "Page");
                                        } else {
                                        FiBa.log(getActivity(), "Share Facebook", "Service", "Personal");
                                        }
                                    }

                                    // On success the activity closes after a toast. On error only
                                    // a toast appears, so the user stays on the screen with the
                                    // text intact and can press Done again.
                                    FacebookRequestError error = response.getError();
                                    if(error == null){
                                        Toast.makeText(getActivity(), R.string.facebook_post_success_message, Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.facebook_post_error_message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    // Sends the request off the calling thread. Returning true marks the Done item
                    // as handled.
                    graphRequest.executeAsync();

                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the indicator's checked state straight to toggleShareTargetSelector, where true hides
     * the selector and false shows it.
     */
    private FacebookShareItemView.OnIndicatorChangedListener mOnIndicatorChangedListener = new FacebookShareItemView.OnIndicatorChangedListener() {
        @Override
        public void onIndicatorChanged(boolean checked) {
            toggleShareTargetSelector(checked);
        }
    };

    /**
     * The adapter holds only the targets other than the current one, so a click always switches to
     * a different target. The list is then rebuilt around the new choice and the selector is
     * hidden.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            FacebookShareItem facebookShareItem = (FacebookShareItem) parent.getAdapter().getItem(position);
            mSelectedItem = facebookShareItem;
            updateUI();
            toggleShareTargetSelector(true);
        }
    };

    /**
     * Asks for confirmation first. Confirming logs out of Facebook and closes the activity, and
     * Cancel only dismisses the dialog.
     */
    private View.OnClickListener mLogOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.log_out_of_facebook_dialog_title)
                    .setMessage(R.string.log_out_of_facebook_dialog_message)
                    .setPositiveButton(R.string.log_out_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginManager.getInstance().logOut();
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    /**
     * Loads the share targets on a background thread and delivers them in onPostExecute. A null
     * result stands for any failure: a Graph error, a failed paging fetch or malformed JSON.
     */
    private class FacebookShareTask extends AsyncTask<Void, Void, List<FacebookShareItem>>
    {
        private Context context;

        public FacebookShareTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected List<FacebookShareItem> doInBackground(Void... voids)
        {
            // Both Graph calls run one after the other and block this background thread. An error
            // in either one fails the whole load.
            GraphResponse meResponse = GraphRequest.executeAndWait(createMeRequest());
            GraphResponse pagesResponse = GraphRequest.executeAndWait(createPagesRequest());

            if (meResponse.getError() != null || pagesResponse.getError() != null) {
                return null;
            }

            JSONObject meJsonObject = meResponse.getJSONObject();
            JSONObject pagesJsonObject = pagesResponse.getJSONObject();
            List<FacebookShareItem> items = new ArrayList<FacebookShareItem>();

            try {
                String meId = meJsonObject.getString("id");
                String meName = meJsonObject.getString("name");

                // -1 marks a missing "friends" field. Both branches fill in the same description,
                // so a missing count shows as 0, and a total_count of 250 shows as "250".
                int friendsCount = -1;
                if (meJsonObject.has("friends")) {
                    friendsCount = meJsonObject.getJSONObject("friends").getJSONObject("summary").getInt("total_count");
                }

                String mePictureUrl = meJsonObject.getJSONObject("picture").getJSONObject("data").getString("url");

                String friendsDescription;
                if (friendsCount >= 0) {
                    friendsDescription = context.getString(R.string.friends_description, Integer.toString(friendsCount));
                } else {
                    friendsDescription = context.getString(R.string.friends_description, Integer.toString(0));
                }
                // The user's own entry is added before any page. That makes it index 0, which
                // onPostExecute selects by default and posting uses to detect page shares.
                items.add(new FacebookShareItem(meId, meName, friendsDescription, mePictureUrl));
                List<FacebookShareItem> pagesItems = parseData(pagesJsonObject);
                items.addAll(pagesItems);

                // Deal with any paging issues
                JSONObject pagingJson = pagesJsonObject.getJSONObject("paging");
                // Follows each "next" URL until a page has none. If any fetch fails, the whole
                // load returns null instead of a partial list.
                while (pagingJson.has("next")) {
                    String nextUrl = pagingJson.getString("next");
                    JSONObject nextJson = requestNext(nextUrl);
                    if (nextJson == null) {
                        return null;
                    }
                    List<FacebookShareItem> nextItems = parseData(nextJson);
                    items.addAll(nextItems);
                    pagingJson = nextJson.getJSONObject("paging");
                }
            } catch (JSONException e) {
                // If we can't parse the json then definitely return null.
                Log.e(TAG, "Error parsing Graph API Json", e);
                return null;
            }

            return items;
        }

        /**
         * Requests the next set of results from the 'next' url of a Graph API 'paging' object.
         *
         * @param nextUrl - 'next' parameter of the 'paging' JSON object
         * @return parsed JSON object response, or null on failure
         */
        private JSONObject requestNext(String nextUrl) {
            // Fetches the paging URL exactly as Graph returned it, with a plain HttpURLConnection
            // GET rather than a GraphRequest, so no token is added here. Any exception, including
            // an HTTP error surfacing from getInputStream or invalid JSON, is logged and turned
            // into null, and the connection is disconnected in every case.
            HttpURLConnection connection = null;
            try {
                //Create connection
                URL url = new URL(nextUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                connection.setRequestProperty("Content-Type",
                        "application/json");

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined without separators. JSON parsing does not need the line breaks,
                // so the text stays valid.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();

                return new JSONObject(response.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Turns one page of "/accounts" data into items, keeping only entries whose perms contain
         * CREATE_CONTENT. An entry that passes the filter but lacks id, name, likes or picture
         * throws JSONException and fails the whole load.
         */
        private List<FacebookShareItem> parseData(JSONObject dataObject) throws JSONException {
            List<FacebookShareItem> items = new ArrayList<FacebookShareItem>();
            JSONArray dataJsonArray = dataObject.getJSONArray("data");
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject dataJsonObject = dataJsonArray.getJSONObject(i);
                if (hasCreatePermission(dataJsonObject)) {
                    String pageId = dataJsonObject.getString("id");
                    String pageName = dataJsonObject.getString("name");
                    int likesCount = dataJsonObject.getInt("likes");
                    String pagePictureUrl = dataJsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                    // The likes count is formatted into the subtitle, for example 12 likes fills
                    // likes_description with "12".
                    String likesDescription = context.getString(R.string.likes_description, Integer.toString(likesCount));
                    items.add(new FacebookShareItem(pageId, pageName, likesDescription, pagePictureUrl));
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<FacebookShareItem> facebookShareItems)
        {
            super.onPostExecute(facebookShareItems);

            // Runs on the UI thread. On failure the user gets a network error toast and the
            // activity closes, because there is no target to post to.
            if (facebookShareItems == null) {
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {

                mFacebookShareItems = facebookShareItems;
                // The user's own profile is the default target.
                mSelectedItem = mFacebookShareItems.get(0);

                mDoneMenuItem.setVisible(true);

                updateUI();

                // Holds the spinner until at least one second after taskStartTime. For example, a
                // load that finishes 400 ms after the start waits 600 ms more, and one that takes
                // 1500 ms reveals the content at once.
                long currTime = System.currentTimeMillis();

                long difference = currTime - taskStartTime;
                long delay = 0;
                if (difference < 1000) {
                    delay = 1000 - (currTime - taskStartTime);
                }

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Swaps the spinner for the main container and fades the container in from
                        // alpha 0 over 300 ms.
                        mInitProgress.setVisibility(View.INVISIBLE);
                        mMainContainer.setAlpha(0);
                        mMainContainer.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(mMainContainer, "alpha", 0, 1.0f).setDuration(300).start();
                    }
                }, delay);
            }
        }

        /**
         * Builds the profile request. friends.limit(0) asks for no friend entries, since only
         * friends.summary.total_count is read, together with name, id and picture url.
         */
        private GraphRequest createMeRequest()
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            Bundle parameters = new Bundle();
            parameters.putString("fields", "friends.limit(0),name,id,picture{url}");

            return new GraphRequest(accessToken, "me", parameters, HttpMethod.GET);
        }

        /**
         * Builds the request for the user's pages under "<user id>/accounts". perms feeds the
         * CREATE_CONTENT filter, and picture, name and likes feed the displayed item.
         */
        private GraphRequest createPagesRequest()
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture{url},name,perms,likes,access_token");

            return new GraphRequest(accessToken, accessToken.getUserId() + "/accounts", parameters, HttpMethod.GET);
        }

        /**
         * Scans the entry's perms array for the exact string CREATE_CONTENT. A missing perms array
         * throws JSONException instead of returning false.
         */
        private boolean hasCreatePermission(JSONObject dataJsonObject) throws JSONException
        {
            JSONArray permsJsonArray = dataJsonObject.getJSONArray("perms");
            for (int j = 0; j < permsJsonArray.length(); j++) {
                if (permsJsonArray.getString(j).equals("CREATE_CONTENT")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Resource id 0 is passed because getView builds FacebookShareItemView rows itself instead of
     * inflating a layout. A recycled convertView is rebound, not recreated.
     */
    private class FacebookShareItemsAdapter extends ArrayAdapter<FacebookShareItem>
    {
        public FacebookShareItemsAdapter(Context context, List<FacebookShareItem> objects)
        {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = new FacebookShareItemView(getContext());
            }

            FacebookShareItemView facebookShareItemView = (FacebookShareItemView) convertView;
            FacebookShareItem facebookShareItem = getItem(position);

            facebookShareItemView.bind(facebookShareItem);

            return convertView;
        }
    }

    /**
     * A checked indicator means the selector is showing. In that case this hides it and returns
     * false. It returns true only when the selector was already hidden and nothing was done.
     */
    public boolean goBack()
    {
        if (mFacebookShareItemView.isIndicatorChecked()) {
            toggleShareTargetSelector(true);
            return false;
        }

        return true;
    }

    /**
     * Does nothing until the list is loaded. It binds the header view to the list entry whose id
     * matches mSelectedItem, then rebuilds the selector's adapter from every other entry, excluded
     * with equals. For a user with no eligible pages, the list holds only the profile, the reduced
     * list is empty and the no-pages text is shown.
     */
    private void updateUI()
    {
        FacebookShareItem selectedItem = null;

        if (mFacebookShareItems != null) {

            for (FacebookShareItem facebookShareItem : mFacebookShareItems) {
                if (facebookShareItem.getId().equals(mSelectedItem.getId())) {
                    selectedItem = facebookShareItem;
                    break;
                }
            }

            if (selectedItem != null) {
                mFacebookShareItemView.bind(selectedItem);
            }

            List<FacebookShareItem> reducedItems = new ArrayList<FacebookShareItem>();
            for (FacebookShareItem facebookShareItem : mFacebookShareItems) {
                if (!facebookShareItem.equals(mSelectedItem)) {
                    reducedItems.add(facebookShareItem);
                }
            }

            FacebookShareItemsAdapter adapter = new FacebookShareItemsAdapter(getActivity(), reducedItems);

            mShareTargetListView.setAdapter(adapter);

            if (reducedItems.size() == 0) {
                mNoPagesTextView.setVisibility(View.VISIBLE);
            } else {
                mNoPagesTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private FrameLayout.LayoutParams generateAnimParams(View view) {
        return new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
    }

    /**
     * Scales by the horizontal physical dpi over DENSITY_DEFAULT (160) and rounds. For example,
     * with xdpi 320, 16 dp becomes 32 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * isOpen true hides the selector with a 100 ms fade. false shows it, sliding bitmap snapshots
     * of the list and logout rows into place. The indicator is set to the opposite of isOpen, so
     * it stays checked exactly while the selector is visible.
     */
    private void toggleShareTargetSelector(boolean isOpen)
    {
        mFacebookShareItemView.setIndicatorChecked(!isOpen);

        if (isOpen) {
            // While the selector is hidden the list ignores clicks. Clicks are enabled again only
            // when it is shown.
            mShareTargetListView.setOnItemClickListener(null);
            // Done is available only while the selector is hidden, so a post cannot start
            // mid-selection.
            mDoneMenuItem.setVisible(true);

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mShareItemsContainer, "alpha", 1, 0).setDuration(100);

            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Alpha goes back to 1 before hiding, so the next showing does not start with
                    // transparent containers. The opening path animates the snapshot views, not
                    // these containers.
                    mLogoutContainer.setAlpha(1);
                    mShareItemsContainer.setAlpha(1);

                    mLogoutContainer.setVisibility(View.INVISIBLE);
                    mShareItemsContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            objectAnimator.start();

        } else {
            mShareTargetListView.setOnItemClickListener(mOnItemClickListener);
            mDoneMenuItem.setVisible(false);

            // Moves focus off the message field and hides the keyboard, so it does not cover the
            // list being shown.
            mMainContainer.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(240);

            // Each real container is made visible just long enough to build its drawing cache and
            // measure its screen position. Both are hidden again further down while the snapshots
            // animate in their place.
            mShareItemsContainer.setVisibility(View.VISIBLE);
            mShareItemsContainer.buildDrawingCache();
            Bitmap shareItemsDrawingCache = mShareItemsContainer.getDrawingCache();
            mLogoutContainer.setVisibility(View.VISIBLE);
            mLogoutContainer.buildDrawingCache();
            Bitmap logoutContainerDrawingCache = mLogoutContainer.getDrawingCache();

            int[] logoutPosition = new int[2];
            int[] sharePosition = new int[2];
            int[] containerPosition = new int[2];
            mLogoutContainer.getLocationOnScreen(logoutPosition);
            mShareItemsContainer.getLocationOnScreen(sharePosition);
            mAnimContainer.getLocationOnScreen(containerPosition);

            final FrameLayout.LayoutParams shareItemParams = generateAnimParams(mShareItemsContainer);
            final FrameLayout.LayoutParams logoutParams = generateAnimParams(mLogoutContainer);

            // Start offsets are taken relative to the animation container's top: the list snapshot
            // starts 16 dp above its real spot, the logout snapshot 48 dp below. For example, with
            // the list at y=400, the container at y=100 and 16 dp = 32 px, the list snapshot
            // starts at margin 268 and ends at 300.
            shareItemParams.setMargins(0, (sharePosition[1] - containerPosition[1] - dpToPx(16)), 0, 0);
            logoutParams.setMargins(0, (logoutPosition[1] - containerPosition[1]) + dpToPx(48), 0, 0);


            mShareItemsAnimView.setLayoutParams(shareItemParams);
            mLogoutAnimView.setLayoutParams(logoutParams);

            mShareItemsAnimView.setBackground(new BitmapDrawable(shareItemsDrawingCache));
            mLogoutAnimView.setBackground(new BitmapDrawable(logoutContainerDrawingCache));

            mLogoutContainer.setVisibility(View.INVISIBLE);
            mShareItemsContainer.setVisibility(View.INVISIBLE);

            mShareItemsAnimView.setVisibility(View.VISIBLE);
            mLogoutAnimView.setVisibility(View.VISIBLE);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // When the animation ends the real containers take over and the snapshots are
                    // hidden. Until then, the real list cannot be tapped.
                    mLogoutContainer.setVisibility(View.VISIBLE);
                    mShareItemsContainer.setVisibility(View.VISIBLE);
                    mShareItemsAnimView.setVisibility(View.INVISIBLE);
                    mLogoutAnimView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            ObjectAnimator shareFadeAnimator = ObjectAnimator.ofFloat(mShareItemsAnimView, "alpha", 0, 1);
            ObjectAnimator logoutFadeAnimator = ObjectAnimator.ofFloat(mLogoutAnimView, "alpha", 0, 1);

            // Animates the top margin from the offset start to the real offset, re-applying the
            // layout params on each frame. The logout animator below does the same for its row.
            ValueAnimator sharePosAnimator = ValueAnimator.ofInt((sharePosition[1] - containerPosition[1]) - dpToPx(16), (sharePosition[1] - containerPosition[1]));
            sharePosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    shareItemParams.setMargins(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
                    mShareItemsAnimView.setLayoutParams(shareItemParams);
                }
            });
            ValueAnimator logoutPosAnimator = ValueAnimator.ofInt((logoutPosition[1] - containerPosition[1]) + dpToPx(48), (logoutPosition[1] - containerPosition[1]));
            logoutPosAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    logoutParams.setMargins(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
                    mLogoutAnimView.setLayoutParams(logoutParams);
                }
            });

            // The two fades and the two slides run together, each with the set's 240 ms duration.
            animatorSet.play(shareFadeAnimator).with(logoutFadeAnimator).with(sharePosAnimator).with(logoutPosAnimator);

            animatorSet.start();
        }
    }

}
