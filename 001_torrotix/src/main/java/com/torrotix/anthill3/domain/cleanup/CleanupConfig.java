/*
 * Holds a named set of cleanup rules for one status group: config-wide base settings, per-status
 * settings keyed by a status Handle, and separate expiration values for misc jobs and build
 * requests. Each settings entry carries an expiration in days, a count of most recent items to
 * protect, and a cleanup type. Per-status accessors all go through getSettingsForStatus, which
 * creates and stores an empty entry owned by this config on first access, so even reads add map
 * entries. Getters turn unset values into defaults: Integer.MAX_VALUE for expiration and 1 for min
 * keep. The status group is kept both as a transient object and a Handle, and is resolved from the
 * handle when needed.
 */
package com.torrotix.anthill3.domain.cleanup;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public final class CleanupConfig extends AbstractPersistent implements Named {
    private static final long serialVersionUID = -7965060927388056983L;

    private static final Logger log = Logger.getLogger(CleanupConfig.class);

    /**
     * A new array is built on each call, in the order delete, inactivate, archive, so a caller
     * changing it affects no one else.
     */
    public static StatusCleanupType[] getCleanupTypeArray() {
        return new StatusCleanupType[] {
                CLEANUP_DELETE,
                CLEANUP_INACTIVATE,
                CLEANUP_ARCHIVE
        };
    }

    /**
     * Matching is exact and case-sensitive, and unknown or null names give null: "Delete" returns
     * CLEANUP_DELETE, while "delete" returns null.
     */
    public static StatusCleanupType getCleanupTypeForName(String name) {
        StatusCleanupType result = null;

        if (CLEANUP_DELETE.getName().equals(name)) {
            result = CLEANUP_DELETE;
        }
        else if (CLEANUP_INACTIVATE.getName().equals(name)) {
            result = CLEANUP_INACTIVATE;
        }
        else if (CLEANUP_ARCHIVE.getName().equals(name)) {
            result = CLEANUP_ARCHIVE;
        }
        return result;
    }

    /**
     * Only ids 0, 1 and 2 match; any other id returns null.
     */
    public static StatusCleanupType getCleanupTypeForId(int id) {
        StatusCleanupType result = null;

        if (CLEANUP_DELETE.getId() == id) {
            result = CLEANUP_DELETE;
        }
        else if (CLEANUP_INACTIVATE.getId() == id) {
            result = CLEANUP_INACTIVATE;
        }
        else if (CLEANUP_ARCHIVE.getId() == id) {
            result = CLEANUP_ARCHIVE;
        }
        return result;
    }

    /**
     * Weights order the types for isLessThan and isGreaterThan: archive (10) < inactivate (100) <
     * delete (1000). The ids are what getCleanupTypeForId matches.
     */
    public static final StatusCleanupType CLEANUP_INACTIVATE = new StatusCleanupType("Inactivate", 0, 100);
    public static final StatusCleanupType CLEANUP_DELETE = new StatusCleanupType("Delete", 1, 1000);
    public static final StatusCleanupType CLEANUP_ARCHIVE = new StatusCleanupType("Archive", 2, 10);

    /**
     * The constructor is private, so in code only the three constants are created, and with no
     * equals defined these values compare by reference.
     */
    public static class StatusCleanupType implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private int id;
        /**
         * weight used to compare the importance of different cleanup types
         */
        private int weight;

        private StatusCleanupType(String name, int id, int weight) {
            this.name = name;
            this.id = id;
            this.weight = weight;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        /**
         * Compares weights only, so CLEANUP_ARCHIVE.isLessThan(CLEANUP_DELETE) is true because 10
         * < 1000; a null argument throws NullPointerException.
         */
        public boolean isLessThan(StatusCleanupType cleanupType) {
            return this.weight < cleanupType.weight;
        }

        public boolean isGreaterThan(StatusCleanupType cleanupType) {
            return this.weight > cleanupType.weight;
        }
    }

    /**
     * Specifies the cleanup settings for a particular Status.
     */
    protected static class StatusSettings extends AbstractPersistentDependent {
        private static final long serialVersionUID = -3703312553617769748L;

        /**
         * expiration is stored as an Integer value.  'Null' means no expiration for this status.
         */
        private Integer expirationDays = null;
        /**
         * Null means unset, and getStatusMinKeep then reports 1.
         */
        private Integer protectMostRecent = null;
        /**
         * Starts as inactivate rather than null, so fresh settings already have a cleanup type.
         */
        private StatusCleanupType cleanupType = CleanupConfig.CLEANUP_INACTIVATE; 
        
        public StatusSettings() {
        }
        
        /**
         * A null cleanupType keeps the inactivate default, unlike setCleanupType, which stores the
         * null.
         */
        protected StatusSettings(Integer expirationDays, Integer protectMostRecent, StatusCleanupType cleanupType) {
            this.expirationDays = expirationDays;
            this.protectMostRecent = protectMostRecent;
            if (cleanupType != null) {
                this.cleanupType = cleanupType;
            }
        }

        public Integer getExpirationDays() {
            return expirationDays;
        }

        /**
         * The dirty mark and the assignment happen only when the value differs, so setting the
         * same value again changes nothing.
         */
        public void setExpirationDays(Integer expirationDays) {
            if (!ObjectUtil.isEqual(this.expirationDays, expirationDays)) {
                setDirty();
                this.expirationDays = expirationDays;
            }
        }
        
        public Integer getProtectMostRecent() {
            return protectMostRecent;
        }

        public void setProtectMostRecent(Integer protectMostRecent) {
            if (!ObjectUtil.isEqual(this.protectMostRecent, protectMostRecent)) {
                setDirty();
                this.protectMostRecent = protectMostRecent;
            }
        }
        
        public StatusCleanupType getCleanupType() {
            return cleanupType;
        }
        
        /**
         * Accepts null, so after removeStatusCleanupType the type stays null and
         * getStatusCleanupType returns null rather than inactivate.
         */
        public void setCleanupType(StatusCleanupType cleanupType) {
            if (!ObjectUtil.isEqual(this.cleanupType, cleanupType)) {
                setDirty();
                this.cleanupType = cleanupType;
            }
        }
        
        /**
         * Copies the three values through the constructor; the owner is not carried over, and a
         * null cleanup type comes back as inactivate.
         */
        public StatusSettings duplicate() {
            return new StatusSettings(this.expirationDays, this.protectMostRecent, this.cleanupType);
        }
    }
    
    /**
     * Used by duplicate to build the copy.
     */
    protected CleanupConfig() {
        super();
    }
    
    public CleanupConfig(StatusGroup statusGroup) {
        super();
        setStatusGroup(statusGroup);
    }

    public CleanupConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Transient, so it is not serialized; getStatusGroup rebuilds it from the handle.
     */
    private transient StatusGroup statusGroup = null;
    protected Handle statusGroupHandle = null;

    private String name = null;

    /**
     * Read only by the getBase* methods; the per-status getters never fall back to these values.
     */
    private StatusSettings baseSettings = new StatusSettings();
    
    /**
     * Entries are created lazily by getSettingsForStatus, so lookups rely on Handle equality
     * between Handle.valueOf results.
     */
    private Map<Handle, StatusSettings> statusHandle2settings = new HashMap<Handle, StatusSettings>();

    /**
     * Both start at Integer.MAX_VALUE until set.
     */
    private int miscJobExpire = Integer.MAX_VALUE;
    private int buildRequestExpire = Integer.MAX_VALUE;
    
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null-safe comparison: the config is marked dirty only when the name really changes,
        // including from or to null.
        if ((this.name == null) ? name != null : !this.name.equals(name)) {
            setDirty();
            this.name = name;
        }
    }
    
    public String getDescription() {
        return "Run automated " + getName() + "";
    }
    
    /**
     * Unlike the other setters, this one marks the config dirty even when the same group is set
     * again.
     */
    public void setStatusGroup(StatusGroup statusGroup) {
        setDirty();
        this.statusGroupHandle = new Handle(statusGroup);
        this.statusGroup = statusGroup;
    }
    
    public StatusGroup getStatusGroup() {
    	// Resolves the handle at most once and caches the object for later calls.
    	if (this.statusGroup == null && this.statusGroupHandle != null) {
    		this.statusGroup = (StatusGroup) this.statusGroupHandle.dereference();
    	}
    	return this.statusGroup;
    }
    
    /**
     * The settings object marks itself dirty only on a change, so the config is marked as well on
     * every call.
     */
    public void setStatusExpiration(Status status, int expiration) {
    	StatusSettings ss = getSettingsForStatus(status);
    	ss.setExpirationDays(expiration);
        setDirty();
    }
    
    public void removeStatusExpiration(Status status) {
    	StatusSettings ss = getSettingsForStatus(status);
        ss.setExpirationDays(null);
        setDirty();
    }
    
    /**
     * An unconfigured status gives Integer.MAX_VALUE: the lookup creates an empty entry, its
     * expirationDays is null, and 2147483647 is returned.
     */
    public int getStatusExpiration(Status status) {
        int result = Integer.MAX_VALUE;
        StatusSettings ss = getSettingsForStatus(status);
        Integer expirationInt = ss.getExpirationDays();
        if (expirationInt != null) {
            result = expirationInt.intValue();
        }
        return result;
    }

    public void setStatusMinKeep(Status status, int minKeep) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setProtectMostRecent(minKeep);
        setDirty();
    }
    
    public void removeStatusMinKeep(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setProtectMostRecent(null);
        setDirty();
    }
    
    /**
     * Unset min keep defaults to 1, not 0.
     */
    public int getStatusMinKeep(Status status) {
        int result = 1;
        StatusSettings ss = getSettingsForStatus(status);
        Integer minKeepInt = ss.getProtectMostRecent();
        if (minKeepInt != null) {
            result = minKeepInt.intValue();
        }
        return result;
    }
    
    public void setStatusCleanupType(Status status, StatusCleanupType cleanupType) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setCleanupType(cleanupType);
        setDirty();
    }
    
    public void removeStatusCleanupType(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setCleanupType(null);
        setDirty();
    }

    /**
     * May return null after removeStatusCleanupType.
     */
    public StatusCleanupType getStatusCleanupType(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        return ss.getCleanupType();
    }

    public void setBaseExpiration(int expiration) {
        baseSettings.setExpirationDays(expiration);
        setDirty();
    }
    
    public int getBaseExpiration() {
        int result = Integer.MAX_VALUE;
        Integer expirationInt = baseSettings.getExpirationDays();
        if (expirationInt != null) {
            result = expirationInt.intValue();
        }
        return result;
    }
    
    public void setBaseMinKeep(int minKeep) {
        baseSettings.setProtectMostRecent(minKeep);
        setDirty();
    }

    public int getBaseMinKeep() {
        int result = 1;
        Integer minKeepInt = baseSettings.getProtectMostRecent();
        if (minKeepInt != null) {
            result = minKeepInt.intValue();
        }
        return result;
    }

    public void setBaseCleanupType(StatusCleanupType cleanupType) {
        baseSettings.setCleanupType(cleanupType);
        setDirty();
    }
    
    public StatusCleanupType getBaseCleanupType() {
        return baseSettings.getCleanupType();
    }
    
    public void setMiscExpire(int miscJobExpire) {
        if (miscJobExpire != this.miscJobExpire) {
            setDirty();
            this.miscJobExpire = miscJobExpire;
        }
    }
    
    public int getMiscExpire() {
        return miscJobExpire;
    }

    
    public void setBuildRequestExpire(int buildRequestExpire) {
        if (buildRequestExpire != this.buildRequestExpire) {
            setDirty();
            this.buildRequestExpire = buildRequestExpire;
        }
    }
    
    public int getBuildRequestExpire() {
        return buildRequestExpire;
    }
    
    @Override
    public String toString() {
        // The result is always "CleanupConfig [\n]"; no field values are included.
        String s = "CleanupConfig [";

        s += "\n]";

        return s;
    }

    @Override
     public Persistent[] getMaterializedReferenceArray() {
        // getStatusGroup may dereference the handle here to report the group as a reference.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();

        helper.addIfNotNull(getStatusGroup());

        return helper.getArray();
    }

    /**
     * The copy gets the status group handle but not the cached group object or the name. Settings
     * values are copied per entry while the Handle keys are shared. The expire setters mark the
     * copy dirty only when the values differ from Integer.MAX_VALUE.
     */
    public CleanupConfig duplicate() {
        CleanupConfig dupe = new CleanupConfig();

        dupe.statusGroupHandle = statusGroupHandle;
        dupe.baseSettings = baseSettings.duplicate();
        for ( Iterator<Map.Entry<Handle, StatusSettings>> itr = this.statusHandle2settings.entrySet().iterator(); itr.hasNext();) {
        	Map.Entry<Handle, StatusSettings> entry = itr.next();
        	StatusSettings ss = entry.getValue();
            dupe.statusHandle2settings.put(entry.getKey(), ss.duplicate());
        }
        dupe.setMiscExpire(getMiscExpire());
        dupe.setBuildRequestExpire(getBuildRequestExpire());

        return dupe;
    }
    
    private synchronized StatusSettings getSettingsForStatus(Status status) {
    	// A null status fails here with a clear message instead of a null key in the map.
    	if (status == null) {
    		throw new NullPointerException("Status must be specified");
    	}
        return getSettingsForStatus(Handle.valueOf(status));
    }
    
    /**
     * Both lookups are synchronized on this config, so two threads cannot create separate entries
     * for the same status. A new entry records this config as its owner before it is stored.
     */
    private synchronized StatusSettings getSettingsForStatus(Handle statusHandle) {
    	StatusSettings result = statusHandle2settings.get(statusHandle);
    	if (result == null) {
    	    result = new StatusSettings();
    		result.setOwner(this);
    	    statusHandle2settings.put(statusHandle, result);
    	}
    	return result;
    }
}
