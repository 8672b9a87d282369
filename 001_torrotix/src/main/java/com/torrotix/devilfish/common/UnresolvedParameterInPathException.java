/*
 * An InternalServiceException that keeps the path and the unresolved parameter names, and builds a
 * message that lists both.
 */
package com.torrotix.devilfish.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path still holds parameters that could not be resolved.
 */
public class UnresolvedParameterInPathException extends InternalServiceException {

    private static final long serialVersionUID = 1L;

    private final String path;

    private final List<String> parameters;

    public UnresolvedParameterInPathException(String path, Collection<String> parameters) {
        super("Unresolved parameters " + parameters + " in path: " + path);
        this.path = path;
        // The parameters are copied into a new list here, so later changes to the caller's
        // collection do not show in getParameters.
        this.parameters = new ArrayList<String>(parameters);
    }

    public String getPath() {
        return path;
    }

    public List<String> getParameters() {
        return parameters;
    }
}
