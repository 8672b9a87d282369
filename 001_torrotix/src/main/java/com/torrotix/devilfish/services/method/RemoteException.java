package com.torrotix.devilfish.services.method;

/**
 * A MethodCall could not be made where it was sent (no such method or target, no access, or a
 * result that could not be sent back). The cause, when there is one, is the failure there.
 */
public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
