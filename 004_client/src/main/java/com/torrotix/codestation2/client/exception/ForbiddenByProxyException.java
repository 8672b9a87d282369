/*
 * IOException with the FORBIDDEN_BY_PROXY error code that holds the refused URI and reports it as
 * a "Url" error item.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.IOException;
import java.net.URI;

public class ForbiddenByProxyException extends IOException implements WithErrorCode, WithErrorItems {
    private static final long serialVersionUID = 1L;

    private final URI uri;

    public ForbiddenByProxyException(URI uri) {
        this.uri = uri;
    }

    public ForbiddenByProxyException(String msg, URI uri) {
        super(msg);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public String getErrorCode() {
        return ErrorCode.FORBIDDEN_BY_PROXY;
    }

    public void addItems(ErrorItemContext context) {
        // A null URI adds no item; otherwise the ASCII form is used, so non-ASCII characters
        // appear percent-encoded.
        if (uri != null) {
            context.addItem("Url", uri.toASCIIString());
        }
    }
}
