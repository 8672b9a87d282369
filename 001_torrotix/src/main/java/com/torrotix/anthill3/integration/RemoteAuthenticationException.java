/*
 * Checked RemoteException subtype with no-arg, message, cause and message-plus-cause constructors.
 */
package com.torrotix.anthill3.integration;

import java.rmi.RemoteException;

public class RemoteAuthenticationException 
extends RemoteException {
    private static final long serialVersionUID = 1L;
    
    public RemoteAuthenticationException() {
        super();
    }
    
    public RemoteAuthenticationException(String message) {
        super(message);
    }
    
    public RemoteAuthenticationException(Throwable e) {
        // Only the cause's message is kept; the cause itself is not chained, unlike the
        // two-argument constructor.
        super(e.getMessage());
    }
    
    public RemoteAuthenticationException(String message, Throwable e) {
        super(message, e);
    }
    
}
