package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * Implemented by objects that carry a Status, exposing both its handle and the resolved object.
 */
public interface WithStatus {

    /**
     * Method getStatusHandle.
     * @return Handle
     */
    public Handle getStatusHandle();

    /**
     * Method getStatus.
     * @return Status
     */
    public Status getStatus();

    /**
     * Sets the status.
     * @param status The status to set
     */
    public void setStatus(Status status);
}
