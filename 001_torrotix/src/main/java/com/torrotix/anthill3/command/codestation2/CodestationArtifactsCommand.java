package com.torrotix.anthill3.command.codestation2;

import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.command.Command;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * A command parent class for sharing arbitrary Codestation settings among implementations.
 */
public abstract class CodestationArtifactsCommand extends Command {
    /**
     * Base for Codestation commands. It holds cache and copy settings and applies them to a facade
     * builder.
     */
    private static final long serialVersionUID = -558946806116505505L;

    /**
     * The boxed settings use null to mean "not configured", and such settings are never passed to
     * the builder.
     */
    private Boolean codestationNoCache;
    
    private String codestationCacheDir;
    
    /**
     * Time to live in days, converted to milliseconds when applied.
     */
    private Double codestationCacheTimeToLive;
    
    private String codestationSecondaryCacheDir;
    
    private Boolean codestationSuppressBOMs;
    
    /**
     * Boxed, but it is only ever assigned non-null values, so the unboxing getter cannot throw.
     */
    private Boolean preserveTimeStamps = false;
    
    /**
     * Primitive flags default to false and are always applied to the builder.
     */
    private boolean includeDirsAndSymlinks;
    
    private boolean includePermissions;
    
    private boolean includeOwner;
    
    private boolean includeGroup;
    
    /**
     * A boolean indicating if the underlying OS copy command should be used. 
     */
    private boolean nativeCopy;
    
    /**
     * The value to use for the underlying native copy command. If {@link #nativeCopy} is 
     * {@code true} then this value is used when copying artifacts.
     */
    private String nativeCopyCommand;

    /**
     * Constructor
     * @param strings set of string
     */
    public CodestationArtifactsCommand(Set<String> strings) {
        super(strings);
    }

    /**
     * @return the codestationNoCache
     */
    public Boolean getCodestationNoCache() {
        return codestationNoCache;
    }

    /**
     * @param codestationNoCache the codestationNoCache to set
     */
    public void setCodestationNoCache(Boolean codestationNoCache) {
        this.codestationNoCache = codestationNoCache;
    }

    /**
     * @return the codestationCacheDir
     */
    public String getCodestationCacheDir() {
        return codestationCacheDir;
    }

    /**
     * @param codestationCacheDir the codestationCacheDir to set
     */
    public void setCodestationCacheDir(String codestationCacheDir) {
        this.codestationCacheDir = codestationCacheDir;
    }

    /**
     * @return the codestationCacheTimeToLive
     */
    public Double getCodestationCacheTimeToLive() {
        return codestationCacheTimeToLive;
    }

    /**
     * @param codestationCacheTimeToLive the codestationCacheTimeToLive to set
     */
    public void setCodestationCacheTimeToLive(Double codestationCacheTimeToLive) {
        this.codestationCacheTimeToLive = codestationCacheTimeToLive;
    }
    
    /**
     * @return the codestationSecondaryCacheDir
     */
    public String getCodestationSecondaryCacheDir() {
        return codestationSecondaryCacheDir;
    }

    /**
     * @param codestationSecondaryCacheDir the codestationSecondaryCacheDir to set
     */
    public void setCodestationSecondaryCacheDir(String codestationSecondaryCacheDir) {
        this.codestationSecondaryCacheDir = codestationSecondaryCacheDir;
    }

    /**
     * @return the codestationSuppressBOMs
     */
    public Boolean getCodestationSuppressBOMs() {
        return codestationSuppressBOMs;
    }

    /**
     * @param codestationSuppressBOMs the codestationSuppressBOMs to set
     */
    public void setCodestationSuppressBOMs(Boolean codestationSuppressBOMs) {
        this.codestationSuppressBOMs = codestationSuppressBOMs;
    }

    /**
     * @return preserveTimeStamps
     */
    public boolean isPreserveTimeStamps() {
        return preserveTimeStamps;
    }

    /**
     * @param preserveTimeStamps the preserveTimeStamps to set
     */
    public void setPreserveTimeStamps(boolean preserveTimeStamps) {
        this.preserveTimeStamps = preserveTimeStamps;
    }
    
    /**
     * @return Value of includeDirsAndSymlinks property.
     */
    public boolean isIncludeDirsAndSymlinks() {
        return this.includeDirsAndSymlinks;
    }

    /**
     * @param includeDirsAndSymlinks New value of includeDirsAndSymlinks property.
     */
    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
    }
    
    /**
     * @return Value of includePermissions property.
     */
    public boolean isIncludePermissions() {
        return this.includePermissions;
    }

    /**
     * 
     * @return Value of includeOwner property.
     */
    public boolean isIncludeOwner() {
        return this.includeOwner;
    }

    /**
     * 
     * @return Value of includeGroup property.
     */
    public boolean isIncludeGroup() {
        return this.includeGroup;
    }
    
    /**
     * @param includePermissions New value of includePermissions property.
     */
    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }
    
    /**
     * @param includeOwner New value of includeOwner property.
     */
    public void setIncludeOwner(boolean includeOwner) {
        this.includeOwner = includeOwner;
    }
    
    /**
     * @param includeGroup New value of includeGroup property.
     */
    public void setIncludeGroup(boolean includeGroup) {
        this.includeGroup = includeGroup;
    }

    /**
     * Sets settings on a facade builder.
     * 
     * @param facadeBuilder The facade builder to configure with settings.
     * 
     * @throws IllegalArgumentException if the settings or profile builder could not be configured.
     * @throws IllegalAccessException if the settings or profile builder could not be configured.
     * @throws InvocationTargetException if the settings or profile builder could not be configured.
     */
    protected void setCodestationSettingsOnFacadeBuilder(CodestationFacadeBuilder facadeBuilder)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException 
    {
        // Each optional setting is forwarded only when it was set, leaving builder defaults
        // otherwise.
        if (getCodestationNoCache() != null) { 
            facadeBuilder.setNoCache(getCodestationNoCache()); 
        }
        if (getCodestationCacheDir() != null) { 
            facadeBuilder.setL1CacheDir(new File(getCodestationCacheDir()));
        }
        // 8.64E07 is milliseconds per day. For example, 1.5 days becomes 129,600,000 ms. The cast
        // drops any fractional millisecond.
        if (getCodestationCacheTimeToLive() != null) {  
            // time to live is given in days, the builder expects milliseconds
            facadeBuilder.setL1TimeToLive(
                    (long) (8.64E07 * getCodestationCacheTimeToLive()));
        }
        if (getCodestationSecondaryCacheDir() != null) { 
            facadeBuilder.setL2CacheDir(new File(getCodestationSecondaryCacheDir()));
        }
        if (getCodestationSuppressBOMs() != null) { 
            facadeBuilder.setSuppressBoms(getCodestationSuppressBOMs()); 
        }
        
        // These flags and the timestamp setting are applied unconditionally, including false
        // values.
        facadeBuilder.setIncludeDirsAndSymlinks(this.includeDirsAndSymlinks);
        facadeBuilder.setIncludePermissions(this.includePermissions);
        facadeBuilder.setIncludeOwner(this.includeOwner);
        facadeBuilder.setIncludeGroup(this.includeGroup);
        facadeBuilder.setPreserveTimestamps(preserveTimeStamps);
    }
}
