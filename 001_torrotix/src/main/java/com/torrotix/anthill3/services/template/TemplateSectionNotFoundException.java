/*
 * Checked exception thrown when a lookup by section name finds nothing; it keeps the requested
 * name for getSectionName and puts it in the message.
 */
package com.torrotix.anthill3.services.template;

public class TemplateSectionNotFoundException extends Exception {
    private String sectionName;
    
    public TemplateSectionNotFoundException(String sectionName) {
        super("Requested section named '"+sectionName+"' was not found in template.");
        this.sectionName = sectionName;
    }

    /**
     * @return Returns the name of the missing section.
     */
    public String getSectionName() {
        return this.sectionName;
    }
}
