package com.torrotix.anthill3.domain.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps medium names to the class implementing each one. getMediumInstance creates the
 * implementation by reflection.
 */
public class NotificationMediumEnum
extends org.apache.commons.lang.enums.Enum {
    private static final long serialVersionUID = 1L;
    /**
     * Must be declared before the constants, because static fields initialize in text order and
     * each constructor writes into this map.
     */
    private static Map<String, String> name2classImplName = new HashMap<String, String>();
    public static final NotificationMediumEnum EMAIL =
        new NotificationMediumEnum("Email", NotificationMediumEmail.class.getName());
    public static final NotificationMediumEnum YAHOOIM =
        new NotificationMediumEnum("Yahoo IM", NotificationMediumYahooIm.class.getName());
    public static final NotificationMediumEnum JABBERIM = 
        new NotificationMediumEnum("Jabber IM", NotificationMediumJabberIm.class.getName());
    public static final NotificationMediumEnum MSNIM = 
        new NotificationMediumEnum("MSN IM", NotificationMediumMsnIm.class.getName());
    
    public static org.apache.commons.lang.enums.Enum[] getEnumArray() {
        // Copies the library list so that Yahoo IM can be removed from the offered choices.
        // getEnum still resolves "Yahoo IM".
        List<org.apache.commons.lang.enums.Enum> enumList =
            new ArrayList<org.apache.commons.lang.enums.Enum>(
                    getEnumList(NotificationMediumEnum.class));

        // yahoo IM is left out of the list
        enumList.remove(YAHOOIM);
                
        return enumList.toArray(new org.apache.commons.lang.enums.Enum[] {});
    }
    
    
    /**
     * Gets the enum with the given name.
     * @param name for enum
     * @return NotificationMediumEnum
     */
    public static NotificationMediumEnum getEnum(String name) {
        return (NotificationMediumEnum) getEnum(NotificationMediumEnum.class, name);
    }

    
    /**
     * Constructor.
     * @param name for enum
     * @param clazz classname for the implementation
     */
    private NotificationMediumEnum(String name, String clazz) {
        super(name);
        name2classImplName.put(name, clazz);
    }
    
    
    /**
     * Gets the classname of the interface implementation.
     * @return classname
     */
    public String getClassName() {
        return name2classImplName.get(getName());
    }
    
    
    /**
     * Creates and returns an instance of the medium implementation.
     * @return NotificationMedium
     */
    public NotificationMedium getMediumInstance() {
        NotificationMedium instance = null;
        String className = getClassName();
        // Returns null for an unknown class name or any instantiation failure. The implementation
        // class needs a public no-arg constructor.
        if (className != null) {
            try {
                Class clazz = Class.forName(className);
                instance = (NotificationMedium) clazz.newInstance();
            }
            catch (Exception e) {
                // ignore; null is returned when the class can't be instantiated
            }
        }
        
        return instance;
    }
    
   
}
