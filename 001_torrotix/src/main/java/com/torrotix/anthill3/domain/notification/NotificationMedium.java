package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.command.CommandBuilderException;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.command.Command;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A delivery channel that turns a template, recipients and a context map into a command. The email
 * and IM media return null from buildCommand when no recipient has a value for them.
 */
public abstract class NotificationMedium {
    /*
     * Indicates that the compiler should not warn of serialVersionUID.
     */
    @SuppressWarnings("unused")
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * Begins construction of a command object
     * @param domTemplate dom template for the body of the comment
     * @param recipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public abstract Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] recipients,
            Map<String, Object> context)    
    throws CommandBuilderException;

    /**
     * Begins construction of a command
     * @param domTemplate dom template for the body of the comment
     * @param toRecipients list
     * @param ccRecipients list
     * @param context map for template application substitutions
     * @return command to execute
     * @throws CommandBuilderException when anything goes wrong
     */
    public abstract Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] toRecipients,
            NotificationRecipient[] ccRecipients,
            Map<String, Object> context)    
    throws CommandBuilderException;
    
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
    public abstract Command buildCommand(
            Template domTemplate,
            NotificationRecipient[] toRecipients,
            NotificationRecipient[] ccRecipients,
            NotificationRecipient[] bccRecipients,
            Map<String, Object> context)    
    throws CommandBuilderException;
    
    /**
     * Gets the name of the medium
     * @return name
     */
    public abstract String getName();

    /**
     * Collects all unique entries from the recipients' results for medium
     * @param recipients to query
     * @param medium to collect values for
     * @return array of distinct values; may be empty when none found
     */
    protected String[] getDistinctValues(
            NotificationRecipient[] recipients,
            NotificationMediumEnum medium) {
        
        // Insertion-ordered set, so duplicates are dropped but first-seen order is kept. For
        // values "a", "b", "a" the result is ["a", "b"].
        LinkedHashSet<String> valueSet = new LinkedHashSet<String>();

        // A null array, null entries and null values are all skipped. The result is never null,
        // and it is empty when nothing is found.
        if (recipients != null) {
            for ( int i = 0; i < recipients.length; i++ ) {
                if (recipients[i] != null) {
                    String value = recipients[i].getNotificationMediumValue(medium);
                    if (value != null) {
                        valueSet.add(value);
                    }
                }
            }
        }
        String[] result = new String[valueSet.size()];
        valueSet.toArray(result);
        return result;
    }

}
