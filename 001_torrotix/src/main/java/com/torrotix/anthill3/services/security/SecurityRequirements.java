package com.torrotix.anthill3.services.security;

import com.torrotix.anthill3.domain.persistent.PersistenceException;

/**
 * Holds the requirements that guard one class/action pair. The array is copied in and out, so
 * callers cannot alter the stored one.
 */
public class SecurityRequirements {
    
    //**************************************************************************************************
    // Instance Data
    //**************************************************************************************************
    private boolean isSecured;
    private SecurityRequirement[] requirements;

    //**************************************************************************************************
    // Public Methods
    //**************************************************************************************************
    /**
     * Constructor
     * 
     * @param isSecured
     * @param requirements
     */
    public SecurityRequirements(boolean isSecured, SecurityRequirement[] requirements) {
        this.isSecured = isSecured;
        setRequirements(requirements);
    }
    
    /**
     * @return the isSecured
     */
    public boolean isSecured() {
        return isSecured;
    }
    
    /**
     * Gets a defensive copy of the requirements array
     * @return SecurityRequirement[]
     */
    public SecurityRequirement[] getRequirements() {
        return (requirements == null) ? null : requirements.clone();
    }
    
    /**
     * Saves a defensive copy of the requirements array
     * @param requirements
     */
    private void setRequirements(SecurityRequirement[] requirements) {
        this.requirements = (requirements == null) ? null : requirements.clone(); 
    }
    
    /**
     * Checks the requirements
     * @return boolean - true if we meet all the requirements, or we are not secured.
     * @throws PersistenceException
     */
    public boolean checkRequirements() throws PersistenceException {
        // When secured, the result is true only if every requirement passes. An empty array leaves
        // it false, so a secured entry with no requirements always denies. Checking stops at the
        // first failure.
        boolean requirementsMet = false;
        if (isSecured) {
            // Requirements must be non-null when secured; only the unsecured default is built with
            // null.
            for (int i=0; i<requirements.length; i++) {
                if (!requirements[i].checkRequirement()) {
                    requirementsMet = false;
                    break;
                }
                
                requirementsMet = true;
            }
        }
        else {
            requirementsMet = true;
        }
        return requirementsMet;
    }
}
