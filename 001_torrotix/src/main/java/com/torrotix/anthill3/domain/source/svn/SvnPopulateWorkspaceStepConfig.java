/*
 * Configuration for the SVN populate-workspace step. It adds a clean-workspace flag, an export
 * flag and a depth string that defaults to infinity. Each setter marks the config dirty only when
 * the value changes. buildStep turns the config into an SvnPopulateWorkspaceStep with the common
 * attributes. duplicate copies the common attributes, the workspace date script and its language,
 * and the three SVN fields.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnPopulateWorkspaceStep;

import org.apache.commons.lang3.StringUtils;

/**
 * SVN Populate Workspace <-> StepConfig
 */
public class SvnPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are package-private, so the XML marshaller in this package can assign depth
     * directly.
     */
    boolean cleanWorkspace = false;
    boolean useExport = false;
    String depth = "infinity";



    public SvnPopulateWorkspaceStepConfig() {
        super();
    }

    protected SvnPopulateWorkspaceStepConfig(boolean isNew) {
        super(isNew);
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        // StringUtils.equals is null-safe. Setting null when depth is already null, or setting the
        // same text again, leaves the config clean.
        if (!StringUtils.equals(this.depth, depth)) {
            setDirty();
            this.depth = depth;
        }
    }

    public boolean getCleanWorkspace() {
        return cleanWorkspace;
    }

    public void setCleanWorkspace( boolean cleanWorkspace ) {
        if ( this.cleanWorkspace != cleanWorkspace ) {
            this.cleanWorkspace = cleanWorkspace;
            setDirty();
        }
    }

    public boolean getUseExport() {
        return useExport;
    }

    public void setUseExport( boolean useExport ) {
        if ( this.useExport != useExport ) {
            this.useExport = useExport;
            setDirty();
        }
    }

    @Override
    public Step buildStep() {
        SvnPopulateWorkspaceStep result = new SvnPopulateWorkspaceStep(this);
        copyCommonStepAttributes(result);

        return result;
    }

    @Override
    public StepConfig duplicate() {
        SvnPopulateWorkspaceStepConfig result = new SvnPopulateWorkspaceStepConfig();
        super.duplicateCommonAttributes(result);
        result.setWorkspaceDateScript( getWorkspaceDateScript() );
        result.setWorkspaceDateScriptLanguage( getWorkspaceDateScriptLanguage() );
        result.setCleanWorkspace( getCleanWorkspace() );
        result.setUseExport( getUseExport() );
        result.setDepth( getDepth() );

        return result;
    }
}
