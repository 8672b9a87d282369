package com.torrotix.anthill3.domain.template;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

/**
 *  Represents a stored template with its text, description, content type and context script.
 */
public class Template
extends AbstractPersistent {

    private static final long serialVersionUID = 1448342022664013349L;
    
    private String name;
    private String templateText;
    private String description;
    private String contentType;
    private String contextScript;
    
    public Template() {
        super();
    }
    
    /**
     * @param isNew
     */
    public Template(boolean isNew) {
        // The unmarshaller passes false here for templates rebuilt from XML.
        super(isNew);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Every setter marks the object dirty before assigning, even if the new value equals the
        // old one.
        setDirty();
        this.name = name;
    }
    
    /**
     * @return the template
     */
    public String getTemplateText() {
        return templateText;
    }

    /**
     * @param template the template to set
     */
    public void setTemplateText(String template) {
        setDirty();
        this.templateText = template;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        setDirty();
        this.contentType = contentType;
    }

    public void setContextScript(String contextScript) {
        setDirty();
        this.contextScript = contextScript;
    }

    public String getContextScript() {
        return this.contextScript;
    }

    /**
     * Adds no behaviour beyond the inherited delete.
     */
    public void delete() {
        super.delete();
    }

    /**
     * @return true if this template is in use
     * @throws PersistenceException
     */
    public boolean isUsed() throws PersistenceException {
        // Delegates to TemplateFactory, so a current UnitOfWork is required.
        return TemplateFactory.getInstance().isTemplateUsed(this);
    }
}
