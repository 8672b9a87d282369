/*
 * Builds an email send command from a multi-section template and up to three recipient groups. The
 * two shorter buildCommand overloads pass null for the missing groups into the five-argument one.
 * That method collects each group's distinct email values through the inherited getDistinctValues
 * and returns null when there are none. Otherwise it fills the template's Subject and Body
 * sections with the context properties. The subject is rendered to one line here, while the body
 * goes onto the command as an unrendered TemplateApplication, and any failure is wrapped in a
 * CommandBuilderException.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.command.CommandBuilderException;
import com.torrotix.anthill3.command.publishers.emailnotifier.SendEmailCommand;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.template.MultiSectionTemplate;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.command.Command;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NotificationMediumEmail 
extends NotificationMedium {
    private static Logger log = Logger.getLogger(NotificationMediumEmail.class);
    
    private static final long serialVersionUID = -1929772359027636377L;
    
    /**
     * Gets the name of the medium
     * @return name
     */
    public String getName() {
        // The name comes from the EMAIL constant, the same key under which NotificationMediumEnum
        // maps its name to this class.
        return NotificationMediumEnum.EMAIL.getName();
    }
    
    /**
     * Begins construction of a command
     * @param domTemplate dom template for the body of the comment
     * @param recipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] recipients,
            Map<String, Object> context)    
    throws CommandBuilderException {
        // A single recipient array is treated as To; the null cc and bcc arrays become empty
        // arrays inside getDistinctValues.
        return buildCommand(domTemplate, recipients, null, null, context);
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
        // The command is created outside the try, so an exception from its constructor is not
        // wrapped by the catch below.
        SendEmailCommand result =
            new SendEmailCommand(ParameterResolver.getSecurePropertyValues());
        
        try {
            // Duplicates are removed only within one group, keeping first-seen order, so an
            // address listed in both To and Cc is kept in both arrays.
            String[] toEmailArray = getDistinctValues(toRecipients, NotificationMediumEnum.EMAIL);
            toEmailArray = ( toEmailArray == null ) ? new String[0] : toEmailArray;
            
            String[] ccEmailArray = getDistinctValues(ccRecipients, NotificationMediumEnum.EMAIL);
            ccEmailArray = ( ccEmailArray == null ) ? new String[0] : ccEmailArray;
    
            String[] bccEmailArray = getDistinctValues(bccRecipients, NotificationMediumEnum.EMAIL);
            bccEmailArray = ( bccEmailArray == null ) ? new String[0] : bccEmailArray;
            
            // When no recipient in any group has an email value, null is returned instead of a
            // command, so callers must handle a null result.
            if ((ccEmailArray.length + bccEmailArray.length + toEmailArray.length) == 0) {
                log.warn("No email addresses found for recipients, skipping email command");
                return null;
            }
            
            // The summary string is built only when info logging is on, which avoids the loops
            // otherwise.
            if (log.isInfoEnabled()) {
                StringBuilder msg = new StringBuilder("Medium Found ");
                msg.append(String.valueOf(
                        toEmailArray.length + ccEmailArray.length + bccEmailArray.length));
                msg.append(" Email addresses:");
                
                // With To values x and y and no Cc or Bcc, the message reads "Medium Found 2 Email
                // addresses:To: [x,y]" followed by a newline.
                if (toEmailArray.length > 0) {
                    msg.append("To: [");
                    for (int i = 0; i < toEmailArray.length; i++) {
                        if (i > 0) {
                            msg.append(",");
                        }
                        msg.append(toEmailArray[i]);
                    }
                    msg.append("]\n");
                }
    
                if (ccEmailArray.length > 0) {
                    msg.append("Cc: [");
                    for (int i = 0; i < ccEmailArray.length; i++) {
                        if (i > 0) {
                            msg.append(",");
                        }
                        msg.append(ccEmailArray[i]);
                    }
                    msg.append("]\n");
                }
    
                if (bccEmailArray.length > 0) {
                    msg.append("Bcc: [");
                    for (int i = 0; i < bccEmailArray.length; i++) {
                        if (i > 0) {
                            msg.append(",");
                        }
                        msg.append(bccEmailArray[i]);
                    }
                    msg.append("]\n");
                }
                
                log.info(msg.toString());
            }
            
            // Splitting the template into named sections is needed because subject and body are
            // looked up separately by the names "Subject" and "Body".
            MultiSectionTemplate template =
                new MultiSectionTemplate(domTemplate);

            result.setToRecipientEmailArray(toEmailArray);
            result.setCcRecipientEmailArray(ccEmailArray);
            result.setBccRecipientEmailArray(bccEmailArray);
    
            TemplateApplication subject = null;
            Template subjectTemplate = template.getTemplateSectionByName("Subject");
            // This exception is thrown inside the try, so the catch below wraps it again and
            // callers see it as the cause of an outer CommandBuilderException.
            if (subjectTemplate == null) {
                throw new CommandBuilderException(
                    "The template text did not include " +
                        "a Subject section marked by " +
                        "'## BEGIN SECTION Subject' and " +
                        "'## END SECTION Subject'." +
                        "  Please add this section " +
                        "to your email notification template text.");
            } else {
                // The subject is applied with the "US-ASCII" encoding argument, while the body
                // below passes null.
                subject = new TemplateApplication(subjectTemplate, "US-ASCII");
                
                // set properties
                for (String propName : context.keySet()) {
                    subject.setProperty(propName, context.get(propName));
                }
                
                // build subject
                String subjectLine = subject.getString();
                // Collapsing whitespace turns a multi-line subject section into a single header
                // line, for example "Build\n   OK " becomes "Build OK".
                subjectLine = compressWhitespace(subjectLine).trim();
                result.setSubject(subjectLine);
                
            }
    
            Template bodyTemplate = template.getTemplateSectionByName("Body");
            if (bodyTemplate == null) {
                throw new CommandBuilderException(
                    "The template text did not include " +
                        "a Body section marked by " +
                        "'## BEGIN SECTION Body' and " +
                        "'## END SECTION Body'." +
                        "  Please add this section " +
                        "to your email notification template text.");
            } else {
                // Unlike the subject, the body is not rendered here; the application object itself
                // is handed to the command.
                TemplateApplication content = new TemplateApplication(bodyTemplate, null);
    
                // set properties
                for (String propName : context.keySet()) {
                    content.setProperty(propName, context.get(propName));
                }
                
                // add the includes 
                result.setBody(content);
                String[] propertyNameArray =
                    template.getPropertyNameArray(bodyTemplate);
                // Section-level properties from the template are set after the context loop, so
                // where a name appears in both, they are applied last.
                for (String propName : propertyNameArray) {
                    content.setProperty(
                            propName,
                            template.getProperty(
                                    bodyTemplate, 
                                    propName));
                }
            }

            return result;
        }
        catch (Exception e) {
            // Every failure, including the missing-section exceptions above, leaves this method as
            // a CommandBuilderException.
            throw new CommandBuilderException(e);
        }
    }

    //Condense whitespace in the string
    private String compressWhitespace(String s) {
        // Tokens are split on StringTokenizer's default delimiters (space, tab, newline, carriage
        // return, form feed) and rejoined with single spaces. Input that is empty or only
        // whitespace yields "".
        StringBuilder result = new StringBuilder();
        String token;

        StringTokenizer tokenizer = new StringTokenizer(s);
        // The first token is appended without a separator, so the result never starts with a
        // space.
        if (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            result.append(token);
        }

        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            result.append(' ');
            result.append(token);
        }

        return result.toString();
    }
}
