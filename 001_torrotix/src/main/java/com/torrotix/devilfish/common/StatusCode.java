/*
 * Defines a serializable status that pairs a number with a text, plus four shared constants for
 * success, unknown service, unknown service method and internal error. Because equality and
 * hashing use only the number, a status built elsewhere with the same number and another text
 * still matches a constant.
 */
package com.torrotix.devilfish.common;

import java.io.Serializable;

/**
 * Status of a devilfish request, sent as a number and a text. Two status codes are equal when
 * their numbers are equal.
 */
public class StatusCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final StatusCode OK = new StatusCode(200, "OK");

    public static final StatusCode SERVICE_NOT_FOUND = new StatusCode(404, "Service Not Found");

    public static final StatusCode SERVICE_METHOD_NOT_FOUND = new StatusCode(405, "Service Method Not Found");

    public static final StatusCode INTERNAL_ERROR = new StatusCode(500, "Internal Error");

    private final int code;

    private final String text;

    public StatusCode(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        // For example, new StatusCode(404, "Missing") equals SERVICE_NOT_FOUND.
        return obj instanceof StatusCode && ((StatusCode) obj).code == code;
    }

    @Override
    public int hashCode() {
        // The hash is the number itself, so it agrees with equals.
        return code;
    }

    @Override
    public String toString() {
        // For example, "404 Service Not Found".
        return code + " " + text;
    }
}
