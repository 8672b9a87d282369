package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * The data class for the TFS Resolve Issue Integration.
 */
public class TfsResolveIssueIntegration <T extends TfsResolveIssueIntegration>
    extends ResolveIssueIntegration <T> {

    private String workItemState;

    private String reason;


    /*
     * @see com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration#getChangeSetPropertyName()
     */
    public String getChangeSetPropertyName() {
        return "workItems";
    }


    /**
     * @return the workItemState
     */
    public String getWorkItemState() {
        return workItemState;
    }


    /**
     * @param state the workItemState to set
     */
    public void setWorkItemState(String state) {
        // The object is marked dirty only when ObjectUtil.isEqual reports a different value, so
        // setting the same state again leaves it clean.
        if (!ObjectUtil.isEqual(getWorkItemState(), state)) {
            setDirty();
            workItemState = state;
        }
    }


    /**
     * @return The Reason.
     */
    public String getReason() {
        return reason;
    }


    /**
     * @param reason The reason to set.
     */
    public void setReason(String reason) {
        // Same rule as the state setter: the object is marked dirty only on a real change.
        if (!ObjectUtil.isEqual(getReason(), reason)) {
            setDirty();
            this.reason = reason;
        }
    }


    /**
     * Reason and state are copied onto the copy after the parent's shared attributes. A field
     * added to this class must also be copied here, or duplicates lose it.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setReason(getReason());
        integration.setWorkItemState(getWorkItemState());

        return integration;
    }
}
