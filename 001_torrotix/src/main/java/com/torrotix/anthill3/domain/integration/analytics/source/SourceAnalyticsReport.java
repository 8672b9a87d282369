/*
 * Holds one source analytics report for a build life: its type, name, links and the list of
 * findings it contains. The build life is kept as a handle plus a lazily dereferenced cache, so a
 * restored report loads it only when asked. Findings can be appended only while the report is new.
 * Package-level setters let persistence code restore the name, type, build life and findings.
 * getFindingsByFile groups the findings by file name.
 */
package com.torrotix.anthill3.domain.integration.analytics.source;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceAnalyticsReport
    extends AbstractPersistent {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = 1L;


    //**********************************************************************************************
    // INSTANCE
    //*********************************************************************************************

    
    String name;
    /**
     * The handle is the stored reference; buildLife is only a cache that getBuildLife fills.
     */
    Handle buildLifeHandle;
    BuildLife buildLife;
    
    String type;
    String urlLink;
    /**
     * Template for per-finding links, expanded by SourceAnalyticsFinding.getUrlLink with each
     * finding's id and file.
     */
    String findingUrlLink;
    
    List<SourceAnalyticsFinding> findings = new ArrayList<SourceAnalyticsFinding>();
    

    public SourceAnalyticsReport(String type, String name, BuildLife buildLife) {
        this(true);
        setType(type);
        setName(name);
        setBuildLife(buildLife);
    }

    SourceAnalyticsReport(boolean isNew) {
        super(isNew);
    }

    
    public String getName() {
        return name;
    }

    void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            setDirty();
        }
    }
    
    public String getType() {
        return type;
    }

    void setType(String type) {
        // Unlike the other setters, this one marks the report dirty even when the type is
        // unchanged.
        this.type = type;
        setDirty();
    }
    
    public String getUrlLink() {
        return urlLink;
    }

    public void setUrlLink(String urlLink) {
        if (!ObjectUtil.isEqual(this.urlLink, urlLink)) {
            this.urlLink = urlLink;
            setDirty();
        }
    }

    public String getFindingUrlLink() {
        return findingUrlLink;
    }

    public void setFindingUrlLink(String findingUrlLink) {
        if (!ObjectUtil.isEqual(this.findingUrlLink, findingUrlLink)) {
            this.findingUrlLink = findingUrlLink;
            setDirty();
        }
    }

    public BuildLife getBuildLife() {
        if (buildLifeHandle != null && buildLife == null) {
            // The handle is dereferenced on first access and the result kept, so later calls skip
            // the lookup.
            buildLife = (BuildLife) buildLifeHandle.dereference();
        }
        return buildLife;
    }
    
    void setBuildLife(BuildLife buildLife) {
        buildLifeHandle = Handle.valueOf(buildLife);
        this.buildLife = buildLife;
        setDirty();
    }

    public SourceAnalyticsFinding[] getFindings() {
        // Returns a new array, so changes to it do not reach the report's list.
        return findings.toArray(new SourceAnalyticsFinding[findings.size()]);
    }
    
    public long getFindingCount() {
        return findings.size();
    }
    
    public void addFinding(SourceAnalyticsFinding finding) {
        // Null findings, and findings added once the report is no longer new, are ignored without
        // error.
        if (finding != null && isNew()) {
            findings.add(finding);
        }
    }
    
    void setFindings(Collection<SourceAnalyticsFinding> findings) {
        // Replaces the list contents in place, keeping the same list object.
        this.findings.clear();
        this.findings.addAll(findings);
    }
    
    public Map<String, Collection<SourceAnalyticsFinding>> getFindingsByFile() {
        Map<String, Collection<SourceAnalyticsFinding>> map = new HashMap<String, Collection<SourceAnalyticsFinding>>();
        
        for (SourceAnalyticsFinding finding : getFindings()) {
            // Findings are grouped by file in list order; findings A in x.java, B in y.java and C
            // in x.java give {x.java=[A, C], y.java=[B]}, and findings without a file share the
            // null key.
            Collection<SourceAnalyticsFinding> collection = map.get(finding.getFile());
            if (collection == null) {
                collection = new ArrayList<SourceAnalyticsFinding>();
                map.put(finding.getFile(), collection);
            }
            collection.add(finding);
        }
        
        return map;
    }
}
