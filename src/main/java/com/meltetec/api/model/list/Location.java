package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

/**
 * One country of lists/locations and the share of the list's members in it.
 */
public class Location extends GenericJsonConverter {

    public String country;
    public String cc;
    public double percent;
    public int total;
}
