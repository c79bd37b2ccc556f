/*
 * Sends a bodyless HEAD request to the root of the configured base URL.
 */
package com.meltetec.snap.data;

import retrofit2.Call;
import retrofit2.http.HEAD;

public interface UrlValidationWebService {

    @HEAD("/")
    Call<Void> validateUrl();

}
