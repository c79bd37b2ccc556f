package com.meltetec.api;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One merge var of a list, as lists/merge-vars returns it.
 */
public class MergeVar extends GenericJsonConverter {

    public String name;
    public boolean req;
    public String fieldType;
    public boolean isPublic;
    public boolean show;
    public String order;
    public String defaultValue;
    public String helptext;
    public String size;
    public String tag;
    public int id;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true);

        // "public" and "default" are Java keywords, so they are read by hand.
        isPublic = json.optBoolean("public");
        defaultValue = json.isNull("default") ? null : json.optString("default");
    }
}
