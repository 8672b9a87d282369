/*
 * Turns a class's simple name into an upper-case table name, inserting an underscore before each
 * interior capital.
 */
package com.torrotix.anthill3.domain.persistent;

public class TableNamingStrategyDefault extends TableNamingStrategy {

    /**
     * Constructor.
     */
    public TableNamingStrategyDefault() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.TableNamingStrategy#getTableNameFor(Class)
     */
    public String getTableNameFor(Class clazz) {
        String result = null;
        
        String name = clazz.getName();
        int index = name.lastIndexOf('.');
        if (index > 0) {
            name = name.substring(index + 1);
        }
        
        StringBuilder buf = new StringBuilder();
        
        buf.append(Character.toUpperCase(name.charAt(0)));
        // An underscore goes before every upper-case letter after the first, so runs of capitals
        // are split too: BuildLifeHTML gives BUILD_LIFE_H_T_M_L.
        for (int i = 1;i < name.length(); i++) {
            if (Character.isUpperCase(name.charAt(i))) {
                buf.append('_');
            }
            buf.append(Character.toUpperCase(name.charAt(i)));
        }
        
        result = buf.toString();
        return result;
    }
}
