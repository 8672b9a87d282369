/*
 * Represents one finding of a source analytics report. It holds an identifier, name, file and line
 * number, plus status, description and severity, and any of these may be null. The finding is a
 * dependent of the report passed to its constructor. Each setter marks the finding dirty only when
 * the value really changes. getUrlLink builds a per-finding link from the report's template.
 */
package com.torrotix.anthill3.domain.integration.analytics.source;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

public class SourceAnalyticsFinding
    extends AbstractPersistentDependent {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = 1L;


    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    String id;
    String name;
    String file;
    /**
     * Boxed so a finding without a line number can hold null.
     */
    Integer lineNumber;
    
    String status;
    String description;
    String severity;
    

    public SourceAnalyticsFinding(SourceAnalyticsReport report) {
        // The owner is fixed at construction, and getReport and getUrlLink cast it back to
        // SourceAnalyticsReport; setting it does not add the finding to the report's list, which
        // takes SourceAnalyticsReport.addFinding.
        setOwner(report);
    }
    
    public SourceAnalyticsReport getReport() {
        return (SourceAnalyticsReport) getOwner();
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        if (!ObjectUtil.isEqual(this.id, id)) {
            this.id = id;
            setDirty();
        }
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            setDirty();
        }
    }

    public String getFile() {
        return file;
    }


    public void setFile(String file) {
        if (!ObjectUtil.isEqual(this.file, file)) {
            this.file = file;
            setDirty();
        }
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        if (!ObjectUtil.isEqual(this.lineNumber, lineNumber)) {
            this.lineNumber = lineNumber;
            setDirty();
        }
    }
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        if (!ObjectUtil.isEqual(this.status, status)) {
            this.status = status;
            setDirty();
        }
    }

    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            this.description = description;
            setDirty();
        }
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        if (!ObjectUtil.isEqual(this.severity, severity)) {
            this.severity = severity;
            setDirty();
        }
    }


    /**
     * Get the url, if any, to link this finding.  Substitutions are: 
     * <ul><li><code>${id}</code> The finding id</li> 
     * <li><code>${file}</code> The file</li></ul> 
     * 
     * @return The url, or <code>null</code>.
     */
    public String getUrlLink() {
        String urlLink = getReport().getFindingUrlLink();
        if (urlLink != null) {
            // Every occurrence of ${id} and ${file} is replaced, with a null value becoming empty;
            // template "${file}#${id}" with file "src/Main.java" and id "A12" gives
            // "src/Main.java#A12", and with no id gives "src/Main.java#".
            urlLink = urlLink.replace("${id}", getId() != null ? getId() : "");
            urlLink = urlLink.replace("${file}", getFile() != null ? getFile() : "");
        }
        
        // Null when the report has no finding template.
        return urlLink;
    }
}
