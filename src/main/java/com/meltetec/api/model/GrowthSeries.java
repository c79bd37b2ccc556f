/*
 * Filled by the generic pass; absent or null counts stay 0.
 */
package com.meltetec.api.model;

/**
 * One month of lists/growth-history.
 */
public class GrowthSeries extends GenericJsonConverter {

    public String month;
    public int existing;
    public int imports;
    public int optins;
}
