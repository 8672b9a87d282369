package com.torrotix.anthill3.step.plugin;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.plugin.PluginMetaStepConfig;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.runtime.StepBuilder;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.util.List;

/**
 * Base for plugin {@link Step}s whose sole purpose is to generate inlined {@link Step}s.
 */
public abstract class PluginMetaStep<SC extends PluginMetaStepConfig<SC>> extends Step {

    /**
     * Step config.
     */
    private final SC stepConfig;
    /**
     * Executing inline step.
     */
    private Step inlineStep;
    
    
    protected PluginMetaStep(SC stepConfig) {
        this.stepConfig = stepConfig;
    }


    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() 
    throws CommandException {
        // Child steps run one after another in generated order, sharing this step's executor,
        // trace and agent. An exception from one child stops the rest.
        for (StepTypeStepConfig childStepConfig : this.generateInlineStepConfigs()) {
            // inlineStep holds the child currently running, so setStepTrace can pass a new trace
            // on to it.
            this.inlineStep = StepBuilder.create(childStepConfig);
            this.inlineStep.setPostProcessScript(childStepConfig.getPostProcessScript());
            this.inlineStep.setExecutor(this.getExecutor());
            this.inlineStep.setStepTrace(this.getStepTrace());
            this.inlineStep.setAgent(this.getAgent());
            this.inlineStep.perform();
        }
    }


    /**
     * Generate step configurations for inline steps.
     * 
     * @return the generated step configurations. 
     * @throws CommandException during step configuration generation.
     */
    protected abstract List<StepTypeStepConfig> generateInlineStepConfigs() 
    throws CommandException;


    protected SC getStepConfig() {
        return stepConfig;
    }


    /**
     * @see com.torrotix.anthill3.step.Step#setStepTrace(com.torrotix.anthill3.domain.jobtrace.StepTrace)
     */
    @Override
    public void setStepTrace(StepTrace stepTrace) {
        super.setStepTrace(stepTrace);
        
        // Read into a local once, so the null check and the call use the same step even if perform
        // replaces inlineStep meanwhile.
        Step alterStep = this.inlineStep;
        if (alterStep != null) {
            alterStep.setStepTrace(stepTrace);
        }
    }
}
