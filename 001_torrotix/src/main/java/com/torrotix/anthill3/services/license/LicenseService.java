package com.torrotix.anthill3.services.license;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.license.License;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class LicenseService
{
    // static instance creation //////////////////////////////////////////////////

    private static LicenseService instance;
    
    
    /**
     * Gets an instance of this service.
     * @return an instance.
     */
    public static LicenseService getInstance()
    {
        if (instance == null)
        {
            createInstance();
        }
        
        return instance;
    }
    
    
    private synchronized static void createInstance()
    {
        if (instance == null)
        {
            instance = (LicenseService) SpringSupport.getInstance().getBean("license-service");
        }
    }

    
    // method abstracts /////////////////////////////////////////////////////////
    
    /**
     * Checks if licensed.
     * @return true if has at least one license.  false otherwise.
     */
    public abstract boolean isLicensed();
    
    /**
     * Checks if signed-plugin-only is true
     * @return true if should only allow signed publish plugins
     */
    public abstract boolean isOnlySignedPlugins();
    
    /**
     * Checks if the grace period has started.
     * @return true if the grace period has started.  false otherwise.
     */
    public abstract boolean isWithinGracePeriod();

    public abstract String getLicenseWarning();

    /**
     * Gets the number of days left in the grace period.
     * @return the number of days left in the grace period.
     */
    public abstract int getGracePeriodDaysRemaining();
    
    
    /**
     * Gets the name of the licensee.
     * @return the name of the licensee.
     */
    public abstract String getLicensee();
    
    
    public abstract Long getCustomerId();


    /**
     * Checks if has an Anthill BuildServer license.
     * @return true if has an Anthill BuildServer license.  false otherwise.
     */
    public abstract boolean hasBuildServerLicense();

    
    /**
     * Checks if has an agent license.
     * @return true if has an agent license.  false otherwise.
     */
    public abstract boolean hasALAServerLicense();
    
    /**
     * Checks if has a web license.
     * @return true if has a web license.  false otherwise.
     */
    public abstract boolean hasDistributedWebServerLicense();
    
    /**
     * Checks if has an Anthill license.
     * @return true if has an Anthill license.  false otherwise.
     */
    public abstract boolean hasProductionLicense();
    
    /**
     * Checks if has an evaluation license.
     * @return true if has an evaluation license.  false otherwise.
     */
    public abstract boolean hasEvaluationLicense();
    

    public abstract boolean hasOpenSourceLicense();
    
    
    /**
     * Checks if Anthill is being evaluated.
     * @return true if Anthill is being evaluated. 
     */
    public abstract boolean isUsingEvaluationLicense();
    
    /**
     * Gets the number of agents that are allowed.
     * @return the number of agents that are allowed.
     */
    public abstract int getLicensedAgentCount();
    
    /**
     * Gets the number of repository users that are allowed.
     * @return the number of repository users that are allowed.
     */
    public abstract int getLicensedRepositoryUserCount();
    
    /**
     * Gets the number of licensed relay servers that are allowed.
     * @return the number of licensed relay servers that are allowed.
     */
    public abstract int getLicensedRelayServerCount();
    
    /**
     * Gets the number of licensed web servers that are allowed.
     * @return the number of licensed web servers that are allowed.
     */
    public abstract int getLicensedDistributedWebServerCount();
    
    /**
     * Gets the number of committers using seats.
     * @return the number of committers using seats.
     */
    public abstract int getCommittersUsingSeatsCount();
    
    /**
     * Gets the number of days since a committer has made a commit that enables the committer to
     *  stop using a seat.
     * @return the number of days since a committer has made a commit that enables the committer to
     *  stop using a seat.
     */
    public abstract int getCommitterStaleDays();

    /**
     * Gets the number of agent licenses used. 
     * @return the number of agent licenses used. 
     */
    public abstract int getAgentLicensesUsed();
    
    /**
     * Gets the number of relay server licenses used.
     * @return the number of relay server licenses used.
     */
    public abstract int getRelayServerLicensesUsed();
    
    /**
     * Gets the number of distributed web server licenses used.
     * @return the number of distributed web server licenses used.
     */
    public abstract int getDistributedWebServerLicensesUsed();
    
    /**
     * Gets an array of the installed license IDs.
     * @return an array of the installed license IDs.
     */
    public abstract Long[] getLicenseIdArray();
    
    /**
     * Adds and installs a license.
     * @param licenseFileContents the contents of the license to add.
     * @return the id of the added license.
     * @throws IllegalStateException when there is an error decrypting or validating the license.
     * @throws PersistenceException when there is an error saving the license.
     */
    public abstract Long addLicense(String licenseFileContents)
    throws IllegalStateException, PersistenceException;
    
    /**
     * Removes a license.
     * @param licenseId the id of the license to remove.
     * @throws IllegalStateException when the id does not match an installed license, or
     *  an error occurs when deleting.
     * @throws PersistenceException when an error occurs when deleting.
     */
    public abstract void removeLicense(Long licenseId)
    throws IllegalStateException, PersistenceException;
    
    /**
     * Marks a license inactive.
     * @param licenseId the id of the license to disable.
     * @throws IllegalStateException when the id does not match an installed license, or
     *  an error occurs when disabling.
     * @throws PersistenceException when an error occurs when disabling.
     */
    public abstract void markLicenseInactive(Long licenseId)
    throws IllegalStateException, PersistenceException;
    
    /**
     * Checks if a license is disabled.
     * @param licenseId the id of the license to check.
     * @return true if the license has been disabled.
     * @throws IllegalArgumentException when the id does not match an installed license.
     */
    public abstract boolean isLicenseInactive(Long licenseId);
    
    /**
     * Gets the reason why a license is invalid.
     * @param licenseId the id of the license to check.
     * @return the reason why the license is invalid, or null if the license is still valid.
     */
    public abstract String getLicenseInvalidReason(Long licenseId);
    
    /**
     * Gets an array of repository committers that are using seats.
     * @return an array of repository committers that are using seats.
     */
    public abstract RepositoryCommitter[] getCommittersUsingSeats();

    
    public abstract License decryptLicense(String fileContents)
    throws LicenseValidationException, GeneralSecurityException, IOException;
    
    public abstract boolean isNearingExp();

    public abstract String[] getExpiringLicenses();

    
}
