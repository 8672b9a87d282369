/*
 * Step that sends one notification entry. It asks the entry's to, cc and bcc recipient generators
 * for recipients using a shared property map, drops anyone NotificationContext already lists as
 * notified, then builds and runs one command per medium-template. Callers fill the map with
 * setContextProperty before perform(), and generators and mediums see only an unmodifiable view of
 * it. Recipients are added to NotificationContext only after every medium has been tried without
 * error, so a failed run does not mark them as notified.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationSchemeWhoWhenStep extends Step {
    private static Logger log = Logger.getLogger(NotificationSchemeWhoWhenStep.class);
    
    /**
     * Properties passed to the recipient generators and notification mediums during perform().
     */
    private final Map<String, Object> context = new HashMap<String, Object>();
    
    /**
     * The entry is fixed at construction, and the package-private constructor means steps are
     * created by code in this package.
     */
    private final NotificationSchemeWhoWhen whoWhen;
    
    /**
     * Constructor
     * 
     * @param whoWhen
     */
    NotificationSchemeWhoWhenStep(NotificationSchemeWhoWhen whoWhen) {
        this.whoWhen = whoWhen;
    }
    
    public void setContextProperty(String name, Object obj) {
        context.put(name, obj);
    }
    
    /**
     * @return an unmodifiable view of the context
     */
    public Map<String, Object> getContext() {
        // This is a read-only view rather than a copy, so later setContextProperty calls show
        // through it.
        return Collections.unmodifiableMap(context);
    }
    
    public NotificationSchemeWhoWhen getWhoWhen() {
        return whoWhen;
    }
    
    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        Throwable throwable = null;
        
        // Starting from empty arrays lets a missing generator add zero recipients, so the length
        // sum and filters below need no null checks.
        NotificationRecipient[] toRecipients = new NotificationRecipient[0];
        NotificationRecipient[] ccRecipients = new NotificationRecipient[0];
        NotificationRecipient[] bccRecipients = new NotificationRecipient[0];
        Map<String, Object> performContext = getContext();
        try {
            // Get the recipients for the notification, as they are defined by the generators.
            if (getWhoWhen().getWhoGenerator() != null) {
                toRecipients = getWhoWhen().getWhoGenerator().determineRecipientArrayFor(performContext);
            }
            
            if (getWhoWhen().getWhoCcGenerator() != null) {
                ccRecipients = getWhoWhen().getWhoCcGenerator().determineRecipientArrayFor(performContext);
            }
            
            if (getWhoWhen().getWhoBccGenerator() != null) {
                bccRecipients = getWhoWhen().getWhoBccGenerator().determineRecipientArrayFor(performContext);
            }
            
            // Filter out any of the recipients who have already been notified (in this execution context)
            toRecipients = NotificationContext.getContext().filterRecipients(toRecipients);
            ccRecipients = NotificationContext.getContext().filterRecipients(ccRecipients);
            bccRecipients = NotificationContext.getContext().filterRecipients(bccRecipients);
        }
        catch (Throwable t) {
            // Any failure while resolving or filtering recipients is reported and rethrown as
            // CommandException before any command is built.
            ExceptionService.getInstance().handleSystemException(t);
            throw new CommandException(t.getMessage(), t);
        }
        
        // If there are no recipients for the message, we are done.
        if (toRecipients.length + ccRecipients.length + bccRecipients.length == 0) {
            log.warn("No recipients found to notify");
            return;
        }
        
        // Loop through each medium-template, and build the command to execute.
        NotificationSchemeWhoWhenMedium[] mediumTemplate = getWhoWhen().getMediumTemplateArray();
        // Having recipients but no medium-templates is treated as a configuration error.
        if (mediumTemplate.length == 0) {
            throw new CommandException("No notification medium-templates assigned for this notification event. "
                    + "Check the notification scheme.");
        }
        
        for (int k = 0; k < mediumTemplate.length; k++) {
            NotificationMedium medium = mediumTemplate[k].getMediumEnum().getMediumInstance();
            Template template = mediumTemplate[k].getTemplate();
            
            Job job = getJob();
            
            try {
                Command command = medium.buildCommand(template, toRecipients, ccRecipients, bccRecipients, 
                        performContext);
                // An aborted job or a null command skips execution for this medium, but the loop
                // still tries the rest.
                if (!job.isAborted() && command != null) {
                    // The execution label is the medium name, extended with "-" and the
                    // to-generator's name when that generator exists.
                    getExecutor().execute(command, getWhoWhen().getWhoGenerator() == null ? medium.getName()
                            : medium.getName() + "-" + getWhoWhen().getWhoGenerator().getName());
                }
            }
            catch (Throwable t) {
                ExceptionService.getInstance().handleSystemException(t);
                // Errors are reported and remembered rather than thrown, so the remaining mediums
                // still run, and only the last error is kept and rethrown after the loop.
                throwable = t;
            }
        }
        
        if (throwable != null) {
            throw new CommandException(throwable.getMessage(), throwable);
        }
        
        // This is reached only if no medium threw, and recording the recipients here lets
        // filterRecipients drop them in later steps that share this NotificationContext.
        NotificationContext.getContext().addNotifiedRecipients(toRecipients);
        NotificationContext.getContext().addNotifiedRecipients(ccRecipients);
        NotificationContext.getContext().addNotifiedRecipients(bccRecipients);
    }
}
