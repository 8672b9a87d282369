package com.torrotix.anthill3.domain.authentication;

import javax.security.auth.callback.Callback;

/**
 * Delivers the host of the Client that is requesting authentication.
 */
public class ClientHostCallback
    implements Callback {

    /**
     * Null until the callback handler sets it.
     */
    String host;


    public String getHost() {
        return host;
    }


    public void setHost(String host) {
        this.host = host;
    }
}
