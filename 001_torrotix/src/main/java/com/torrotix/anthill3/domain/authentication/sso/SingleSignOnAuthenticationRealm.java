/*
 * Configures a realm in which a request header, whose name is stored here, supplies the user name,
 * with SingleSignOnLoginModule performing the login. The realm also holds a URL for use after
 * logout. It refuses user and password management, and both constructors turn user creation on and
 * user activation off. Both string properties are serialized as XML elements, and their setters
 * mark the realm dirty only when the value actually changes.
 */
package com.torrotix.anthill3.domain.authentication.sso;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * An authentication realm that allows customer SSO headers to determine the user name.
 * Configuration:
 *   user header name
 *   post-logout redirect URL
 */
@XMLSerializableElement(name="realm")
public class SingleSignOnAuthenticationRealm extends AuthenticationRealm {
    
    /*
     * Constants
     */
    private static final long serialVersionUID = 1L;

    
    /*
     * Properties
     */
    @XMLBasicElement(name = "userHeaderName")
    protected String userHeaderName;
    
    @XMLBasicElement(name = "logoutURL")
    protected String logoutURL;

    
    /*
     * Life cycle
     */
    public SingleSignOnAuthenticationRealm() {
        super();
        activateUsers = false;
        createUsers = true;
    }
    
    /**
     * Package-private, unlike the no-argument constructor, so only code in this package can create
     * a realm flagged as new.
     */
    SingleSignOnAuthenticationRealm(boolean isNew) {
        super(isNew);
        activateUsers = false;
        createUsers = true;
    }

    
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#getLoginModule()
     */
    public String getLoginModule() {
        return SingleSignOnLoginModule.class.getName();
    }

    
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#allowsUserManagement()
     */
    public boolean allowsUserManagement() {
        return false;
    }

    
    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#allowsPasswordManagement()
     */
    public boolean allowsPasswordManagement() {
        return false;
    }


    public String getUserHeaderName() {
        return userHeaderName;
    }


    public void setUserHeaderName(String userHeaderName) {
        // setDirty is called only on a real change, so setting the same header name again leaves
        // the realm unmodified.
        if (!ObjectUtil.isEqual(this.userHeaderName, userHeaderName)) {
            setDirty();
            this.userHeaderName = userHeaderName;
        }
    }


    public String getLogoutURL() {
        return logoutURL;
    }


    public void setLogoutURL(String logoutURL) {
        // Uses the same change check as setUserHeaderName: assigning the current URL again does
        // not mark the realm dirty.
        if (!ObjectUtil.isEqual(this.logoutURL, logoutURL)) {
            setDirty();
            this.logoutURL = logoutURL;
        }
    }

}
