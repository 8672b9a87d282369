/*
 * Turns an EmailNotifier and a job trace into a ready SendEmailCommand. The notifier's
 * multi-section template supplies a Subject section and a Body section. The subject is rendered
 * here and its whitespace collapsed to one line. The body is handed over unrendered as a
 * TemplateApplication, carrying the trace-derived properties plus the body template's own
 * properties. Recipients for each type are resolved through ParameterResolver. Any exception in
 * the process becomes a CommandBuilderException.
 */
package com.torrotix.anthill3.command.publishers.emailnotifier;

import com.torrotix.anthill3.command.CommandBuilderException;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.publisher.email.EmailNotifier;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.template.MultiSectionTemplate;
import com.torrotix.anthill3.services.template.TemplateApplication;

import java.util.StringTokenizer;

import javax.mail.Message;

import org.apache.log4j.Logger;

public class EmailNotifierCommandBuilder {

    /** logging */
    private static final Logger log =
        Logger.getLogger(EmailNotifierCommandBuilder.class.getName());

    //***************************************************************
    // Constructors
    //***************************************************************
    /**
     * Constructor
     */
    public EmailNotifierCommandBuilder() {
        super();
    }

    //***************************************************************
    // Public instance methods
    //***************************************************************
    /**
     * @param defaultSubject  Ignored; the subject comes from the template.
     */
    @Deprecated
    public SendEmailCommand buildSendEmailCommand(
            EmailNotifier notifier,
            String defaultSubject,
            JobTrace trace) 
    throws CommandBuilderException {
        
        // The deprecated overload discards defaultSubject, because the subject always comes from
        // the template's Subject section.
        return buildSendEmailCommand(notifier, trace);
    }
            
    public SendEmailCommand buildSendEmailCommand(EmailNotifier notifier, JobTrace trace) 
    throws CommandBuilderException {
        SendEmailCommand result = new SendEmailCommand(ParameterResolver.getSecurePropertyValues());
        
        try {
            // Sections are later looked up by the names "Subject" and "Body", so the notifier's
            // template must define both.
            MultiSectionTemplate template = 
                new MultiSectionTemplate(notifier.getTemplate());

            log.debug(notifier.getTemplate().getTemplateText());

            // To, cc and bcc lists are resolved separately, so each type keeps its own recipients.
            String[] toAddressArray = ParameterResolver.resolveMultiLine(
                notifier.getEmailArray(Message.RecipientType.TO));
            String[] ccAddressArray = ParameterResolver.resolveMultiLine(
                notifier.getEmailArray(Message.RecipientType.CC));
            String[] bccAddressArray = ParameterResolver.resolveMultiLine(
                notifier.getEmailArray(Message.RecipientType.BCC));

            result.setToRecipientEmailArray(toAddressArray);
            result.setCcRecipientEmailArray(ccAddressArray);
            result.setBccRecipientEmailArray(bccAddressArray);

            // build the subject
            TemplateApplication subject = new TemplateApplication(
                template.getTemplateSectionByName("Subject"));
            // Both sections get the same trace, workflow and request properties, so either can
            // refer to them.
            setTemplateProperties(subject, trace);
            // Unlike the body, the subject is rendered to text now.
            String subjectLine = subject.getString();

            // trim out newline and carriage return characters from the subject line
            subjectLine = compressWhitespace(subjectLine).trim();

            result.setSubject(subjectLine);

            // compile the body template.
            Template bodyTemplate = 
                template.getTemplateSectionByName("Body");
            
            TemplateApplication content = new TemplateApplication(bodyTemplate);

            setTemplateProperties(content, trace);

            // The command keeps this same object, so properties set on content after this line
            // still reach it.
            result.setBody(content);

            // add any properties to the content.
            String[] propertyNameArray = template.getPropertyNameArray(bodyTemplate);

            // SendEmailCommand later turns properties whose names start with "X-", or equal
            // precedence or auto-submitted, into mail headers.
            for (String propName : propertyNameArray) {
                content.setProperty(propName, template.getProperty(bodyTemplate, propName));
            }
        }
        catch (Exception e) {
            // Wrapping covers runtime exceptions too, such as a null workflow case reached in
            // setTemplateProperties.
            throw new CommandBuilderException(e);
        }

        return result;
    }

    //***************************************************************
    // Private instance methods
    //***************************************************************
    private void setTemplateProperties(TemplateApplication template, JobTrace trace) {
        // The trace is always exposed. A null trace fails both instanceof tests and adds nothing
        // more.
        template.setProperty("trace", trace);

        if (trace instanceof BuildLifeJobTrace) {
            BuildLifeJobTrace jobTrace = (BuildLifeJobTrace) trace;

            // The workflow case must be non-null, or the request lookup throws.
            template.setProperty("workflow", jobTrace.getWorkflowCase());
            template.setProperty("request", jobTrace.getWorkflowCase().getRequest());
        }
        else if (trace instanceof OperationsJobTrace) {
            OperationsJobTrace jobTrace = (OperationsJobTrace) trace;

            template.setProperty("workflow", jobTrace.getWorkflowCase());
            template.setProperty("request", jobTrace.getWorkflowCase().getRequest());
        }
    }

    /**
     * Collapse all whitespace to single spaces.
     */
    private String compressWhitespace(String s) {
        // StringTokenizer with default delimiters splits on space, tab, newline, carriage return
        // and form feed. An empty or all-whitespace input yields "". Example: "  a\t\nb  " gives
        // "a b".
        StringBuilder result = new StringBuilder();

        // the tokenizer will return only the non-whitespace 'tokens' in a string.
        StringTokenizer tokenizer = new StringTokenizer(s);

        // The first token is appended without a separator, so the result never starts with a
        // space.
        if (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            result.append(token);
        }

        // Every later token is preceded by exactly one space, however much whitespace separated it
        // originally.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            // all whitespace in new returned string will be single spaces.
            result.append(' ');
            result.append(token);
        }

        // no leading or trailing whitespace.
        return result.toString();
    }    
}
