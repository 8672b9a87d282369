/*
 * Built-in realm whose login module is AnthillLoginModule and which allows user and password
 * management. Both constructors turn off the createUsers and activateUsers flags.
 */
package com.torrotix.anthill3.domain.authentication.anthill;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "realm")
public class AnthillAuthenticationRealm extends AuthenticationRealm {

    /*
     * CONSTANTS
     */
    private static final long serialVersionUID = 1L;


    /*
     * CONSTRUCTORS
     */

    public AnthillAuthenticationRealm() {
        // With both flags off, login through this realm should neither create missing users nor
        // reactivate inactive non-admin users.
        this.activateUsers = false; 
        this.createUsers = false;
    }

    public AnthillAuthenticationRealm(boolean inNewFlag) {
        super(inNewFlag);
        this.activateUsers = false; 
        this.createUsers = false;
    }
    

    /*
     * GETTERS
     */

    @Override
    public String getLoginModule() {
        return AnthillLoginModule.class.getName();
    }
    
    @Override
    public boolean allowsUserManagement() {
        return true;
    }
    
    @Override
    public boolean allowsPasswordManagement() {
        return true;
    }
}
