/*
 * Specializes the add-comments integration for TFS by returning "workItems" from
 * getChangeSetPropertyName; it adds no fields of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;

public class TfsAddCommentsIntegration<T extends TfsAddCommentsIntegration>
       extends AddCommentsIntegration<T> {


    /**
    * @see com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration#getChangeSetPropertyName()
    */
    public String getChangeSetPropertyName() {
        return "workItems";
    }

}
