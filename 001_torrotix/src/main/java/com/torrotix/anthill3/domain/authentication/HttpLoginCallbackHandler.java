package com.torrotix.anthill3.domain.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Answers the callbacks of the login modules from a login attempt: the given user name and
 * password, and the headers and client host of the HTTP request when there is one.
 */
public class HttpLoginCallbackHandler implements CallbackHandler {

    private final HttpServletRequest request;
    private final String name;
    private final String password;

    /**
     * @param request the HTTP request of the login, or null outside a web request
     * @param name the user name, or null
     * @param password the password, or null
     */
    public HttpLoginCallbackHandler(HttpServletRequest request, String name, String password) {
        this.request = request;
        this.name = name;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            }
            else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            }
            else if (callback instanceof HttpHeaderCallback) {
                HttpHeaderCallback headerCallback = (HttpHeaderCallback) callback;
                if (request != null) {
                    headerCallback.setHeaderValue(request.getHeader(headerCallback.getHeaderName()));
                }
            }
            else if (callback instanceof ClientHostCallback) {
                if (request != null) {
                    ((ClientHostCallback) callback).setHost(request.getRemoteAddr());
                }
            }
            else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
