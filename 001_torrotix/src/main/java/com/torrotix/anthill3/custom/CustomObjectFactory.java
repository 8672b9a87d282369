package com.torrotix.anthill3.custom;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;

import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Creates a new factory on each call. Every operation runs through the current unit of work.
 */
public class CustomObjectFactory extends Factory {
    
    /**
     * Gets a new instance of this class.
     * 
     * @return The new instance.
     */
    public static CustomObjectFactory getInstance() {
        return new CustomObjectFactory();
    }
    
    /**
     * Restores all types.
     * 
     * @return The custom object type list.
     */
    public CustomObjectType[] restoreCustomObjectTypes() throws PersistenceException {
        // Type and statement-name lookups use GenericNonPersistentDelegate; restores of
        // CustomObject instances use GenericDelegate.
        Delegate delegate = 
            new GenericNonPersistentDelegate(CustomObject.class, "restoreCustomObjectTypes");
        
        CustomObjectType[] result = (CustomObjectType[]) 
            getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restores the type with the given name.
     * @param typeName The name of the type to restore.
     * @return The custom object type.
     */
    public CustomObjectType restoreCustomObjectType(String typeName) throws PersistenceException {
        // Only null is rejected; an empty type name is passed to the delegate.
        Validate.notNull(typeName, "typeName parameter can not be null");
        
        Delegate delegate = 
            new GenericNonPersistentDelegate(CustomObject.class, "restoreCustomObjectType", 
                                             new Class[] {String.class}, typeName); 
        CustomObjectType result = (CustomObjectType) getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restores the set of names for statements that can be used to restore objects of 
     * the given type.
     * 
     * @param type The type to get statement names for.
     * @return The set of statment names.
     */
    public Set<String> restoreCustomObjectStatmentNames(CustomObjectType type)
    throws PersistenceException {
        Validate.notNull(
                type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        
        // The delegate receives the type's name, not the type object, matching the single String
        // argument type declared.
        Delegate delegate = 
            new GenericNonPersistentDelegate(
                CustomObject.class, "restoreStatementNames", 
                new Class[] {String.class}, type.getTypeName()); 
         
         return (Set<String>) getCurrentUow().executeDelegate(delegate);
    }
    
    /**
     * Restores a custom object given it ID
     * 
     * @param type the type of object to be restored.
     * @param id the ID of the object to be restored.
     * @return The custom object.
     */
    public CustomObject restore(CustomObjectType type, Long id) throws PersistenceException {
        Validate.notNull(
            type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        Validate.notNull(
            id, "Id parameter can not be null");
        
        // argTypes lists the delegate method's parameter types in the same order as the values
        // passed after it, so both must change together.
        Class<?>[] argTypes = { CustomObjectType.class, Long.class };
        Delegate delegate = new GenericDelegate(CustomObject.class, "restore", argTypes, type, id);
        
        CustomObject result = (CustomObject) getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restores all custom objects for the given type.
     * 
     * @param type the type of all the objects to be restored.
     * @return The array of custom objects.
     */
    public CustomObject[] restoreAllForType(CustomObjectType type) throws PersistenceException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        
        Class<?>[] argTypes = { CustomObjectType.class };
        // Restores every object of the type; unlike restore(), no id is involved.
        Delegate delegate = new GenericDelegate(CustomObject.class, "restoreAll", argTypes, type);
        
        return (CustomObject[]) getCurrentUow().executeDelegate(delegate);
    }
    
    /**
     * Restores the first custom object for the given type where the statement is matched.
     * 
     * @param type the type of all the objects to be restored.
     * @param statmentName the name of the statement to use.
     * @param params the set of data values to match on. This may also be empty.
     * @return The custom object.
     */
    public CustomObject restoreFirstForStatement(
            CustomObjectType type, String statmentName, Object... params)
    throws PersistenceException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        Validate.notNull(statmentName, "statmentName parameter can not be null");
        
        // params travels as one Object[] argument. Calling with no values passes an empty array.
        Class<?>[] argTypes = { CustomObjectType.class, String.class, Object[].class };
        Delegate delegate = 
            new GenericDelegate(
                    CustomObject.class, "restoreFirstForStatementName", argTypes, type, statmentName, params);
        
        CustomObject result = (CustomObject) getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restores all custom objects for the given type where the statement is matched.
     * 
     * @param type the type of all the objects to be restored.
     * @param statmentName the name of the statement to use.
     * @param params the set of data values to match on. This may also be empty.
     * @return The custom objects.
     */
    public CustomObject[] restoreAllForStatement(
            CustomObjectType type, String statmentName, Object... params)
    throws PersistenceException {
        Validate.notNull(type, CustomObjectType.class.getSimpleName() + " parameter can not be null");
        Validate.notNull(statmentName, "statmentName parameter can not be null");
        
        Class<?>[] argTypes = { CustomObjectType.class, String.class, Object[].class };
        Delegate delegate = 
            new GenericDelegate(
                    CustomObject.class, "restoreAllForStatementName", argTypes, type, statmentName, params);
        
        CustomObject[]result = (CustomObject[]) getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
    
    /**
     * Restores all back handle field properties for the given object .
     * 
     * @param object The object to get field values for.
     * @param field The field to get values for.
     * @return The custom objects referring back to the given object.
     */
    protected CustomObject[] restoreBackHandleField(CustomObject object, CustomObjectType.Field field) 
    throws PersistenceException {
        // The object is passed as a handle from Handle.valueOf, matching the declared
        // CustomObjectHandle parameter. Neither argument is checked for null here.
        Delegate delegate = 
            new GenericDelegate(
                CustomObject.class, "restoreBackHandleField", 
                new Class[] {CustomObjectHandle.class, CustomObjectType.Field.class}, 
                Handle.valueOf(object), field);
        
        CustomObject[] result = (CustomObject[]) getCurrentUow().executeDelegate(delegate);
        
        return result;
    }
}
