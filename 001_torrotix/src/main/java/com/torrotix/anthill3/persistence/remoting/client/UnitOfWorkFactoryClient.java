/*
 * Creates client-side units of work by asking the AnthillClient singleton for one and, when a user
 * is given, switching the new unit of work to that user.
 */
package com.torrotix.anthill3.persistence.remoting.client;

import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactory;

public class UnitOfWorkFactoryClient
extends UnitOfWorkFactory {

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWorkFactory#create(com.torrotix.anthill3.domain.security.User)
     */
    public UnitOfWork create(User user) {
        // When no client is bound, getInstance yields null, which is reported here as an
        // IllegalStateException rather than a later NullPointerException.
        AnthillClient client = AnthillClient.getInstance();
        if (client == null) {
            throw new IllegalStateException("Client UnitOfWork can not be created without a bound AnthillClient");
        }
        
        UnitOfWork result;
        try {
            result = client.createUnitOfWork();
        }
        catch (AuthorizationException e) {
            // create declares no checked exceptions, so the authorization failure is rethrown
            // unchecked with its message and cause kept.
            throw new AuthorizationRuntimeException(e.getMessage(), e);
        }
        
        // A null user keeps whatever user the client's unit of work starts with.
        if (user != null) {
            result.setUser(user);
        }
        
        return result;
    }

}
