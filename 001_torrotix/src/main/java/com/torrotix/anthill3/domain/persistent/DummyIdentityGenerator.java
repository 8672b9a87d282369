package com.torrotix.anthill3.domain.persistent;

/**
 * Dummy id generator that assigns no identity
 */
public class DummyIdentityGenerator extends IdentityGenerator {

    /**
     * The id is left unset, so getId stays null for objects passed here.
     */
    @Override
    public void assignIdentity(Persistent object) throws PersistenceException {
    }

}
