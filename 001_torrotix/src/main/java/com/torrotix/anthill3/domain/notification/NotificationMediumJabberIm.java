package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.command.CommandBuilderException;
import com.torrotix.anthill3.command.publishers.jabberimnotifier.SendJabberImCommand;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.template.MultiSectionTemplate;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.command.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Jabber IM medium. It has no To/Cc/Bcc distinction, so all recipients receive the same body-only
 * message.
 */
public class NotificationMediumJabberIm 
extends NotificationMedium {
    private static Logger log = Logger.getLogger(NotificationMediumJabberIm.class);
    
    private static final long serialVersionUID = -1929772359027636377L;
    
    /**
     * Gets the name of the medium
     * @return name
     */
    public String getName() {
        return NotificationMediumEnum.JABBERIM.getName();
    }
    
    /**
     * Begins construction of a command
     * @param domTemplate dom template for the body of the comment
     * @param toRecipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] toRecipients,
            Map<String, Object> context)    
    throws CommandBuilderException {
        return buildCommand(domTemplate, toRecipients, null, null, context);
    }

    /**
     * Begins construction of a command
     * @param domTemplate dom template for the body of the comment
     * @param toRecipients list
     * @param ccRecipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] toRecipients,
            NotificationRecipient[] ccRecipients,
            Map<String, Object> context)    
    throws CommandBuilderException {
        return buildCommand(domTemplate, toRecipients, ccRecipients, null, context);
    }

    /**
     * Begins construction of a command
     * @param domTemplate dom template for the body of the comment
     * @param toRecipients list
     * @param ccRecipients list
     * @param bccRecipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] toRecipients,
            NotificationRecipient[] ccRecipients,
            NotificationRecipient[] bccRecipients,
            Map<String, Object> context)    
    throws CommandBuilderException {
        SendJabberImCommand result =
            new SendJabberImCommand(getSecureProperties());
        
        try {
            // Null lists become empty arrays so the three can be merged.
            toRecipients = ( toRecipients == null ) ? new NotificationRecipient[0] : toRecipients;
            ccRecipients = ( ccRecipients == null ) ? new NotificationRecipient[0] : ccRecipients;
            bccRecipients = ( bccRecipients == null ) ? new NotificationRecipient[0] : bccRecipients;

            // Merged in To, Cc, Bcc order. Null entries are kept here and skipped by
            // getDistinctValues, which also keeps only one copy of an id that appears in several
            // lists.
            List<NotificationRecipient> recipientList = new ArrayList<NotificationRecipient>();
            for (int i = 0; i < toRecipients.length; ++i) {
                recipientList.add(toRecipients[i]);
            }
            for (int i = 0; i < ccRecipients.length; ++i) {
                recipientList.add(ccRecipients[i]);
            }
            for (int i = 0; i < bccRecipients.length; ++i) {
                recipientList.add(bccRecipients[i]);
            }
            NotificationRecipient[] recipients = new NotificationRecipient[recipientList.size()];
            recipients = recipientList.toArray(recipients);
            
            String[] idArray = getDistinctValues(recipients, NotificationMediumEnum.JABBERIM);

            // Returns null instead of a command when no recipient has a Jabber IM id, so callers
            // must handle null.
            if (idArray.length == 0) {
                log.warn("No Jabber IM ids found for recipients, skipping Jabber IM command");
                return null;
            }
            
            if (log.isInfoEnabled()) {
                StringBuilder msg = new StringBuilder("Medium Found ");
                msg.append(idArray.length).append(" Jabber IM ids:");
                
                if (idArray.length > 0) {
                    msg.append(idArray[0]);
                }
                for (int i = 1; i < idArray.length; ++i) {
                    msg.append(", ");
                    msg.append(idArray[i]);
                }
                
                log.info(msg.toString());
            }
            
            MultiSectionTemplate template =
                new MultiSectionTemplate(domTemplate);
    
            result.setRecipientArray(idArray);
            // Only the Body section is used, and any Subject section is ignored.
            Template bodyTemplate = template.getTemplateSectionByName("Body");
            TemplateApplication content = new TemplateApplication(bodyTemplate);
    
            // set properties
            for (String propName : context.keySet()) {
                content.setProperty(propName, context.get(propName));
            }
            
            result.setBody(content);

            return result;
        }
        catch (Exception e) {
            throw new CommandBuilderException(e);
        }
    }
    
    /**
     * Gets the secure property values handed to the command.
     * @return secure properties loaded for this parameter context
     */
    protected Set<String> getSecureProperties() {
        // Protected so that a subclass can supply different secure values to the command.
        return ParameterResolver.getSecurePropertyValues();
    }
}
