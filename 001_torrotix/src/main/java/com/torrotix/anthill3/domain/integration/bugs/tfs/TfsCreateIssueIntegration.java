package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * An extension of the class CreateIssueIntegration that adds a work item type
 * to the issue to be created.
 */
public class TfsCreateIssueIntegration<T extends TfsCreateIssueIntegration>
        extends CreateIssueIntegration<T> {
    /**
     * Work item type of the issue to create, written under "type" by both XML marshallers.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Only a changed value marks the integration dirty.
        if (!ObjectUtil.isEqual(getType(), type)) {
            setDirty();
            this.type = type;
        }
    }

    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        integration.setType(getType());
        return integration;
    }
}
