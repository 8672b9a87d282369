package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;

import java.awt.Color;

/**
 * The state of the context that a build request exists within. This is used primarily
 * to show which state the batch of build request and workflow should be in
 */
public class ContextStatusEnum extends org.apache.commons.lang.enums.Enum {
    
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * ContextStatus.RUNNING -- Still running.
     */
    public static final ContextStatusEnum RUNNING = new ContextStatusEnum("Running", false,
            new Color(0xF2EEC5));

    /**
     * ContextStatus.FAILED -- Failed.
     */
    public static final ContextStatusEnum FAILED = new ContextStatusEnum("Failed", true,
            new Color(0xD88989));

    /**
     * ContextStatus.COMPLETED -- Completed successfully.
     */
    public static final ContextStatusEnum COMPLETED = new ContextStatusEnum("Completed", true,
            new Color(0x8DD889));

    public static ContextStatusEnum getEnum(String name) {
        return (ContextStatusEnum) getEnum(ContextStatusEnum.class, name);
    }
    
    public static ContextStatusEnum[] getEnumTypes() {
        return new ContextStatusEnum[]{
                RUNNING,
                COMPLETED,
                FAILED
        };
    }

    /**
     * Get the status of the context that a request is in.
     * @param  request  The request to get the context status for
     * @return  Based on the requests in the batch, the status of the batch (or null if none)
     * @throws PersistenceException 
     */
    public static ContextStatusEnum forRequest(BuildRequest request)
            throws PersistenceException {
        // A request with no batch id has no context, so the result is null. An empty batch counts
        // as COMPLETED.
        ContextStatusEnum status = null;
        if (request.getRequestBatchId() != null) {
            status = COMPLETED;
            // The batch id is used as the context id for the lookup.
            BuildRequest[] requests = BuildRequestFactory.getInstance()
                    .restoreAllForContext(request.getRequestBatchId());
            // Stops at the first request that decides the outcome, so order matters: a
            // still-running request listed before a failed one yields RUNNING, not FAILED.
            for (BuildRequest contextRequest : requests) {
                if (BuildRequestStatusEnum.FAILED.equals(contextRequest.getStatus())) {
                    status = FAILED;
                    break;
                }
                else if (contextRequest.getStatus() == null
                        || !contextRequest.getStatus().isComplete()) {
                    // A missing or non-terminal status means the batch is still running.
                    status = RUNNING;
                    break;
                }
                else {
                    // A request in a terminal status whose workflow case has not finished still
                    // keeps the batch running.
                    WorkflowCase workflow = contextRequest.getWorkflowCase();
                    if (workflow != null && !workflow.isComplete()) {
                        status = RUNNING;
                        break;
                    }
                }
            }
        }
        return status;
    }
    
    /**
     * Color of the status
     */
    private final Color color;
    private String hexColor = null;
    private final boolean complete;

    /**
     * Constructor
     * @param name
     * @param complete 
     * @param color 
     */
    private ContextStatusEnum(String name, boolean complete, Color color) {
        super(name);
        if (color == null) {
            throw new IllegalArgumentException("The parameter color must be non-null.");
        }
        this.complete = complete;
        this.color = color;
    }

    /**
     * @return if the status is considered complete
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Synchronized so the cached hex string is computed under the lock, e.g. 0x8DD889 gives
     * #8dd889.
     */
    public synchronized String getColor() {
        if (hexColor == null) {
            StringBuilder s = new StringBuilder("#");
            s.append(Integer.toHexString(color.getRed()));
            s.append(Integer.toHexString(color.getGreen()));
            s.append(Integer.toHexString(color.getBlue()));
            
            hexColor = s.toString();
        }
        return hexColor;
    }
}
