package com.meltetec.snap;

import com.meltetec.api.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The host's part for the Facebook SDK, whose Graph URLs are fixed at https://graph.facebook.com:
 * sends them over http to the replacement server named by the snap.server setting. Installed once
 * per JVM; every other https URL keeps the JDK's own handler.
 */
final class GraphRoute {

    private static final String INSTALLED = "snap.test.graphRoute";

    static synchronized void install() throws IOException {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        System.setProperty(INSTALLED, "true");
        // A URL made before the factory keeps the JDK's handler, and new URL(context, spec) reuses it.
        final URL jdkHttps = new URL("https://graph.facebook.com/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String server = System.getProperty(Constants.SERVER_PROPERTY);
                if (server != null && "graph.facebook.com".equals(url.getHost())) {
                    return new Routed(url, (HttpURLConnection) new URL(server + url.getFile()).openConnection());
                }
                return new URL(jdkHttps, url.toString()).openConnection();
            }
        });
    }

    /**
     * The JDK's connection, behaving as Android's does where the SDK relies on it: the SDK sets
     * chunked streaming on every request, which the JDK's connection refuses for a GET.
     */
    private static final class Routed extends HttpURLConnection {
        private final HttpURLConnection real;

        Routed(URL url, HttpURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override public void setChunkedStreamingMode(int chunkLength) { }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public void setDoOutput(boolean doOutput) { real.setDoOutput(doOutput); }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return false; }
    }
}
