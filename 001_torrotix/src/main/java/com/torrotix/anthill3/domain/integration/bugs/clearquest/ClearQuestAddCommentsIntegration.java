/*
 * Specializes the generic add-comments integration, differing only in returning defects as its
 * change-set property name.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;

public class ClearQuestAddCommentsIntegration<T extends ClearQuestAddCommentsIntegration>
extends AddCommentsIntegration<T> {
    @Override
    public String getChangeSetPropertyName() {
        return "defects";
    }
}
