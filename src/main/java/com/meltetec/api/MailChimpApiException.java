package com.meltetec.api;

/**
 * An error reported by the API, or a reply that could not be read. Checked, and deliberately not an
 * IOException, so callers can catch both in one multi-catch.
 */
public class MailChimpApiException extends Exception {

    public MailChimpApiException(String message) {
        super(message);
    }

    public MailChimpApiException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the "name: error" text of the reply, kept as the message
     * @param code the reply's error code
     */
    public MailChimpApiException(String message, int code) {
        super(message);
    }
}
