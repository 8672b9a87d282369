/*
 * Declares a self-typed subclass of AddCommentsIntegration that adds no fields or behaviour, only
 * its own serialVersionUID.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;

public class RallyAddCommentsIntegration<T extends RallyAddCommentsIntegration>
extends AddCommentsIntegration<T> {
    private static final long serialVersionUID = -7602219936716049790L;

} // end class RallyAddCommentsIntegration
