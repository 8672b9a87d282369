/*
 * A checked exception that adds no state to what Exception already provides.
 */
package com.torrotix.anthill3.domain.repositoryusers;

public class UserDataInconsistentException extends Exception {

    private static final long serialVersionUID = 1L;
    
}
