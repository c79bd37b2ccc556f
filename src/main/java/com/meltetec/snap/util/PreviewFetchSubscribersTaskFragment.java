/*
 * Runs MailChimp member lookups for a recipients preview on an AsyncTask inside a retained
 * fragment, and passes results to the fragment registered under "PreviewFragmentTag". newInstance
 * packs the inputs into arguments, onCreate unpacks them and starts the first fetch, and paginate
 * runs it again for another page. Because the fragment is retained, a task keeps running across
 * configuration changes, but results that finish while no callbacks are attached are dropped.
 */
package com.meltetec.snap.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.meltetec.api.MailChimpApi;
import com.meltetec.api.MailChimpApiException;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.mcapp.util.Logger;
import com.meltetec.snap.SnapApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewFetchSubscribersTaskFragment extends Fragment {

  private FetchSubscribersTask mTask;

  private TaskCallbacks mCallbacks;

  private String mAccount;
  private int mPage;
  private int mLimit;
  private String mListId;
  private ArrayList<String> mSubscribers;
  private JSONObject mSegment;

  /**
   * onProgressUpdate fires only for segment fetches; onPostExecute receives the list, or null when
   * the request failed.
   */
  public interface TaskCallbacks {
    void onProgressUpdate(List<MemberInfo>... progress);
    void onPostExecute(List<MemberInfo> subscribers);
  }

  public static PreviewFetchSubscribersTaskFragment newInstance(String account, int page, int limit, String listId, ArrayList<String> subscribers, JSONObject segment) {
    PreviewFetchSubscribersTaskFragment fragment = new PreviewFetchSubscribersTaskFragment();
    Bundle args = new Bundle();
    args.putString("account", account);
    args.putInt("page", page);
    args.putInt("limit", limit);
    args.putStringArrayList("subscribers", subscribers);
    args.putString("listId", listId);
    // The segment travels as JSON text in the Bundle. It is omitted when null, so onCreate reads
    // null and skips parsing.
    if (segment != null) {
      args.putString("segment", segment.toString());
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // If no fragment is registered under the tag, mCallbacks is null and results are ignored.
    mCallbacks = (TaskCallbacks) activity.getFragmentManager().findFragmentByTag("PreviewFragmentTag");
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
    mSubscribers = args.getStringArrayList("subscribers");
    mListId = args.getString("listId");
    String segment = args.getString("segment");
    // If the segment text fails to parse, mSegment stays null and the task falls back to the
    // subscriber or paged fetch.
    if (segment != null) {
      try {
        mSegment = new JSONObject(segment);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    mTask = new FetchSubscribersTask();
    mTask.execute();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
  }

  /**
   * Only the page changes; the list, limit, subscribers and segment keep the values taken from the
   * arguments.
   */
  public void paginate(int page) {
    mPage = page;
    new FetchSubscribersTask().execute();
  }

  private class FetchSubscribersTask extends AsyncTask<Void, List<MemberInfo>, List<MemberInfo>> {

    @Override
    protected void onProgressUpdate(List<MemberInfo>... values) {
      if (null != mCallbacks) {
        mCallbacks.onProgressUpdate(values);
      }
    }

    @Override
    protected List<MemberInfo> doInBackground(Void... pParams) {
      MailChimpApi api = new MailChimpApi(SnapApp.getApiKey(mAccount));
      List<MemberInfo> members = null;
      try {
        Logger.d("Fetching page " + mPage);
        // The branch order sets priority: a segment wins over explicit subscriber ids. Paging with
        // mPage and mLimit applies only to the segment and plain-list branches, while the id list
        // is fetched whole.
        if (null != mSegment) {
          members = api.listMembers(mListId, "subscribed", mPage, mLimit, null, null, mSegment);
          publishProgress(members);
        } else if (null != mSubscribers) {
          members = api.listMemberInfoByLeid(mListId, mSubscribers.toArray(new String[mSubscribers.size()]));
        } else {
          // fetching list members via paging
          members = api.listMembers(mListId, "subscribed", mPage, mLimit, null, null, null);
        }
      } catch (IOException | MailChimpApiException pE) {
        Logger.e("Unable to preview recipients: ", pE);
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
