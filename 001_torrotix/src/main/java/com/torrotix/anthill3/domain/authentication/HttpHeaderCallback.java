/*
 * JAAS callback that carries a header name, fixed at construction, to the callback handler; the
 * handler stores that header's value here, and the login module reads it back.
 */
package com.torrotix.anthill3.domain.authentication;

import javax.security.auth.callback.Callback;

/**
 * Returns the value of an HTTP Header.
 */
public class HttpHeaderCallback
    implements Callback {

    private String headerName;
    private String headerValue;


    public HttpHeaderCallback(String inName) {
        this.headerName = inName;
    }


    public String getHeaderName() {
        return headerName;
    }


    public String getHeaderValue() {
        return headerValue;
    }


    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
