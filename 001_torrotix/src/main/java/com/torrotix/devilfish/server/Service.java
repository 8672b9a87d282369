package com.torrotix.devilfish.server;

/**
 * A service held in the ServiceRegistry under its name. A service that answers remote requests
 * has a handler class named after it: for a service class a.b.Foo, the handler is
 * a.b.dvlf.FooHandler, with a constructor that takes the service.
 */
public interface Service {

    String getServiceName();
}
