/*
 * A checked exception thrown by DistributedServer.setActive whenever it is called on the primary
 * server.
 */
package com.torrotix.anthill3.domain.distribution;

/**
 * Its four constructors only pass the message and cause on to Exception.
 */
public class PrimaryDistributedServerActivationException extends Exception {
    public PrimaryDistributedServerActivationException()
    {
        super();
    }

    public PrimaryDistributedServerActivationException(String msg)
    {
        super(msg);
    }

    public PrimaryDistributedServerActivationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public PrimaryDistributedServerActivationException(Throwable cause)
    {
        super(cause);
    }
}
