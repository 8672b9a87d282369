/*
 * Assigns a label to a build life and, depending on the cascade mode, to its dependency build
 * lives. perform finds the target build life, falling back to BuildLifeLookup.getCurrent(). It
 * then gets the label from the handle, or from the parameter-resolved name by loading it or
 * creating and storing it. buildBuildLifeArray expands the targets according to the cascade mode.
 * Each target that is a BuildLife is locked, reloaded, labelled and committed on its own in the
 * current UnitOfWork.
 */
package com.torrotix.anthill3.step.label;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.label.AssignLabelCascadeMode;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.label.LabelFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class AssignLabelStep extends Step {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AssignLabelStep.class);

    
    /**
     * May be null; perform then fills it from BuildLifeLookup.getCurrent() and keeps that value
     * for any later call.
     */
    private BuildLife buildLife;
    /**
     * Each constructor sets only one of labelName and labelHandle, so the other stays null. A
     * non-null but empty name passes the constructor check, and perform then fails with "No label
     * found to assign."
     */
    private String labelName;
    private Handle labelHandle;
    /**
     * Package-private and NONE by default; setCascadeMode rejects null, so buildBuildLifeArray
     * sees one of the enum constants.
     */
    AssignLabelCascadeMode cascadeMode = AssignLabelCascadeMode.NONE;

    
    public AssignLabelStep(BuildLife buildLife, String labelName) {
        if (labelName == null) {
            throw new IllegalArgumentException("Label name is required by the AssignLabelStep.");
        }
        this.buildLife = buildLife;
        this.labelName = labelName;
    }
    
    
    public AssignLabelStep(BuildLife buildLife, Handle labelHandle) {
        if (labelHandle == null) {
            throw new IllegalArgumentException("Label is required by the AssignLabelStep.");
        }
        this.buildLife = buildLife;
        this.labelHandle = labelHandle;
    }


    public void setCascadeMode(AssignLabelCascadeMode cascadeMode) {
        Validate.notNull(cascadeMode, "Cascade mode can not be null");
        this.cascadeMode = cascadeMode;
    }
    
    public AssignLabelCascadeMode getCascadeMode() {
        return cascadeMode;
    }
    
    @Override
    public void perform() 
    throws CommandException {
        try {
            // The unit of work is fetched once; every lockAndReload and commit in the loop below
            // goes through it.
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            if (buildLife == null) {
                buildLife = BuildLifeLookup.getCurrent();
            }
    
            if (buildLife == null) {
                throw new CommandException("No build life found to assign label to.");
            }
            
            Label label = null;
            if (labelHandle != null) {
                // If dereference gives null, labelName is null for this constructor, so control
                // reaches the "No label found" failure.
                label = (Label)labelHandle.dereference();
            }
            
            if (label == null && !StringUtil.isEmpty(labelName)) {
                // The raw name goes through ParameterResolver; a null or empty result fails the
                // step rather than creating a label with no name.
                String resolvedLabelName = ParameterResolver.resolveToNull(labelName);
                if (StringUtil.isEmpty(resolvedLabelName)) {
                    throw new CommandException("No label defined by label name to assign.");
                }
                
                // An existing label of that name is reused; otherwise a new one is stored first,
                // so a repeated run finds it instead of creating a second one.
                label = LabelFactory.getInstance().restoreForName(resolvedLabelName);
                if (label == null) {
                    label = new Label(resolvedLabelName);
                    label.store();
                }
            }
            
            if (label == null) {
                throw new CommandException("No label found to assign.");
            }
            
            // Targets come back in insertion order, with the root build life first.
            for (CodestationCompatableBuildLife ccbl : buildBuildLifeArray(buildLife)) {
                // Entries that are not BuildLife instances are skipped without any message.
                if (ccbl instanceof BuildLife) {
                    BuildLife bl = (BuildLife)ccbl;
                    // bl is reassigned so the label is added to the locked, reloaded instance
                    // rather than the caller's copy.
                    bl = uow.lockAndReload(bl);
                    bl.addLabel(label);
                
                    // Each build life commits separately, so a failure part-way leaves the earlier
                    // ones labelled.
                    uow.commit();
                    
                    String blDescription = bl.getId() + " of " + bl.getCodestationProject().getName(); 
                    log.info("Successfully assigned label '" + label.getName() + "' to build life " + blDescription);
                }
            }
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            // Any other Throwable, Errors included, is wrapped so callers only see
            // CommandException; the message may be null.
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    
    /**
     * Example: A depends on B, and B depends on C. NONE gives [A], DEPENDENCIES_DIRECT gives [A,
     * B], and DEPENDENCIES_CASCADE gives [A, B, C]. The set collapses a build life that appears
     * twice.
     */
    protected CodestationCompatableBuildLife[] buildBuildLifeArray(BuildLife buildLife) {
        Set<CodestationCompatableBuildLife> result = 
            new LinkedHashSet<CodestationCompatableBuildLife>();

        // Don't add dependency build lives
        if (getCascadeMode() == AssignLabelCascadeMode.NONE) {
            result.add(buildLife);
        }
        else if (getCascadeMode() == AssignLabelCascadeMode.DEPENDENCIES_DIRECT) {
            result.add(buildLife);
            Collections.addAll(result, buildLife.getDependencyBuildLifeArray());
        }
        // Add all downstream dependencies 
        else if (getCascadeMode() == AssignLabelCascadeMode.DEPENDENCIES_CASCADE) {
            buildBuildLifeSet(buildLife, result);
        }
        else {
            throw new IllegalStateException("Unknown Cascade Mode " + getCascadeMode());
        }
        
        return result.toArray(new CodestationCompatableBuildLife[0]);
    }
    
    
    /**
     * Depth-first pre-order walk: add returns false for a build life already in deps, so shared
     * dependencies are visited once and a dependency cycle stops.
     */
    protected void buildBuildLifeSet(CodestationCompatableBuildLife buildLife, Set<CodestationCompatableBuildLife> deps) {
        if (deps.add(buildLife)) {
            for (CodestationCompatableBuildLife bl : buildLife.getDependencyBuildLifeArray()) {
                buildBuildLifeSet(bl, deps);
            }
        }
    }

}
