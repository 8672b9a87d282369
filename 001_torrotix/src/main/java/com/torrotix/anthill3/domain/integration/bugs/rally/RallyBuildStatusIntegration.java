package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Integration holding build status values: definition id, duration, success flag, message and
 * label. T is the concrete subclass.
 */
public class RallyBuildStatusIntegration<T extends RallyBuildStatusIntegration>
extends Integration<T> {
    private static final long serialVersionUID = -7602219936716049790L;

    private String buildDefinitionId;
    /**
     * Kept as free text; no numeric format is checked here.
     */
    private String duration;
    /**
     * Defaults to false; the XML marshaller also reads false when the element is absent.
     */
    private boolean isSuccess = false;
    private String message;
    private String label;

    /**
     * @return the buildDefinitionId
     */
    public String getBuildDefinitionId() {
        return this.buildDefinitionId;
    }

    /**
     * @param buildDefinitionId value to set buildDefinitionId to
     */
    public void setBuildDefinitionId(String buildDefinitionId) {
        // Marks dirty only when the value actually changes, and before assigning it, so setting an
        // equal value leaves the object clean.
        if (!ObjectUtil.isEqual(getBuildDefinitionId(), buildDefinitionId)) {
            setDirty();
            this.buildDefinitionId = buildDefinitionId;
        }
    }

    /**
     * @return the duration
     */
    public String getDuration() {
        return this.duration;
    }

    /**
     * @param duration value to set duration to
     */
    public void setDuration(String duration) {
        if (!ObjectUtil.isEqual(getDuration(), duration)) {
            setDirty();
            this.duration = duration;
        }
    }

    /**
     * @return the isSuccess
     */
    public boolean isSuccess() {
        return this.isSuccess;
    }

    /**
     * @param success value to set isSuccess to
     */
    public void setSuccess(boolean success) {
        // Same rule as the string setters: an unchanged flag does not mark the object dirty.
        if (success != isSuccess()) {
          setDirty();
          this.isSuccess = success;
        }
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @param message Message value to set
     */
    public void setMessage(String message) {
        if (!ObjectUtil.isEqual(getMessage(), message)) {
            setDirty();
            this.message = message;
        }
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return this.label;
    }

    /**
     * @param label value to set Label to
     */
    public void setLabel(String label) {
        if (!ObjectUtil.isEqual(getLabel(), label)) {
            setDirty();
            this.label = label;
        }
    }

    /**
     * @param integration The integration to populate
     * @return integration
     */
    @Override
    protected T duplicateCommonAttributes(T integration) {
        // Base attributes are copied first, then the five Rally fields. Each goes through its
        // setter, so the copy is marked dirty wherever a value differs from its default.
        super.duplicateCommonAttributes(integration);

        integration.setBuildDefinitionId(getBuildDefinitionId());
        integration.setDuration(getDuration());
        integration.setSuccess(isSuccess());
        integration.setLabel(getLabel());
        integration.setMessage(getMessage());

        return integration;
    }

} // end class RallyBuildStatusIntegration
