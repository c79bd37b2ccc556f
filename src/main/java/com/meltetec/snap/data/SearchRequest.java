/*
 * Immutable search request built through SearchRequestBuilder, which copies its fields once into
 * the private constructor. The SerializedName keys set the wire names apikey, query, id and
 * offset.
 */
package com.meltetec.snap.data;

import com.google.gson.annotations.SerializedName;

public class SearchRequest {

    @SerializedName("apikey")
    private String mApiKey;

    @SerializedName("query")
    private String mQuery;

    @SerializedName("id")
    private String mId;

    @SerializedName("offset")
    private int mOffset;

    /**
     * Private, so build() is the only way to get an instance.
     */
    private SearchRequest(SearchRequestBuilder builder) {
        mApiKey = builder.mApiKey;
        mQuery = builder.mQuery;
        mId = builder.mId;
        mOffset = builder.mOffset;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getId() {
        return mId;
    }

    public int getOffset() {
        return mOffset;
    }

    public static class SearchRequestBuilder {

        private String mApiKey;

        private String mQuery;

        private String mId;

        private int mOffset;

        /**
         * The key and query are required up front; id stays null and offset stays 0 unless their
         * setters are called.
         */
        public SearchRequestBuilder (String apiKey, String query) {
            mApiKey = apiKey;
            mQuery = query;
        }

        /**
         * Each setter returns the builder so calls chain, e.g. new SearchRequestBuilder(key,
         * q).offset(2).build().
         */
        public SearchRequestBuilder id(String id) {
            mId = id;
            return this;
        }

        public SearchRequestBuilder offset(int offset) {
            mOffset = offset;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(this);
        }

    }

}
