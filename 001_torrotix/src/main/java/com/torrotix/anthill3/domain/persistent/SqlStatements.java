/*
 * Holds named SQL strings for persistent classes. It keeps one instance per class in a static map,
 * created on the first request through the Spring bean registered for that class under
 * "sql-statements-factory".
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.spring.SpringSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SqlStatements {
    private static Map class2instance = new HashMap();
    
    /**
     * Looks up by the runtime class of o, so a null o throws NullPointerException.
     */
    public static synchronized SqlStatements getStatements(Object o) {
        SqlStatements instance = getStatements(o.getClass());
        return instance;
    }
    
    /**
     * Both lookups are synchronized on the class, so the check-then-put asks the factory only once
     * per class. A factory may still return one shared instance for several classes.
     */
    public static synchronized SqlStatements getStatements(Class clazz) {
        SqlStatements result = (SqlStatements) class2instance.get(clazz);
        if (result == null) {
            SqlStatementsFactory factory = (SqlStatementsFactory)
                SpringSupport.getInstance().getBeanFor(clazz, "sql-statements-factory");
            
            result = factory.createStatementsFor(clazz);
            class2instance.put(clazz, result);
        }
        return result;
    }

    /**
     * Adding a name that is already present replaces its SQL.
     */
    private Map name2sql = new HashMap();
   
    public void addStatement(String name, String sql) {
        name2sql.put(name, sql);
    }
    
    public String getStatement(String name) {
        return (String) name2sql.get(name);
    }
    
    public String[] getStatementNameArray() {
        Set keySet = name2sql.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        return result;
    }
}
