/*
 * Holds an immutable base directory and include and exclude pattern arrays for artifact delivery.
 * The getters hand out clones, so callers cannot change the stored arrays.
 */
package com.torrotix.anthill3.command.preflight;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds artifact patterns after variable substitution.
 */
public class ArtifactDeliveryPattern implements Serializable {

    /** Serial version UID */
    private static final long serialVersionUID = 7937394505144722219L;

    /**
     * Constructor
     */
    public ArtifactDeliveryPattern(
            String resolvedBaseDir,
            String[] resolvedIncludePatterns,
            String[] resolvedExcludePatterns) {
        this.resolvedBaseDir = resolvedBaseDir;
        this.resolvedIncludePatterns = resolvedIncludePatterns;
        this.resolvedExcludePatterns = resolvedExcludePatterns;
    }

    /**
     * May be null. PreflightBuildDeliverArtifactsCommand then uses the agent work directory itself
     * as the base.
     */
    public String getResolvedBaseDir() {
        return resolvedBaseDir;
    }

    public String[] getResolvedIncludePatterns() {
        // ObjectUtils.clone returns null for a null array, so a missing pattern list stays null
        // for the caller.
        return ObjectUtils.clone(resolvedIncludePatterns);
    }

    public String[] getResolvedExcludePatterns() {
        return ObjectUtils.clone(resolvedExcludePatterns);
    }

    /**
     * Attributes
     */
    private final String resolvedBaseDir;
    private final String[] resolvedIncludePatterns;
    private final String[] resolvedExcludePatterns;

}
