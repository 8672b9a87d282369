/*
 * Sends an email notification as a publisher step. perform builds a SendEmailCommand from the
 * notifier and the current job trace, then runs it through the step's executor under the name
 * "send-email". The command is kept in a field so that abort0 can cancel it while it runs. Any
 * throwable raised while building or executing the command is wrapped in a CommandException.
 */
package com.torrotix.anthill3.step.publisher.email;

import com.torrotix.anthill3.command.publishers.emailnotifier.EmailNotifierCommandBuilder;
import com.torrotix.anthill3.command.publishers.emailnotifier.SendEmailCommand;
import com.torrotix.anthill3.domain.publisher.email.EmailNotifier;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

public class EmailNotifierStep extends PublisherStep {

    private static final Logger log = Logger.getLogger(EmailNotifierStep.class.getName());
    
    ///////////////////////////////////////////////////////////////////////////
    // Class variables
    ///////////////////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 2L;
    
    ///////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////
    
    private EmailNotifier notifier;
    
    /**
     * Set only by perform, so it stays null until then, and an abort0 call before perform does
     * nothing.
     */
    private SendEmailCommand command;
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor for EmailNotifierStep.
     */
    public EmailNotifierStep(EmailNotifier notifier) {
        super();
        this.notifier = notifier;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @see com.torrotix.anthill3.step.publisher.PublisherStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        EmailNotifierCommandBuilder builder = new EmailNotifierCommandBuilder();
        
        try {
            // The command is assigned to the field before it is executed, so an abort that arrives
            // during execution can reach it.
            command = builder.buildSendEmailCommand(getNotifier(), getStepTrace().getJobTrace());
            
            // Unlike the report steps, no agent is passed to execute here.
            getExecutor().execute(command, "send-email");
        } catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    /**
     * @return Returns the EmailNotifier.
     */
    public EmailNotifier getNotifier() {
        return notifier;
    }

    @Override
    protected void abort0() {
        // Abort failures are logged and not propagated, so the caller's abort path carries on.
        try {
            if (command != null) {
                command.abort();
            }
        }
        catch (Exception e) {
            log.error("Error aborting Email Step", e);
        }
    }
}
