/*
 * Holds a build life, the build life before it and a findings-change count, all set once in the
 * constructor; no setters exist.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;

public class SourceAnalyticsBuildLifeDeltaView {
    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------
    
    private BuildLife buildLife;
    private BuildLife previousBuildLife;
    /**
     * Stored exactly as passed; nothing here computes it or fixes its sign.
     */
    private long findingsChange;
    
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    
    public SourceAnalyticsBuildLifeDeltaView(BuildLife buildLife, 
            BuildLife previousBuildLife, long findingsChange) {
        
        this.buildLife = buildLife;
        this.previousBuildLife = previousBuildLife;
        this.findingsChange = findingsChange;
    }
    
    
    public BuildLife getBuildLife() {
        return this.buildLife;
    }
    
    public BuildLife getPreviousBuildLife() {
        return this.previousBuildLife;
    }
    
    /**
     * Named with singular "Finding", so bean-style property access sees it as findingChange rather
     * than findingsChange.
     */
    public long getFindingChange() {
        return this.findingsChange;
    }
}
