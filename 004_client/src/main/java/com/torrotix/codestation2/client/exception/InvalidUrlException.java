/*
 * IOException with the INVALID_URL error code that holds the rejected URI and reports it as a
 * "Url" error item. ServerNotFoundException extends it.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.io.IOException;
import java.net.URI;

public class InvalidUrlException
extends IOException
implements WithErrorCode, WithErrorItems {
    private static final long serialVersionUID = 1L;

    private final URI uri;

    public InvalidUrlException(URI uri) {
        this.uri = uri;
    }

    public InvalidUrlException(String msg, URI uri) {
        super(msg);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public String getErrorCode() {
        return ErrorCode.INVALID_URL;
    }

    public void addItems(ErrorItemContext context) {
        // Adds nothing when the URI is null; otherwise it adds the URI's ASCII form.
        if (this.uri != null) {
            context.addItem("Url", this.uri.toASCIIString());
        }
    }

}
