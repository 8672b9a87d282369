package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.publisher.Publisher;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The publisher for artifacts
 */
public class ArtifactPublisher extends Publisher {
	/**
     * SVUID
     */
    private static final long serialVersionUID = 4278003439468167813L;
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(ArtifactPublisher.class);
    
    /**
     * Publish report
     */
    protected String reportName;
    
    /**
     *  Search path
     */
    protected String baseSourceDirectory;
    
    /**
     * Determine whether or not a digest needs to be taken.
     */
    protected boolean performingDigest = false;
    
    /**
     * Set of patterns for inclusion.
     */
    protected Set<String> includePatternSet = new LinkedHashSet<String>();
    
    /**
     * Set of patterns for exclusion.
     */
    protected Set<String> excludePatternSet = new LinkedHashSet<String>();

    /**
     * Constructor
     */
    public ArtifactPublisher() {
        super();
    }
    
    public String getReportName() {
        return this.reportName;
    }

    /**
     * Marks dirty only when the value actually changes. The comparison handles null on either
     * side.
     */
    public void setReportName(String reportName) {
        if ((this.reportName == null) ? (reportName != null) : !this.reportName.equals(reportName)) {
            this.setDirty();
        	this.reportName = reportName;
        }
    }

    public String getBaseSourceDirectory() {
        return this.baseSourceDirectory; 
    }
    
    /**
     * Sets the base source directory
     *
     * @param baseSourceDir
     */
    public void setBaseSourceDirectory(String baseSourceDir) {        
        // Same change check as setReportName, so setting an equal value leaves the object clean.
        if ((this.baseSourceDirectory == null) ? (baseSourceDir != null) : !this.baseSourceDirectory.equals(baseSourceDir)) {
            this.setDirty();
        	this.baseSourceDirectory = baseSourceDir;
        }
    }

    /**
     * Get the exclude patterns
     * 
     * @return Exclude Result array
     */
    public String[] getExcludePatternStringArray() {
        // Returns a new array in insertion order.
        return excludePatternSet.toArray(new String[excludePatternSet.size()]);
    }

    /**
     * Get the exclude patterns
     *
     * @return ExcludesResult set
     */
    public Set<String> getExcludePatternStrings() {
        // A read-only view of the live set, so later changes to the patterns show through it.
        return Collections.unmodifiableSet(excludePatternSet);
    }
    
    /**
     * Replace the exclude patterns with the given ones if the two differ.
     * A null collection clears them.
     * 
     * @param excludesPatterns
     */
    public void setExcludePatternStrings(Collection<String> excludesPatterns) {
        if (excludesPatterns == null) {
            if (!excludePatternSet.isEmpty()) {
                setDirty();
                excludePatternSet.clear();
            }
        } else {
            // The comparison ignores order. For example, current {a, b} and given [b, a] count as
            // unchanged, and the existing order is kept.
            if (!((excludesPatterns.containsAll(excludePatternSet)) && (excludePatternSet.containsAll(excludesPatterns)))) {
                setDirty();
                excludePatternSet.clear();
                // Elements are copied as given, without the trimming and blank check that
                // addExcludePatternString applies.
                excludePatternSet.addAll(excludesPatterns);
            }
        }
    }
    
    /**
     * Clear all exlude pattern strings
     * 
     * @return whether anything was removed
     */
    public boolean clearExcludePatternStrings() {
        boolean changed = false;
        if (excludePatternSet.size() > 0) {
            setDirty();
            changed = true;
            excludePatternSet.clear();
        }
        return changed;
    }

    /**
     * Add exclude pattern
     * 
     * @param excludePatternString
     */
    public boolean addExcludePatternString(String excludePatternString) {
        boolean changed = false;
        // Trimming first makes " *.jar " and "*.jar" one entry. Null or blank input throws.
        excludePatternString = StringUtils.trimToNull(excludePatternString);
        if (excludePatternString == null) {
            throw new NullPointerException("excludePattern is null");
        }
        // A duplicate is not added and does not mark the object dirty.
        if (excludePatternSet.add(excludePatternString)) {
            changed = true;
            setDirty();
        }
        return changed;
    }

    /**
     * get the list of include patterns.
     *
     * @return a list of patterns included in this file set.
     */
    public String[] getIncludePatternStringArray() {
        return getIncludePatternStrings().toArray(new String[getIncludePatternStrings().size()]);
    }

    /**
     * get the list of include patterns.
     *
     * @return a list of patterns included in this file set.
     */
    public Set<String> getIncludePatternStrings() {
        return Collections.unmodifiableSet(includePatternSet);
    }

    /**
     * Add include pattern
     * 
     * @param includePatternString
     */
    public boolean addIncludePattern(String includePatternString) {
        boolean changed = false;
        // Same trimming and null or blank rejection as the exclude patterns.
        includePatternString = StringUtils.trimToNull(includePatternString);
        if (includePatternString == null) {
            throw new NullPointerException("includePattern is null");
        }
        if (includePatternSet.add(includePatternString)) {
            changed = true;
            setDirty();
        }
        return changed;
    }
    
    /**
     * Clear all include pattern strings
     * 
     * @return whether anything was removed
     */
    public boolean clearIncludePatternStrings() {
        boolean changed = false;
        if (getIncludePatternStrings().size() > 0) {
            setDirty();
            changed = true;
            includePatternSet.clear();
        }
        return changed;
    }

    /**
     * Replace the include patterns with the given ones if the two differ.
     * A null collection clears them.
     * 
     * @param includesPatterns
     */
    public void setIncludePatternStrings(Collection<String> includesPatterns) {
        if (includesPatterns == null) {
            if (!includePatternSet.isEmpty()) {
                setDirty();
                includePatternSet.clear();
            }
        } else {
            // Order-blind comparison as for excludes. Replaced elements are copied untrimmed.
            if (!((includesPatterns.containsAll(includePatternSet)) && (includePatternSet.containsAll(includesPatterns)))) {
                setDirty();
                includePatternSet.clear();
                includePatternSet.addAll(includesPatterns);
            }
        }
    }

    /**
     * is the digest performed
     * @return digest performed
     */
    public boolean isPerformingDigest() {
        return performingDigest;
    }

    /**
     * set the digest performed
     * @param performingDigest digest performed
     */
    public void setPerformingDigest(boolean performingDigest) {
        // Marks dirty only on a real change.
        if (this.performingDigest != performingDigest) {
            setDirty();
            this.performingDigest = performingDigest;
        }
    }
    
    @Override
    public Publisher duplicate() {
        ArtifactPublisher result = new ArtifactPublisher();
        copyCommonAttributes(result);
        return result;
    }
    
    /**
     * Copies this publisher's attributes into the given publisher.
     */
    protected void copyCommonAttributes(ArtifactPublisher publisher) {
        super.copyCommonAttributes(publisher);
        
        publisher.setReportName(getReportName());
        publisher.setBaseSourceDirectory(getBaseSourceDirectory());
        publisher.setPerformingDigest(isPerformingDigest());
        
        // The target copies the elements into its own sets, so the two publishers never share
        // pattern sets.
        publisher.setIncludePatternStrings(getIncludePatternStrings());
        publisher.setExcludePatternStrings(getExcludePatternStrings());
        
    }
}
