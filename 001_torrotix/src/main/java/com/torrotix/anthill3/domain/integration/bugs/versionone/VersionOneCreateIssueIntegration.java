package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * VersionOneCreateIssueIntegration The integration representing a create issue step in version one.
 */
public class VersionOneCreateIssueIntegration<T extends VersionOneCreateIssueIntegration>
    extends CreateIssueIntegration<T> {
    
    private String timebox;
    
    private String team;
    
    private String theme;
    
    private String fixedInBuild;
    
    /**
     * Constructor. 
     */
    public VersionOneCreateIssueIntegration() {
        super();
    }


    /**
     * The iteration to create the story card with.
     * @return
     */
    public String getTimebox() {
        return timebox;
    }


    /**
     * The iteration to create the story card with.
     * @param timebox
     */
    public void setTimebox(String timebox) {
        // Each setter marks the object dirty only when ObjectUtil.isEqual reports a different
        // value, so setting the same value again leaves it clean.
        if (!ObjectUtil.isEqual(getTimebox(), timebox)) {
            setDirty();
            this.timebox = timebox;
        }
    }


    /**
     * The team to create the story card for.
     * @return
     */
    public String getTeam() {
        return team;
    }


    /**
     * The team to create the story card for.
     * @param team
     */
    public void setTeam(String team) {
        if (!ObjectUtil.isEqual(getTeam(), team)) {
            setDirty();
            this.team = team;
        }
    }


    /**
     * The theme to create the card with.
     * @return
     */
    public String getTheme() {
        return theme;
    }


    /**
     * The theme to create the card with.
     * @param theme
     */
    public void setTheme(String theme) {
        if (!ObjectUtil.isEqual(getTheme(), theme)) {
            setDirty();
            this.theme = theme;
        }
    }


    /**
     * The build number that this story was fixed in.
     * @return
     */
    public String getFixedInBuild() {
        return fixedInBuild;
    }


    /**
     * The build number that this story was fixed in.
     * @param fixedInBuild
     */
    public void setFixedInBuild(String fixedInBuild) {
        if (!ObjectUtil.isEqual(getFixedInBuild(), fixedInBuild)) {
            setDirty();
            this.fixedInBuild = fixedInBuild;
        }
    }


    /**
     * Timebox, team, theme and fixed-in-build are copied after the parent's attributes. A field
     * left out here is lost from duplicates. Because the setters mark only changes, the target
     * becomes dirty only for values that differ.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        integration.setTimebox(getTimebox());
        integration.setTeam(getTeam());
        
        integration.setTheme(getTheme());
        integration.setFixedInBuild(getFixedInBuild());
        
        return integration;
    }
}
