package com.torrotix.anthill3.domain.license;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.license.License;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wraps the stored license string. The decrypted License is transient and cached, and is rebuilt
 * on demand by isLicenseValid.
 */
public class AnthillLicense
    extends AbstractPersistent
    implements Serializable {
    
    private static final long serialVersionUID = 1976724063142284532L;
    
    private static final Logger log = Logger.getLogger(AnthillLicense.class);
    
    /**
     * Defines an expiration format
     */
    private static final String EXPIRATION_FORMAT_STRING = "MM/dd/yyyy";
    
    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe.
     */
    private static DateFormat getExpirationDateFormat() {
        return new SimpleDateFormat(EXPIRATION_FORMAT_STRING);
    }
    
    private static final String LICENSE_KEY_EXPIRATION = "License-Expiration";
    private static final String LICENSE_KEY_LICENSED_TO = "Licensed-To";
    private static final String LICENSE_KEY_CONTACT_NAME = "Contact-Name";
    private static final String LICENSE_KEY_USER_COUNT = "Max-User-Count";
    private static final String LICENSE_KEY_USER_STALE_DAYS = "User-Stale-Days";
    private static final String LICENSE_KEY_USER_IGNORE = "Users-To-Ignore";
    private static final String LICENSE_KEY_USER_IGNORE_ALWAYS = "Users-To-Always-Ignore";
    private static final String LICENSE_KEY_LICENSE_PRODUCT = "License-Product";
    private static final String LICENSE_KEY_LICENSE_TYPE = "License-Type";
    private static final String LICENSE_KEY_AGENT_COUNT = "Max-Agent-Count";
    private static final String LICENSE_KEY_DIST_WEB_COUNT = "Max-Distributed-Web-Count";
    private static final String LICENSE_KEY_RELAY_COUNT = "Max-Relay-Server-Count";
    private static final String LICENSE_KEY_MAINTENANCE_EXP = "Maintenance-Expiration-Date";
    private static final String LICENSE_KEY_CREATION_DATE = "License-Creation-Date";
    private static final String LICENSE_KEY_ID = "License-ID";
    private static final String LICENSE_KEY_CUSTOMER_ID = "Customer-ID";
    private static final String LICENSE_KEY_VERSION = "License-Version";
    private static final String LICENSE_KEY_UNSINGED_PLUGINS = "Allow-Unsigned-Plugins";

    protected static final String LICENSE_VALUE_NO_EXPIRY = "none";
    
    public static final String LICENSE_PRODUCT_DIST_SERVER = "AnthillPro Distributed Server";
    public static final String LICENSE_PRODUCT_BUILD_SERVER = "AnthillPro BMS";
    public static final String LICENSE_PRODUCT_ALA_SERVER = "AnthillPro ALA";
    
    /**
     * The set is unmodifiable, so adding a product type means changing this declaration.
     */
    public static final Set<String> VALID_LICENSE_PRODUCT_TYPES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    LICENSE_PRODUCT_ALA_SERVER,
                    LICENSE_PRODUCT_BUILD_SERVER,
                    LICENSE_PRODUCT_DIST_SERVER)));        
    
    public static final String LICENSE_TYPE_PRODUCTION = "Production";
    public static final String LICENSE_TYPE_EVALUATION = "Evaluation";
    public static final String LICENSE_TYPE_OPEN_SOURCE = "Open-Source";
    
    /**
     * Stores the license string
     */
    private String licenseStr;
    
    /**
     * Stores the valid license
     */
    private transient License license;

    /**
     * Stores whether the license is inactive
     */
    private boolean isInactive = false;

    public AnthillLicense(boolean isNew) {
        super(isNew);
    }

    public String getLicense() {
        return licenseStr;
    }

    public void setLicense(String licenseStr) {
        if (!StringUtils.equals(this.licenseStr, licenseStr)) {
            this.licenseStr = licenseStr;
            // The cached License is cleared so that the next step decrypts the new string instead
            // of reusing the old one.
            this.license = null;
            
            // The persistent id becomes the License-ID read from the decrypted license, so this
            // must come after decryption. A text that does not decrypt leaves the id unset.
            if (isLicenseValid()) {
                setId(getLicenseId());
            }
            super.setDirty();
        }
    }

    /**
     * @return The customer this license is for, as it was written into the license when created.
     */
    public String getLicensedTo() {
        String result = null;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_LICENSED_TO);
        // Only the first value of a property is used. Any further values are ignored.
        if (valueArray.length > 0) {
            result = valueArray[0];
        }
        return result;
    }

    /**
     * @return The name of the licensed to contact
     */
    public String getContactName() {
        String result = null;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_CONTACT_NAME);
        if (valueArray.length > 0) {
            result = valueArray[0];
        }
        return result;
    }

    /**
     * Returns the number of licensed users. 
     * @return Number of licensed users, 0 on license error.
     */
    public int getUserCount() {
        int result = 0;

        // The result is 0 when the license is invalid or the value is missing, blank or
        // non-numeric. Only a non-numeric value is logged.
        if (isLicenseValid()) {
            String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_USER_COUNT);
            if (valueArray.length > 0 && valueArray[0] != null 
            && valueArray[0].trim().length() > 0) {
                try {
                    result = Integer.parseInt(valueArray[0]);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_USER_COUNT, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the number of days to consider a user stale.
     * @return Number of days to consider stale, 365 default on license error.
     */
    public int getUserStaleDays() {
        // A missing, blank or malformed value falls back to 365 days rather than 0.
        int result = 365;

        if (isLicenseValid()) {
            String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_USER_STALE_DAYS);
            if (valueArray.length > 0 && valueArray[0] != null 
            && valueArray[0].trim().length() > 0) {
                try {
                    result = Integer.parseInt(valueArray[0]);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_USER_STALE_DAYS, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * @return The number of agents that this license allows to be run simultaneously
     */
    public int getAgentCount() {
        int result = 0;

        if (isLicenseValid()) {
            String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_AGENT_COUNT);
            if (valueArray.length > 0 && valueArray[0] != null 
            && valueArray[0].trim().length() > 0) {
                try {
                    result = Integer.parseInt(valueArray[0]);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_AGENT_COUNT, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * @return The number of relay servers that this license allows
     */
    public int getRelayServerCount() {
        int result = 0;

        if (isLicenseValid()) {
            String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_RELAY_COUNT);
            if (valueArray.length > 0 && valueArray[0] != null 
            && valueArray[0].trim().length() > 0) {
                try {
                    result = Integer.parseInt(valueArray[0]);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_RELAY_COUNT, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * @return The number of web servers that this license allows to be run simultaneously
     */
    public int getDistributedWebServerCount() {
        int result = 0;

        if (isLicenseValid()) {
            String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_DIST_WEB_COUNT);
            if (valueArray.length > 0 && valueArray[0] != null 
            && valueArray[0].trim().length() > 0) {
                try {
                    result = Integer.parseInt(valueArray[0]);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_DIST_WEB_COUNT, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * Returns an empty array if the License is not valid.
     */
    public String[] getIgnoreUserArray() {
        List<String> resultList = new ArrayList<String>();
        
        if (isLicenseValid()) {
            String userArray[] = license.getPropertyValueArray(LICENSE_KEY_USER_IGNORE);
            for (String userIgnore : userArray) {
                if (userIgnore != null && userIgnore.trim().length() > 0) {
                    // Entries are trimmed, lower-cased and stripped of blanks. For example, "
                    // Admin " becomes "admin", so callers must compare with lower-cased names.
                    resultList.add(userIgnore.trim().toLowerCase());
                }
            }
        }
        
        return resultList.toArray(new String[]{});
    }

    /**
     * Returns an empty array if the License is not valid.
     */
    public String[] getUserIgnoreAlwaysArray() {
        List<String> resultList = new ArrayList<String>();
        
        if (isLicenseValid()) {
            String userArray[] = license.getPropertyValueArray(LICENSE_KEY_USER_IGNORE_ALWAYS);
            for (String userIgnore : userArray) {
                if (userIgnore != null && userIgnore.trim().length() > 0) {
                    resultList.add(userIgnore.trim().toLowerCase());
                }
            }
        }
        
        return resultList.toArray(new String[]{});
    }

    /**
     * @return The date that the license was created.
     */
    public Date getLicenseDate() {
        Date result = null;
        // The creation date is stored as a number of milliseconds since the epoch, not in the
        // MM/dd/yyyy format.
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_CREATION_DATE);
        if (valueArray.length > 0) {
            String dateStr = valueArray[0];
            
            if (dateStr != null && dateStr.trim().length() > 0) {
                try {
                    long date = Long.parseLong(dateStr);
                    result = new Date(date);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_CREATION_DATE, nfe);
                }
            }
        }
        else {
            // Only a missing key is logged. A present but blank value returns null silently.
            log.error("Malformed license missing " + LICENSE_KEY_CREATION_DATE);
        }
        
        return result;
    }

    /**
     * @return The ID of the license, 0 if missing or malformed.
     */
    public long getLicenseId() {
        // A result of 0 makes assertLicense treat the license as invalid.
        long result = 0;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_ID);
        if (valueArray.length > 0) {
            String idStr = valueArray[0];
            
            if (idStr != null && idStr.trim().length() > 0) {
                try {
                    result = Long.parseLong(idStr);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_ID, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * @return The ID of the customer.
     */
    public long getCustomerId() {
        long result = 0;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_CUSTOMER_ID);
        if (valueArray.length > 0) {
            String idStr = valueArray[0];
            
            if (idStr != null && idStr.trim().length() > 0) {
                try {
                    result = Long.parseLong(idStr);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_CUSTOMER_ID, nfe);
                }
            }
        }
        else {
            log.error("Malformed license missing " + LICENSE_KEY_CUSTOMER_ID);
        }
        
        return result;
    }

    /**
     * @return The maintenance expiration date string, can be null.
     */
    public String getMaintenanceExp() {
        String result = null;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_MAINTENANCE_EXP);
        if (valueArray.length > 0) {
            result = valueArray[0];
        }
        
        return result;
    }

    /**
     * @return The maintenance expiration date, can be null.
     */
    public Date getMaintenanceExpDate() {        
        Date result = null;
        String dateStr = getMaintenanceExp();
        // Both "none" and an empty value mean there is no maintenance end date, and either yields
        // null.
        if (StringUtils.isNotEmpty(dateStr) && !StringUtils.equals(dateStr, LICENSE_VALUE_NO_EXPIRY)) {
            try {
                result = getExpirationDateFormat().parse(dateStr);
            }
            catch (ParseException pe) {
                log.error("Malformed license " + LICENSE_KEY_MAINTENANCE_EXP, pe);
            }
        }
        
        return result;
    }

    /**
     * @return true if the license string decrypts to a license with its required fields, false otherwise
     */
    public boolean isLicenseValid() {
        // While decryption keeps failing, every call attempts it again, because the cache stays
        // null.
        if (license == null) {
            assertLicense();
        }

        return license != null;
    }
    
    /**
     * @return true if the license has expired and is now invalid.
     */
    public boolean isLicenseExpired() {
        return isLicenseWithinGracePeriod(new Date());
    }
    
    
    /**
     * Determines whether License is expired or not.
     * 
     * Takes a Date for which License expiration date is to be tested.
     *
     * @param gracePeriod
     * @return true if the license expiration is missing, malformed or before the given date
     */
    public boolean isLicenseWithinGracePeriod(Date gracePeriod) {
        boolean isExpired = false;
        
        if (license != null && isLicenseValid()) {
            String[] expDateValueArray = license.getPropertyValueArray(LICENSE_KEY_EXPIRATION);
            
            // A missing or empty expiration counts as expired, while "none" never expires.
            if (expDateValueArray == null || expDateValueArray.length == 0
            || expDateValueArray[0] == null || expDateValueArray[0].length() == 0) {
                isExpired = true;
            }
            else if (!LICENSE_VALUE_NO_EXPIRY.equals(expDateValueArray[0])){
                try {
                    Date expDate = getExpirationDateFormat().parse(expDateValueArray[0]);
                    // The comparison is strict. An expiry at exactly the given instant is not
                    // expired, and the parsed date is midnight local time of that day.
                    isExpired = (expDate.before(gracePeriod));
                }
                catch (Exception e) {
                    // An unparseable expiration counts as expired instead of being reported as an
                    // error.
                    isExpired = true;
                }
            }
        }
        
        return isExpired;
    }
        
    /**
     * @return never, or some date if the license is set to expire at a certain point.
     */
    public String getExpiration() {
        // The fallback text appears only when the key has no value. Otherwise the raw string is
        // shown without checking whether it has passed.
        String expiration = "Expired";
        String[] expDateValue = license.getPropertyValueArray(LICENSE_KEY_EXPIRATION);
        if (expDateValue.length > 0 && LICENSE_VALUE_NO_EXPIRY.equals(expDateValue[0])) {
            expiration = "Never Expires";
        }
        else if (expDateValue.length > 0 && expDateValue[0] != null) {
            expiration = expDateValue[0];
        }
        
        return expiration;
    }

    /**
     * @return The type of product licensed.
     */
    public String getLicenseProduct() {
        String result = null;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_LICENSE_PRODUCT);
        if (valueArray.length > 0) {
            result = valueArray[0];
        }
        return result;
    }

    /**
     * @return The type of this license.
     */
    public String getLicenseType() {
        String result = null;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_LICENSE_TYPE);
        if (valueArray.length > 0) {
            result = valueArray[0];
        }
        return result;
    }

    /**
     * @return boolean, unsigned plugins allowed if true
     */
    public boolean isAllowUnsignedPlugins() {

        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_UNSINGED_PLUGINS);
        // Boolean.valueOf is true only for "true" ignoring case, so any other value, or no value,
        // disallows unsigned plugins.
        return valueArray.length > 0 && Boolean.valueOf(valueArray[0]);
    }


    /**
     * @return The version of this license key format.
     */
    public int getLicenseVersion() {
        // When the key is missing or malformed, the license is treated as format version 1.
        int result = 1;
        String[] valueArray = license.getPropertyValueArray(LICENSE_KEY_VERSION);
        if (valueArray.length > 0) {
            String idStr = valueArray[0];
            
            if (idStr != null && idStr.trim().length() > 0) {
                try {
                    result = Integer.parseInt(idStr);
                }
                catch (NumberFormatException nfe) {
                    log.error("Malformed license " + LICENSE_KEY_VERSION, nfe);
                }
            }
        }
        
        return result;
    }

    /**
     * @return the isInactive
     */
    public boolean getIsInactive() {
        return isInactive;
    }

    /**
     * @param isInactive the isInactive to set
     */
    public void setInactive(boolean isInactive) {
        this.isInactive = isInactive;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String result = "License {";
        
        result += "\n  license: " + getLicense();
        result += "}";
        
        return result;
    }
    
    /**
     * Decrypts the license string and checks that its fields can be read.
     * 
     * When the license is not valid, the license field is left null.
     */
    private synchronized void assertLicense() {
        // The field is cleared first so that a failure at any later step leaves the license marked
        // invalid.
        license = null;
        try {
            
            // The decrypted license must be assigned before the checks below, because each getter
            // reads from this field.
            license = LicenseService.getInstance().decryptLicense(this.licenseStr);
            
            // Make sure critical data fields are set...
            Long licenseId = getLicenseId();
            if (licenseId.longValue() == 0) {
                throw new IllegalStateException("License is invalid");
            }
            Date licenseDate = getLicenseDate();
            if (licenseDate == null) {
                throw new IllegalStateException("License is invalid");
            }
            String product = getLicenseProduct();
            if (product == null) {
                throw new IllegalStateException("License is invalid");
            }
            
            // Make sure extraneous data can be accessed
            getDistributedWebServerCount();
            getAgentCount();
            getUserCount();
            getIgnoreUserArray();
            getUserIgnoreAlwaysArray();
            getExpiration();
            getMaintenanceExpDate();
        }
        catch (Exception e) {
            license = null;
        }
    }
    
}
