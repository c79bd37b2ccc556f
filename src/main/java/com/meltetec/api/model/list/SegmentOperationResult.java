package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONArray;

/**
 * The outcome of a segment batch call: how many members were handled and the errors.
 */
public class SegmentOperationResult extends GenericJsonConverter {

    public int successCount;
    public int errorCount;
    public JSONArray errors;
}
