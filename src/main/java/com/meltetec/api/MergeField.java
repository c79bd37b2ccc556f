package com.meltetec.api;

/**
 * One merge field value sent with a subscribe call.
 */
public class MergeField {

    public String key;
    public Object value;

    public MergeField(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
