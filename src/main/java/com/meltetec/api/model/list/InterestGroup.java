/*
 * Loads one interest grouping: id, name, form_field and display_order through the generic pass,
 * then each element of groups into a Group.
 */
package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One interest grouping of a list and its groups, as lists/interest-groupings returns it.
 */
public class InterestGroup extends GenericJsonConverter {

    public int id;
    public String name;
    public String formField;
    public String displayOrder;
    public List<Group> groups;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // groups is read by hand below; with no groups array the list stays null.
        populateObjectFromJson(this, json, true, "groups");

        JSONArray groupsJson = json.optJSONArray("groups");
        if (groupsJson != null) {
            groups = extractObjectsFromArray(Group.class, groupsJson);
        }
    }

    /**
     * Filled by the generic pass; display_order maps to displayOrder, and bit and subscribers stay
     * 0 when absent.
     */
    public static class Group extends GenericJsonConverter {

        public int bit;
        public String name;
        public String displayOrder;
        public int subscribers;
    }
}
