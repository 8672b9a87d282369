/*
 * InvalidUrlException subtype that overrides the code with SERVER_NOT_FOUND and reports the URI's
 * host as well as the full URL.
 */
package com.torrotix.codestation2.client.exception;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.error.WithErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;
import com.torrotix.codestation2.common.xml.WithErrorItems;

import java.net.URI;

public class ServerNotFoundException extends InvalidUrlException implements WithErrorCode, WithErrorItems {
    private static final long serialVersionUID = 1L;

    public ServerNotFoundException(URI uri) {
        super(uri);
    }

    public ServerNotFoundException(String msg, URI uri) {
        super(msg, uri);
    }

    @Override
    public String getErrorCode() {
        return ErrorCode.SERVER_NOT_FOUND;
    }

    @Override
    public void addItems(ErrorItemContext context) {
        final URI uri = this.getUri();
        if (uri != null) {
            // "ServerHost" is added before "Url"; getHost returns null for a URI without a
            // parsable host, and that null is passed on as the value.
            context.addItem("ServerHost", uri.getHost());
            context.addItem("Url", uri.toASCIIString());
        }
    }
}
