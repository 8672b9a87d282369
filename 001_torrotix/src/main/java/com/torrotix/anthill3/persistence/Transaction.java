package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

/**
 * Implementors of this interface should perform work in a 
 * single-unit-of-work transaction.
 */
public interface Transaction {
    /**
     * Performing the work in the transaction.
     */
    void run() throws PersistenceException;
}
