/*
 * Builds the JAAS login module list afresh on every lookup. An auth-token module comes first, then
 * one module per active authentication realm, with the realm passed in that module's options.
 * Every entry is flagged SUFFICIENT, so success by any one module can complete the login.
 */
package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Supports dynamic definition of the LoginModules by ensuring that a module exists for each active
 * AuthenticationRealm within the model
 */
public class LoginConfiguration extends Configuration {
    
    public static final String SECONDARY_REALMS = "SecondStageRealms";

    public LoginConfiguration() {
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String applicationName) {
        List<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>();
        
        try {
            Map<String, Object> authTokenModuleOptions = new HashMap<String, Object>();
    
            // The token module is listed first with an empty options map, so it is tried before
            // any realm-specific module.
            entries.add(new AppConfigurationEntry(AuthTokenLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, authTokenModuleOptions));

            AuthenticationRealm[] realms = null;
            
            // Application names ending in SecondStageRealms get only the secondary active realms;
            // any other name gets all active realms.
            if (!applicationName.endsWith(SECONDARY_REALMS)) {
                realms = AuthenticationRealmFactory.getInstance().restoreAllActive();
                
            } else {
                realms = AuthenticationRealmFactory.getInstance().restoreAllSecondaryActive();
            }
            
            for (AuthenticationRealm realm : realms) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // BaseLoginModule.initialize reads the realm back under this exact key, so the two
                // must stay in step.
                map.put("authenticationRealm", realm);
                entries.add(new AppConfigurationEntry(realm.getLoginModule(),
                    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, map));

            }
        }
        catch (PersistenceException e) {
            // Rethrown unchecked because the overridden method declares no checked exceptions.
            throw new RuntimeException(e);
        }
        
        return entries.toArray(new AppConfigurationEntry[0]);
    }

    /**
     * Nothing is cached, since entries are rebuilt on each call, so refresh has no work to do.
     */
    @Override
    public void refresh() {
    }
}
