/*
 * Loads subscribed members of a MailChimp list on AsyncTasks inside a retained fragment, and
 * reports each result to the fragment registered under "subscribers_fragment_tag". onCreate starts
 * a first page fetch from the arguments. paginate fetches another page through MailChimpApi, and
 * search runs a text query through the Retrofit web service. Both tasks read the shared fields
 * mListId, mPage, mLimit and mAccount only when they run. Each task delivers null on failure and
 * drops its result when no callbacks are attached.
 */
package com.meltetec.snap.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.api.MailChimpApi;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.SnapApp;
import com.meltetec.snap.data.MailChimpWebService;
import com.meltetec.snap.data.RetrofitServiceGenerator;
import com.meltetec.snap.data.SearchRequest;
import com.meltetec.snap.data.SearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RecipientsFetchSubscribersTaskFragment extends Fragment {

    private TaskCallbacks mCallbacks;

    private int mPage;
    private int mLimit;
    private String mListId;
    private String mAccount;
    private String mQuery;

    public interface TaskCallbacks {
        void onPostExecute(List<MemberInfo> subscribers);
    }

    public static RecipientsFetchSubscribersTaskFragment newInstance(String account, int page, int limit, String listId) {
        RecipientsFetchSubscribersTaskFragment fragment = new RecipientsFetchSubscribersTaskFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putInt("page", page);
        args.putInt("limit", limit);
        args.putString("listId", listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If no fragment is registered under that tag, the cast yields null and results are
        // silently dropped.
        mCallbacks = (TaskCallbacks) activity.getFragmentManager().findFragmentByTag("subscribers_fragment_tag");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Create and execute the background task.
        Bundle args = getArguments();
        mAccount = args.getString("account");
        mPage = args.getInt("page");
        mLimit = args.getInt("limit");
        mListId = args.getString("listId");

        new ListMembersTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * The callback lookup is repeated before each fetch, so a target fragment added after onAttach
     * is picked up. search keeps whatever reference is already held.
     */
    public void paginate(String listId, int page, int limit) {
        mListId = listId;
        mPage = page;
        mLimit = limit;

        mCallbacks = (TaskCallbacks) getActivity().getFragmentManager().findFragmentByTag("subscribers_fragment_tag");

        new ListMembersTask().execute();
    }

    /**
     * mListId keeps its value from the arguments or from the last paginate call; only the query,
     * page and limit are replaced here.
     */
    public void search(String query, int page, int limit) {
        mQuery = query;
        mLimit = limit;
        mPage = page;

        Answers.getInstance().logCustom(new CustomEvent("Searched for Member"));

        new SearchMembersTask().execute();
    }

    private class SearchMembersTask extends AsyncTask<Void, List<MemberInfo>, List<MemberInfo>> {
        @Override
        protected List<MemberInfo> doInBackground(Void... params) {

            String apiKey = SnapApp.getApiKey(mAccount);
            // The text after the last '-' of the key is passed to createMailChimpWebService; for a
            // key "abc-x1" that is "x1". With no dash, lastIndexOf gives -1 and substring(0)
            // yields the whole key.
            int dashIndex = apiKey.lastIndexOf('-');
            String dc = apiKey.substring(dashIndex + 1);

            MailChimpWebService mailChimpWebService = RetrofitServiceGenerator.createMailChimpWebService(dc);
            SearchRequest searchRequest = new SearchRequest.SearchRequestBuilder(apiKey, mQuery)
                    .id(mListId)
                    .offset(mPage * mLimit)
                    .build();

            Call<ResponseBody> call = mailChimpWebService.searchMembers(searchRequest);
            JSONObject searchMembersJson;
            try {
                Response<ResponseBody> response = call.execute();
                // An unsuccessful HTTP status returns null without reading the body, just as
                // network and parse failures do.
                if (!response.isSuccessful()) {
                    return null;
                }
                String searchMembersString = response.body().string();
                searchMembersJson = new JSONObject(searchMembersString);
            } catch (IOException | JSONException e) {
                Logger.e("Couldn't execute search members response");
                return null;
            }

            SearchResponse searchResponse = new SearchResponse();
            try {
                searchResponse.loadFromJson(searchMembersJson);
                List<MemberInfo> allMembers = searchResponse.getFullSearch().getMembers();
                List<MemberInfo> subscribedMembers = new ArrayList<>();
                // Only members whose status is SUBSCRIBED are kept, so the delivered list can be
                // shorter than the search result.
                for (MemberInfo m : allMembers) {
                    if (m.getStatus() == MemberInfo.MemberStatus.SUBSCRIBED) {
                        subscribedMembers.add(m);
                    }
                }

                return subscribedMembers;
            } catch (JSONException e) {
                Logger.e("Couldn't load search members from json");
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<MemberInfo> memberInfos) {
            if (null != mCallbacks) {
                mCallbacks.onPostExecute(memberInfos);
            }
        }
    }

    private class ListMembersTask extends AsyncTask<Void, List<MemberInfo>, List<MemberInfo>> {

        @Override
        protected List<MemberInfo> doInBackground(Void... pParams) {
            String apikey = SnapApp.getApiKey(mAccount);
            List<MemberInfo> members = null;
            try {
                Logger.d("Fetching page " + mPage);
                // Fetches only "subscribed" members for the current page; on an error, members
                // stays null and that null reaches the callback.
                members = new MailChimpApi(apikey).listMembers(mListId, "subscribed", mPage, mLimit, null, null, null);
            } catch (IOException | MailChimpApiException pE) {
                Logger.e("Unable to fetch subscribers: ", pE);
            }
            return members;
        }

        @Override
        protected void onPostExecute(List<MemberInfo> memberInfos) {
            if (null != mCallbacks) {
                mCallbacks.onPostExecute(memberInfos);
            }
        }
    }
}
