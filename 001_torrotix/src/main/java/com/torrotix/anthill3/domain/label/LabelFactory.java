package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class LabelFactory
    extends Factory {
    
    /**
     * The factory is an eagerly created singleton, and the private constructor prevents other
     * instances.
     */
    private static LabelFactory instance = new LabelFactory();
    
    public static LabelFactory getInstance() {
        return instance;
    }
    
    private LabelFactory() {
    }

    /**
     * Restores a Label with the specified name.
     * 
     * @param name The name to look for.
     * @return The restored Label, or null if there is no such Label.
     * @throws PersistenceException
     */
    public Label restoreForName(String name) throws PersistenceException {
        // The lookup runs through the unit of work returned by UnitOfWork.getCurrent().
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label result = null;

        Delegate delegate = 
            new GenericDelegate(Label.class, "restoreForName", 
                                new Class[] {String.class}, name);

        // This returns null when no label has the given name. Callers such as the XML importer
        // rely on that to create the label.
        result = (Label) scope.executeDelegate(delegate);

        return result;
    }
    
    /**
     * @return A new Label restored from the given id. Null if the Label cannot be found.
     * @throws PersistenceException
     */
    public Label restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label result = scope.restore(Label.class, id);
        
        return result;
    }

    /**
     * @return An array of all Labels, sorted by name. Empty if none exist.
     * @throws PersistenceException
     */
    public Label[] restoreAll() 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Label[] result = null;
        
        // The restored objects come back as Persistent[] and are copied into a Label[].
        // System.arraycopy throws ArrayStoreException if any element is not a Label.
        Persistent[] temp = uow.restoreAll(Label.class);
        result = new Label[temp.length];
        
        System.arraycopy(temp, 0, result, 0, temp.length);
        // The sort happens here, so callers receive the labels ordered by name.
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
}
