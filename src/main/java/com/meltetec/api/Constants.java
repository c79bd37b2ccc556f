package com.meltetec.api;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {

    /** Gallery times, as the 2.0 API sends them (GMT). */
    public static final DateFormat TIME_FMT = gmt("yyyy-MM-dd HH:mm:ss");

    /** Campaign send and create times and report times, as the 2.0 API sends them (GMT). */
    public static final DateFormat CAMPAIGN_TIME_FMT = gmt("yyyy-MM-dd HH:mm:ss");

    /**
     * The server setting: a Java system property such as http://127.0.0.1:8080. When set, every
     * outside URL goes to that scheme, host and port and keeps its path.
     */
    public static final String SERVER_PROPERTY = "snap.server";

    /** A new format for the pattern in GMT; a format is not safe to share between threads. */
    public static DateFormat gmt(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Returns the url unchanged when the server setting is unset, else the url with the setting's
     * scheme, host and port.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        String rest = url.substring(url.indexOf(uri.getRawAuthority()) + uri.getRawAuthority().length());
        return server.replaceAll("/+$", "") + rest;
    }
}
