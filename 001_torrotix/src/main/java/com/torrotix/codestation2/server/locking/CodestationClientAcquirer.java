package com.torrotix.codestation2.server.locking;

import com.torrotix.commons.locking.LockAcquirer;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A client of the Codestation repository that locks build lives, known by a UUID. Acquirers with
 * the same UUID are the same acquirer, so a client can be rebuilt from its id.
 */
public class CodestationClientAcquirer implements LockAcquirer, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(CodestationClientAcquirer.class);

    private final UUID clientId;

    public CodestationClientAcquirer(UUID clientId) {
        this.clientId = clientId;
    }

    /**
     * @return an acquirer with a new random id
     */
    public static CodestationClientAcquirer createNew() {
        return new CodestationClientAcquirer(UUID.randomUUID());
    }

    public UUID getClientId() {
        return clientId;
    }

    /**
     * All clients are served in arrival order.
     */
    public int getAcquirePriority() {
        return 0;
    }

    public void logAcquisition(long requestCreation, long requestCompletion, int evaluationAttempts) {
        if (log.isDebugEnabled()) {
            log.debug("Client " + clientId + " waited " + (requestCompletion - requestCreation)
                    + " ms for a lock, " + evaluationAttempts + " attempts");
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CodestationClientAcquirer
                && clientId.equals(((CodestationClientAcquirer) obj).clientId);
    }

    @Override
    public int hashCode() {
        return clientId.hashCode();
    }

    @Override
    public String toString() {
        return "CodestationClient[" + clientId + "]";
    }
}
