package com.torrotix.commons.util.http;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes HTTP clients that use the proxy named by the system properties http.proxyHost and
 * http.proxyPort (default port 80), if any.
 */
public class HttpClientFactory {

    public HttpClientFactory() {
    }

    /**
     * The proxy host, or null for none.
     */
    public String getHttpProxyHost() {
        String host = System.getProperty("http.proxyHost");
        return host == null || host.trim().length() == 0 ? null : host.trim();
    }

    public int getHttpProxyPort() {
        return Integer.getInteger("http.proxyPort", 80).intValue();
    }

    @SuppressWarnings("deprecation")
    public DefaultHttpClient newHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        String proxyHost = getHttpProxyHost();
        if (proxyHost != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, getHttpProxyPort()));
        }
        return client;
    }
}
