/*
 * Parses a member search reply from org.json objects. The generic populate step runs first, and
 * then the nested full_search object becomes a FullSearch. FullSearch's loader in turn builds one
 * MemberInfo for each entry of its members array.
 */
package com.meltetec.snap.data;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse extends GenericJsonConverter {

    // simple struct to contain search info
    private FullSearch fullSearch;

    public FullSearch getFullSearch() {
        return fullSearch;
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // Passes the name of the field that the lines below fill by hand.
        populateObjectFromJson(this, json, true, "fullSearch");

        // full_search
        JSONObject fullSearchJson = json.optJSONObject("full_search");
        // When full_search is absent or is not an object, optJSONObject gives null and
        // getFullSearch stays null.
        if (fullSearchJson != null) {
            fullSearch = new FullSearch();
            fullSearch.loadFromJson(fullSearchJson);
        }
    }

    public static class FullSearch extends GenericJsonConverter {

        // total
        private int total;

        public int getTotal() {
            return total;
        }

        // members
        private ArrayList<MemberInfo> members;

        public ArrayList<MemberInfo> getMembers() {
            return members;
        }


        @Override
        public void loadFromJson(JSONObject json) throws JSONException {
            populateObjectFromJson(this, json, true, "members");

            // members
            // subscriber objects
            JSONArray membersJsonArray = json.optJSONArray("members");
            // A missing members array leaves members null rather than empty. An element that is
            // not an object makes getJSONObject throw JSONException, which ends the whole load.
            if (membersJsonArray != null) {
                int len = membersJsonArray.length();
                members = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    MemberInfo memberInfo = new MemberInfo();
                    JSONObject memberInfoJson = membersJsonArray.getJSONObject(i);
                    memberInfo.loadFromJson(memberInfoJson);
                    members.add(memberInfo);
                }
            }
        }
    }

}
