package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list member, as lists/members, lists/member-info and helper/search-members return it. The
 * first and last names come from the FNAME and LNAME merge fields.
 */
public class MemberInfo extends GenericJsonConverter {

    public enum MemberStatus {
        SUBSCRIBED,
        UNSUBSCRIBED,
        CLEANED,
        PENDING
    }

    public String id;
    public int leid;
    public String email;
    public String emailType;
    public MemberStatus status;
    public String firstName;
    public String lastName;
    public String listId;
    public String listName;
    public int webId;
    public int memberRating;
    public String language;
    public String ipSignup;
    public String timestampSignup;
    public String ipOpt;
    public String timestampOpt;
    public String timestamp;
    public String infoChanged;
    public JSONObject merges;

    /**
     * The member the object holds, or null for a null object. Report rows carry one under
     * "member".
     */
    public static MemberInfo fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        MemberInfo member = new MemberInfo();
        member.loadFromJson(json);
        return member;
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "status", "merges");

        // Matched without regard to case; an unknown status leaves the field null.
        String statusStr = json.optString("status");
        for (MemberStatus s : MemberStatus.values()) {
            if (s.name().equals(statusStr.toUpperCase(Locale.US))) {
                status = s;
            }
        }

        merges = json.optJSONObject("merges");
        if (merges != null) {
            firstName = merges.isNull("FNAME") ? null : merges.optString("FNAME");
            lastName = merges.isNull("LNAME") ? null : merges.optString("LNAME");
        }
    }

    public String getId() {
        return id;
    }

    public int getLeid() {
        return leid;
    }

    public String getEmail() {
        return email;
    }

    public MemberStatus getStatus() {
        return status;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getListId() {
        return listId;
    }
}
