/*
 * Gives the current build life its stamp. An archived build life gets no new stamp, and its latest
 * stamp value is set as the workspace version. Otherwise a stamp style is taken from the config or
 * picked by a beanshell script and must belong to the project's life-cycle model. The profile's
 * generator for that style then produces the value, which becomes the workspace version and is
 * added to the build life. The unit of work is committed on both paths, and any failure is
 * rethrown as a CommandException.
 */
package com.torrotix.anthill3.step.stamp;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.NewStampGenerator;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleFactory;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceVersion;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class StampStep extends Step {
    private static Logger log = Logger.getLogger(StampStep.class);
    
    private static final long serialVersionUID = 7849675620843928135L;
    
    /** Reference to the config */
    private StampStepConfig stepConfig = null;
    
    /**
     * Constructor requiring the step configuration.
     * @param stepConfig the configuration of this stamp step
     */
    public StampStep(StampStepConfig stepConfig) {
        super();
        
        this.stepConfig = stepConfig;
    }

    /**
     * 
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        JobTrace jobTrace = this.getStepTrace().getJobTrace();
        BuildProfile profile = jobTrace.getBuildProfile();
        
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            BuildLife buildLife = BuildLifeLookup.getCurrent();
            LifeCycleModel lcm = ProjectLookup.getCurrent().getLifeCycleModel();

            // The archived branch covers unarchiving: it reuses the existing latest stamp and adds
            // nothing.
            if (buildLife.isArchived()) {
                log.info("Skipping stamping during unarchiving");
                
                WorkspaceVersion.set(buildLife.getLatestStamp().getStampValue());
            }
            else {
                // A style set in the config wins, and the selection script runs only when there is
                // none.
                StampStyle style = stepConfig.getStampStyle();
                if (style == null) {
                    String script = stepConfig.getStyleSelectionScript();
                    if (script != null) {
                        // The script may return a StampStyle, or a style name that is looked up in
                        // the project's stamp style group. Any other result, null included, fails.
                        Object scriptResult = ScriptEvaluator.evaluate(script, "beanshell");
                        
                        if (scriptResult instanceof StampStyle) {
                            style = (StampStyle) scriptResult;
                        }
                        else if (scriptResult instanceof String) {
                            String styleName = (String) scriptResult;
                            
                            StampStyleGroup group = 
                                buildLife.getProfile().getProject().getStampStyleGroup();
                            style = StampStyleFactory.getInstance().restore(styleName, group);
                            
                            if (style == null) {
                                throw new IllegalStateException(
                                    "Did not find a StampStyle with name \"" + styleName 
                                    + "\" in the current LifeCycleModel \"" + lcm.getName() + "\".");
                            }
                        }
                        else {
                            throw new IllegalStateException("Stamp Script should return a " 
                                    + "StampStyle object or the name of the one (returned object of " 
                                    + "type " + ((scriptResult == null) ? 
                                            null : scriptResult.getClass().getName()) + ")");
                        }
                    }
                }
                
                // Null can only reach this point when the config has neither a style nor a script,
                // since every script outcome either sets a style or throws.
                if (style == null) {
                    throw new IllegalStateException("No StampStyle or StampStyle selection script "
                        + "specified.");
                }
                    
                // The style's group decides which life-cycle model it belongs to, and that model
                // must equal the project's model.
                LifeCycleModel thatlcm = LifeCycleModelFactory.getInstance()
                    .restoreForStampStyleGroup(style.getStampStyleGroup());
                
                if (!lcm.equals(thatlcm)) {
                    throw new IllegalStateException("Returned StampStyle " + style.getName() 
                        + " was a member of Life-Cycle Model " + 
                        ((thatlcm == null) ? null : thatlcm.getName()) +
                        " which is not the current project Life-Cycle Model of " + lcm.getName());
                }
                
                // The profile must have a generator for this style, or the step fails before any
                // stamp is made.
                NewStampGenerator stampGen = profile.getGeneratorForStyle(style);
                if (stampGen == null) {
                    throw new IllegalStateException("No Stamp Token specified for StampStyle.");
                }
                
                // getValue gives the raw template for the debug log; generate is called once and
                // produces the stamp that is used.
                String rawStampString = stampGen.getValue();
                String resolvedStampString = stampGen.generate();
                
                log.debug("resolved " + rawStampString + " to " + resolvedStampString);
                
                log.info("Created Stamp: " + resolvedStampString);
                WorkspaceVersion.set(resolvedStampString);
                
                // The build life is locked and reloaded through the unit of work before the stamp
                // is added, and the stamp records the style and the job trace.
                buildLife = uow.lockAndReload(buildLife);
                buildLife.addStamp(resolvedStampString, style, jobTrace);
            }
            
            // The commit covers both branches.
            uow.commit();
        }
        catch (Throwable t) {
            // Configuration errors thrown above, such as IllegalStateException, reach the caller
            // as a CommandException.
            throw new CommandException(t.getMessage(), t);
        }
    }
}
