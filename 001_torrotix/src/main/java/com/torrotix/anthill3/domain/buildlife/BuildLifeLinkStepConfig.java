package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.link.AddBuildLifeLinkStep;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Config for a step that adds a named link, with a description and a URL script, to a build life.
 */
public class BuildLifeLinkStepConfig extends StepConfig {

    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;

    private String linkName = null;
    private String linkDesc = null;
    private String linkUrlScript = null;

    /**
     * The default constructor.<br>
     * Does nothing.
     */
    public BuildLifeLinkStepConfig() {
        super(null);
    }

    /**
     * Constructor used for creating duplicates.
     *
     * @param isNew True if the step config is new or a duplicate.  False if it should represent the source config.
     */
    protected BuildLifeLinkStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @return a new step that adds the configured link to the build life
     */
    public Step buildStep() {
        // The link fields are passed as they stand when the step is built. Later edits only affect
        // steps built afterwards.
        Step result = new AddBuildLifeLinkStep(linkName, linkDesc, linkUrlScript);

        // Copy over the stepconfig attributes into the step
        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @param linkName the user-specified name of the link
     */
    public void setLinkName(String linkName) {
        // Only a changed value marks the config dirty. Setting the same value again does nothing.
        if (!ObjectUtil.isEqual(this.linkName, linkName)) {
            setDirty();
            this.linkName = linkName;
        }
    }

    /**
     * @return the name of the link
     */
    public String getLinkName() {
        return this.linkName;
    }

    /**
     * @param description the user-specified description of the link
     */
    public void setLinkDescription(String description) {
        if (!ObjectUtil.isEqual(this.linkDesc, description)) {
            setDirty();
            this.linkDesc = description;
        }
    }

    /**
     * @return link description
     */
    public String getLinkDescription() {
        return this.linkDesc;
    }

    /**
     * @param urlScript the user-specified url of the link
     */
    public void setLinkUrlScript(String urlScript) {
        if (!ObjectUtil.isEqual(linkUrlScript, urlScript)) {
            setDirty();
            this.linkUrlScript = urlScript;
        }
    }

    /**
     * This script is used to compute the url of the link.
     * @return link url script
     */
    public String getLinkUrlScript() {
        return this.linkUrlScript;
    }

    /**
     * @return the name of the step, or a default name if none is set.
     */
    @Override
    public String getName() {
        // Falls back to a fixed default name when no name has been set.
        return super.getName() != null ? super.getName()
                : "Add Build Life Link";
    }

    /**
     * @return a new, unadded copy of this configuration
     */
    @Override
    public BuildLifeLinkStepConfig duplicate() {
        // Common attributes are copied first, then the link fields through their setters.
        BuildLifeLinkStepConfig dupe = new BuildLifeLinkStepConfig();
        duplicateCommonAttributes(dupe);

        dupe.setLinkName(this.getLinkName());
        dupe.setLinkDescription(this.getLinkDescription());
        dupe.setLinkUrlScript(this.getLinkUrlScript());

        return dupe;
    }
}
