package com.torrotix.anthill3.domain.folder;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.domain.persistent.RestoreNamedHandleDelegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Returns {@link Folder} objects.
 */
public class FolderFactory 
    extends Factory {
    /**
     * Eager singleton. The constructor is protected, so callers go through getInstance.
     */
    private static FolderFactory instance = new FolderFactory();

    /**
     * Singleton access.
     * 
     * @return the instance of this factory.
     */
    public static FolderFactory getInstance() {
        return FolderFactory.instance;
    }

    /**
     * Holds 7, the same resource type id that Folder.store passes to ResourceTypeFactory.restore.
     */
    private final static Long FOLDER_RESOURCE_TYPE_ID = 0x7L;

    /**
     * Constructor.
     */
    protected FolderFactory() {
    }

    /**
     * Restores the folder's instance for the input id.
     * 
     * @param id the id of the element to restore.
     * @return the corresponding instance.
     * @throws PersistenceException if the object is not found.
     */
    public Folder restore(Long id) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        return uow.restore(Folder.class, id);
    }
    
    /**
     * Restores the folder's NamedHandle for the input id
     * 
     * @param id the id of the folder to restore
     * @return the corresponding instance's NamedHandle
     * @throws PersistenceException if the object is not found.
     */
    public NamedHandle restoreNamedHandle(Long id) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        final RestoreNamedHandleDelegate delegate = 
            new RestoreNamedHandleDelegate(Folder.class, id);
        
        // Restores only a NamedHandle for the id, not the Folder instance that restore returns.
        return (NamedHandle) uow.executeDelegate(delegate);
    }

    /**
     * Restores all folder instances. These objects are sorted by name.
     * 
     * @throws PersistenceException
     */
    public Folder[] restoreAll()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Folder[] result = null;
        // restoreAll returns Persistent[], so the elements are copied into a Folder[] before being
        // sorted by name.
        final Persistent[] temp = uow.restoreAll(Folder.class);
        result = new Folder[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;

    }
    
    /**
     * Restores all active folder instances. These objects are sorted by name.
     * 
     * @throws PersistenceException
     */
    public Folder[] restoreAllActive()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericDelegate delegate = 
            new GenericDelegate(Folder.class, "restoreAllActive");
        
        final Folder[] result = (Folder[]) uow.executeDelegate(delegate);
        // Sorts the array the delegate returned, in place, by name.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restores all the folders who are direct children of the input parent. These
     * objects are sorted by name.
     * 
     * @param parent the parent folder
     * @throws PersistenceException
     */
    public Folder[] restoreAllChildren(Folder parent)
    throws PersistenceException {
        Folder[] children = null;
        
        // A null parent returns null rather than an empty array, and no query is made.
        if (parent != null) {
            children = restoreAllChildren(new Handle(parent));
        }
        
        return children;
    }
    
    /**
     * Restores all the folders who are direct children of the input parent. These
     * objects are sorted by name.
     * 
     * @param parent the parent folder handle
     * @throws PersistenceException
     */
    public Folder[] restoreAllChildren(Handle parent)
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        final GenericDelegate delegate = 
            new GenericDelegate(
                Folder.class, 
                "restoreAllChildren", 
                new Class<?>[]{Handle.class}, 
                parent);
        
        final Folder[] result = (Folder[]) uow.executeDelegate(delegate);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restores the root folder.
     * 
     * @throws PersistenceException if the object is not found.
     */
    public Folder restoreRoot()
    throws PersistenceException {
        // Id -1 is the root, matching Folder.isRoot.
        return restore(-1L);
    }

    /**
     * Restores a folder's instance for the input name.
     * 
     * @param name the name of the object to restore.
     * @return the corresponding instance or <code>null</code> if not found.
     * @throws PersistenceException
     */
    public Folder restoreForName(String name) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Folder.class, name);
        // Returns null when no folder has this name.
        Folder result = (Folder) uow.executeDelegate(delegate);
        return result;
    }
}
