package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Every field except the project name and detected-by starts with a default, for example issue
 * type "BUG" and severity "Low". The project name and detected-by start null.
 */
public class TeamTrackCreateIssueIntegration<T extends TeamTrackCreateIssueIntegration>
        extends CreateIssueIntegration<T> {

    /** The fully qualified project (folder) name. */
    private String fullyQualifiedProjectName;

    /** The full name of a user in TeamTrack this bug will be detected by. */
    private String detectedBy;

    /** Defect Status */
    private String defectState = "New";

    /** Issue Type */
    private String issueType = "BUG";

    /** Functional Area */
    private String functionalArea = "Administrator";

    /** How Found */
    private String howFound = "Automated Test";

    /** Severity */
    private String severity = "Low";


    /**
     * 
     * @return the functional area value
     */
    public String getFunctionalArea() {
        return functionalArea;
    }

    /**
     * @param functionalArea the functional area value
     */
    public void setFunctionalArea(String functionalArea) {
        // Like every setter in this class, this one marks the object dirty only when the new value
        // differs from the current one.
        if (!ObjectUtil.isEqual(this.getFunctionalArea(), functionalArea)) {
            this.setDirty();
            this.functionalArea = functionalArea;
        }
    }

    /**
    *
    * @return howFound field
    */
    public String getHowFound() {
        return howFound;
    }

    /**
     * @param howFound the how found value
     */
    public void setHowFound(String howFound) {
        if (!ObjectUtil.isEqual(this.getHowFound(), howFound)) {
            this.setDirty();
            this.howFound = howFound;
        }
    }

    /**
    *
    * @return severity field
    */
    public String getSeverity() {
        return severity;
    }

    /**
     * @param severity the severity
     */
    public void setSeverity(String severity) {
        if (!ObjectUtil.isEqual(this.getSeverity(), severity)) {
            this.setDirty();
            this.severity = severity;
        }
    }

    /**
     * @return Returns the fullyQualifiedProjectName.
     */
    public String getFullyQualifiedProjectName() {
        return fullyQualifiedProjectName;
    }

    /**
     * @param fullyQualifiedProjectName The fullyQualifiedProjectName to set.
     */
    public void setFullyQualifiedProjectName(String fullyQualifiedProjectName) {
        if (!ObjectUtil.isEqual(this.getFullyQualifiedProjectName(), fullyQualifiedProjectName)) {
            this.setDirty();
            this.fullyQualifiedProjectName = fullyQualifiedProjectName;
        }
    }

    /**
     * @return Returns the detectedBy.
     */
    public String getDetectedBy() {
        return detectedBy;
    }

    /**
     * @param detectedBy The detectedBy to set.
     */
    public void setDetectedBy(String detectedBy) {
        if (!ObjectUtil.isEqual(this.getDetectedBy(), detectedBy)) {
            this.setDirty();
            this.detectedBy = detectedBy;
        }
    }
    
    /**
     * @return Returns the defect status.
     */
    public String getDefectState() {
        return defectState;
    }

    /**
     * @param defectStatus The defect state to set.
     */
    public void setDefectState(String defectStatus) {
        if (!ObjectUtil.isEqual(this.getDefectState(), defectStatus)) {
            this.setDirty();
            this.defectState = defectStatus;
        }
    }
    

    /**
     * @return the issueType
     */
    public String getIssueType() {
        return this.issueType;
    }

    /**
     * @param issueType the issueType to set
     */
    public void setIssueType(String issueType) {
        if (!ObjectUtil.isEqual(this.getIssueType(), issueType)) {
            this.setDirty();
            this.issueType = issueType;
        }
    }

    
    /**
     * See com.torrotix.anthill3.domain.integration.Integration#duplicateCommonAttributes() for details.
     */
    protected T duplicateCommonAttributes(T dup) {
        // Copies every field of this class. A new field must also be added here, or duplicates
        // will keep its default instead. Because the copy goes through the setters, the duplicate
        // is marked dirty for each value that differs from its own default.
        super.duplicateCommonAttributes(dup);

        dup.setFullyQualifiedProjectName(this.getFullyQualifiedProjectName());
        dup.setDetectedBy(this.getDetectedBy());
        dup.setDefectState(this.getDefectState());
        dup.setIssueType(this.getIssueType());
        dup.setFunctionalArea(this.getFunctionalArea());
        dup.setHowFound(this.getHowFound());
        dup.setSeverity(this.getSeverity());

        return dup;
    }
}
