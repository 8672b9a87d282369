/*
 * Defines the string names that the client writes and the server matches to pick an operation,
 * plus two status codes specific to this service that the client maps back to exception types.
 * Interface fields are implicitly public static final, so these are shared constants.
 */
package com.torrotix.anthill3.persistence.remoting.devilfish;

import com.torrotix.devilfish.common.StatusCode;

public interface RemoteUnitOfWorkServiceConstants {
    /**
     * Written first on every connection to select this service, and also returned by
     * getServiceName on both sides.
     */
    public final String SERVICE_NAME = "UnitOfWork";

    public final String COMMIT = "COMMIT";

    public final String RESTORE = "RESTORE";

    public final String RESTORE_ALL = "RESTORE_ALL";

    public final String EXEC_DELEGATE = "EXEC_DELEGATE";

    /**
     * Used by the username/password authenticate method, despite the name.
     */
    public final String CREATE = "CREATE";

    public final String CLOSE = "CLOSE";

    public final String SWITCH_USER = "SWITCH_USER";

    public final String AUTHENTICATE_TOKEN = "AUTHENTICATE_TOKEN";

    public final String AUTHENTICATE_GUEST = "AUTHENTICATE_GUEST";

    /**
     * The client maps this code to PersistenceException, but only through handleException.
     */
    public final StatusCode PERSISTENCE_EXCEPTION =
            new StatusCode(501, "Internal Server Error");

    /**
     * Mapped to AuthorizationException in every response path of the client.
     */
    public final StatusCode AUTHORIZATION_EXCEPTION =
            new StatusCode(403, "Authorization Exception");
}
