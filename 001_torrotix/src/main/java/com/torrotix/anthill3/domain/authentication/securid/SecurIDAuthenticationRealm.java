/*
 * Configures a login realm whose logins are checked by SecurIDLoginModule, which it names as its
 * login module. It refuses both user and password management, so accounts can't be edited through
 * it, and both constructors switch off automatic user creation and activation.
 */
package com.torrotix.anthill3.domain.authentication.securid;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name="realm")
public class SecurIDAuthenticationRealm extends AuthenticationRealm {
    /**
     * Use serialVersionUID for interoperability. Please specify it.
     */
    private static final long serialVersionUID = 14193838928116233L;

    public SecurIDAuthenticationRealm() {
        super();
        // Both flags are assigned after the superclass constructor has run, so they override any
        // values it sets.
        activateUsers = false;
        createUsers = false;
    }

    public SecurIDAuthenticationRealm(boolean isNew) {
        super(isNew);
        activateUsers = false;
        createUsers = false;
    }

    //--------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#getLoginModule()
     */
    public String getLoginModule() {
        // Returns the fully qualified class name rather than an instance, so renaming or moving
        // SecurIDLoginModule changes this value.
        return SecurIDLoginModule.class.getName();
    }

    //--------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#allowsUserManagement()
     */
    public boolean allowsUserManagement() {
        return false;
    }

    //--------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#allowsPasswordManagement()
     */
    public boolean allowsPasswordManagement() {
        return false;
    }
}
