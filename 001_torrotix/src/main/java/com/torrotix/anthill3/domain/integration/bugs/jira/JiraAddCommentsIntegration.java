/*
 * Adds no fields or behaviour to AddCommentsIntegration; it is the concrete type that the
 * add-comments step config here creates and casts to.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;

public class JiraAddCommentsIntegration<T extends JiraAddCommentsIntegration>
    extends AddCommentsIntegration<T> {
    
    private static final long serialVersionUID = -7602219936716049790L;


    /**
     * Constructor
     */
    public JiraAddCommentsIntegration() {
        super();
    }
}
