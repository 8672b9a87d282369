/*
 * Wraps an EmailNotifier as a step configuration, in the same way as the change-log config.
 * PublisherStepConfig holds the notifier. buildStep passes the notifier to a new EmailNotifierStep
 * and copies the common attributes. duplicate copies the notifier and the common attributes into a
 * new config.
 */
package com.torrotix.anthill3.domain.publisher.email;

import com.torrotix.anthill3.domain.publisher.PublisherStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.publisher.email.EmailNotifierStep;

public class EmailNotifierStepConfig extends PublisherStepConfig {

    private static final long serialVersionUID = -6607573825659877674L;

    /**
     * Constructor 
     */
    public EmailNotifierStepConfig() {
        super(new EmailNotifier());
    }
    
    /**
     * Constructor 
     */
    public EmailNotifierStepConfig(EmailNotifier pub) {
        super(pub);
    }

    /**
     * Constructor 
     */
    protected EmailNotifierStepConfig(boolean isNew) {
        super(isNew);
    }

    public EmailNotifier getEmailNotifier() {
        // The cast holds for configs built through either public constructor; any other held
        // object throws ClassCastException.
        return (EmailNotifier) getObjectWithStepConfig();
    }

    @Override
    public Step buildStep() {
        // Unlike the change-log step, this step is given the notifier itself rather than the
        // config.
        EmailNotifierStep step = new EmailNotifierStep(getEmailNotifier());
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public String getName() {
        // Equivalent to getEmailNotifier().getName().
        return ((EmailNotifier) getObjectWithStepConfig()).getName();
    }

    @Override
    public StepConfig duplicate() {
        // Duplicating the notifier gives the new config its own address sets, since
        // EmailNotifier.duplicate copies them into fresh sets.
        EmailNotifierStepConfig result = new EmailNotifierStepConfig((EmailNotifier)getEmailNotifier().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }

}
