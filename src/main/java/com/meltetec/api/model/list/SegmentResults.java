package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved and static segments of a list, as lists/segments returns them. Plain fields only, as
 * the app stores it as JSON through Gson and reads it back the same way.
 */
public class SegmentResults extends GenericJsonConverter {

    public List<SavedSegment> savedSegments = new ArrayList<>();
    public List<StaticSegment> staticSegments = new ArrayList<>();

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // "static" is a Java keyword, so both arrays are read by hand.
        JSONArray saved = json.optJSONArray("saved");
        if (saved != null) {
            savedSegments = extractObjectsFromArray(SavedSegment.class, saved);
        }

        JSONArray statics = json.optJSONArray("static");
        if (statics != null) {
            staticSegments = extractObjectsFromArray(StaticSegment.class, statics);
        }
    }

    public List<SavedSegment> getSavedSegments() {
        return savedSegments;
    }

    public List<StaticSegment> getStaticSegments() {
        return staticSegments;
    }

    /**
     * A segment defined by conditions. The conditions are kept as JSON text.
     */
    public static class SavedSegment extends GenericJsonConverter {

        public int id;
        public String name;
        public String segmentText;
        public String segmentOpts;

        @Override
        public void loadFromJson(JSONObject json) throws JSONException {
            populateObjectFromJson(this, json, true, "segmentOpts");

            JSONObject opts = json.optJSONObject("segment_opts");
            if (opts != null) {
                segmentOpts = opts.toString();
            }
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A segment made of chosen members.
     */
    public static class StaticSegment extends GenericJsonConverter {

        public int id;
        public String name;
        public int memberCount;
        public String createdDate;
        public String lastUpdate;
        public String lastReset;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
