package com.torrotix.anthill3.domain.xml;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.exception.ProcessResult;
import com.torrotix.anthill3.exception.ProcessResultException;
import com.torrotix.anthill3.exception.Severity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class that records the data needed for an import of persistents from an XML document.  It provides both a map of 
 * imported Handles to real Handles and a mapping utility to identify objects already imported.
 *
 */
public class XMLImportContext {
    /** The map of imported object Handles to real object Handles */
    
    private HashMap<Handle, Handle> handleMap = new HashMap<Handle, Handle>();

    /** The map of imported object Handles to real objects */
    
    private HashMap<Handle, Persistent> persistentMap = new HashMap<Handle, Persistent>();

    /** The object collecting exceptions that occur during the import */

    private ProcessResultException exception = new ProcessResultException();
    
    /**
     * Keeps insertion order and duplicates, and getImportedObjects returns them in that order.
     */
    private List<Object> objectList = new ArrayList<Object>();
    
    
    /**
     * Map an imported handle to a real handle
     * 
     * @param imported the imported handle
     * @param real the real handle
     */
    public void mapHandle(Handle imported, Handle real) {
        // A later call with the same imported handle replaces the earlier mapping.
        handleMap.put(imported, real);
    }


    /**
     * Map an imported handle to a real persistent
     * 
     * @param imported the imported handle
     * @param real the real persistent
     */
    public void mapPersistent(Handle imported, Persistent real) {
        // Fills both maps, so the imported handle resolves through lookupHandle and
        // lookupPersistent alike. A later mapHandle for the same key changes only the handle
        // entry.
        handleMap.put(imported, new Handle(real));
        persistentMap.put(imported, real);
    }


    /**
     * Lookup an imported handle in the map and return the real handle
     * 
     * @param imported the imported handle
     * @return the real handle
     */
    public Handle lookupHandle(Handle imported) {
        // A null input and an unmapped handle both give null.
        Handle result = null;
        
        if (imported != null) {
            result = handleMap.get(imported);
        }
        
        return result;
    }


    /**
     * Lookup an imported handle in the map and return the real persistent
     * 
     * @param imported the imported handle
     * @return the real persistent
     */
    public Persistent lookupPersistent(Handle imported) {
        // Only entries added through mapPersistent are found here. A handle mapped with mapHandle
        // alone gives null.
        Persistent result = null;
        
        if (imported != null) {
            result = persistentMap.get(imported);
        }
        
        return result;
    }
    
    
    /**
     * Add to its internal list of objects imported.  This is assumed to become persistent.
     * 
     * @param object The object that was imported
     */
    
    public void addImportedObject(Object object) {
        objectList.add(object);
    }
    
    
    /**
     * get the imported objects.
     * 
     * @return list of imported objects.
     */

    public Object[] getImportedObjects() {
        // Builds a new array on each call, so changing it leaves the internal list as it is.
        return objectList.toArray(new Object[objectList.size()]);
    }
    
    
    /**
     * get the exception (as a collection of ProcessResults).
     * 
     * @return the result exception
     */
    
    public ProcessResultException getResultException() {
        // One instance gathers every result for the whole import, and this class never throws it.
        return exception;
    }
    
    
    /**
     * Add a process result to the collection of results
     * 
     * @param processResult the process result
     */
    
    public void addProcessResult(ProcessResult processResult) {
        exception.addProcessResult(processResult);
    }
    

    /**
     * Add a process result to the collection of results
     * 
     * @param description the description of the result
     * @param severity the result severity
     */
    
    public void addProcessResult(String description, Severity severity) {
        exception.addProcessResult(description, severity);
    }
    

    /**
     * Add a process result to the collection of results
     * 
     * @param description the description of the result
     * @param severity the result severity
     * @param resultException the exception that is a problem
     */
    
    public void addProcessResult(String description, Severity severity, Exception resultException) {
        exception.addProcessResult(description, severity, resultException);
    }
}
