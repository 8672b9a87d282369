/*
 * Holds, as a process-wide singleton, the security rules loaded from the security-requirements.xml
 * classpath resource, keyed first by secured class name and then by action. start must run before
 * getInstance or checkRequirements, which throw a ServiceException until then and again after
 * stop. checkRequirements looks up the rules for a class and action and evaluates them, and
 * anything not configured is treated as unsecured, so its check passes.
 */
package com.torrotix.anthill3.services.security;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.services.ServiceException;
import com.torrotix.anthill3.services.ServiceLifecycleException;

import java.io.InputStream;
import java.util.Map;

public final class SecurityRequirementsService {
    
    //**************************************************************************************************
    // Instance Data
    //**************************************************************************************************
    // the singleton instance of the service
    private static SecurityRequirementsService instance = null;
    
    /**
     * Outer keys are fully qualified class names; inner maps go from action name to the
     * SecurityRequirements built by the XML marshaller.
     */
    private Map configMap;
    
    //**************************************************************************************************
    // Public Methods
    //**************************************************************************************************
    public static synchronized SecurityRequirementsService getInstance() {
        if (instance == null) {
            throw new ServiceException("SecurityRequirementsService not started");
        }
        return instance;
    }
    
    public static boolean checkRequirements(Class securedClass, String requiredAction) {
        boolean checkPassed = false;
        SecurityRequirements reqs = getInstance().getSecurityRequirements(securedClass, requiredAction);
        if (reqs != null) {
            try {
                // Checked persistence failures are rethrown unchecked, so callers of this static
                // helper need not declare them.
                checkPassed = reqs.checkRequirements();
            }
            catch (PersistenceException pe) {
                throw new PersistenceRuntimeException(pe);
            }
        }
        else {
            checkPassed = true;
        }
        return checkPassed;
    }
    
    public static synchronized void start() throws ServiceLifecycleException {
        try {
            // Each start builds a new instance and reads the configuration file again; any failure
            // while loading is wrapped as a ServiceLifecycleException.
            instance = new SecurityRequirementsService();
        }
        catch (Exception e) {
            throw new ServiceLifecycleException(e);
        }
    }
    
    public static synchronized void stop() throws ServiceLifecycleException {
        instance = null;
    }
    
    //**************************************************************************************************
    // Private Methods
    //**************************************************************************************************
    private SecurityRequirementsService() throws Exception {
        XMLMarshaller result = XMLMarshallerFactory.getInstance().getXMLMarshaller(
                SecurityRequirementsService.class);
        
        InputStream configStream = getClass().getClassLoader().getResourceAsStream("security-requirements.xml");
        try {
            configMap = (Map) result.readStream(configStream);
        }
        finally {
            // Closing happens even when parsing throws; the null test covers a resource that
            // getResourceAsStream could not find.
            if (configStream != null) {
                configStream.close();
            }
        }
    }
    
    public SecurityRequirements getSecurityRequirements(Class securedClass, String requiredAction) {
        
        SecurityRequirements requirements = null;
        
        // Lookup uses getName, so the key is the binary class name, for example
        // com.example.Widget, as written in secured-class.
        Map classMap = (Map) configMap.get(securedClass.getName());
        
        if (classMap != null) {
            requirements = (SecurityRequirements) classMap.get(requiredAction);
        }
        
        if (requirements == null) {
            // For example, a class with no entry, or an action not listed for it, gets an
            // unsecured object whose check always returns true.
            requirements =  new SecurityRequirements(false, null);  // the default security requirements object
        }
        
        return requirements;
    }
}
