package com.torrotix.anthill3.domain.template;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class TemplateFactory
extends Factory {
    
    /**
     * Created eagerly when the class loads; every caller shares this instance.
     */
    private static TemplateFactory instance = new TemplateFactory();
    
    /**
     * Get singleton instance.
     * @return Singleton instance.
     */
    public static TemplateFactory getInstance() {
        return instance;
    }
    
    /**
     * Need protected constructor for Singleton.
     */
    protected TemplateFactory() {
    }

    /**
     * Restores a template from the DB based on id.
     * @param id
     * @return Template
     * @throws PersistenceException
     */
    public Template restore(Long id)
    throws PersistenceException {
        // Needs a current UnitOfWork; the lookup goes through it.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Template result = scope.restore(Template.class, id);
        return result;
    }
    
    /**
     * Restores all templates from the DB.
     * @return Array of Templates
     * @throws PersistenceException
     */
    public Template[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(Template.class);
        Template[] result = new Template[temp.length];
        // Copies the elements into a typed array instead of casting the Persistent[] that was
        // returned.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // Callers receive templates sorted by name.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * @param template
     * @return true if the template is in use
     * @throws PersistenceException
     */
    public boolean isTemplateUsed(Template template)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The usage check runs as a delegate that calls "isUsed" with the template id as its
        // single Long argument.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Template.class, "isUsed", new Class[] {Long.class}, template.getId());
        Boolean result = (Boolean) uow.executeDelegate(delegate);
        return result.booleanValue();
    }
}
