/*
 * Loads named SQL statements once from an XML resource on the context class loader into a
 * template. For each class it then copies them, replacing every ${table.name} with a table name.
 * That name is the fixed tableName if one is set, otherwise the name the naming strategy derives
 * from the class. afterPropertiesSet must run before createStatementsFor, which reads the
 * template.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.domain.InitializationException;
import com.torrotix.commons.xml.DOMUtils;

import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Factory for creating SqlStatements.
 */
public class SqlStatementsFactoryRegEx extends SqlStatementsFactory {
    private static final String SQL_STATEMENT = "sql-statement";
    private static final String NAME = "name";
    
    /**
     * Raw statements as read from the XML; it is never handed out directly, and each class gets
     * its own copy.
     */
    private SqlStatements template = null;
    private String configLocation = null;
    /**
     * When set, overrides the naming strategy so that every class maps to this one table.
     */
    private String tableName = null;
    private TableNamingStrategy namingStrategy = null;
    
    /**
     * Constructor.
     */
    protected SqlStatementsFactoryRegEx() {
    }
    
    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }
    
    public void setTableNamingStrategy(TableNamingStrategy namingStrategy) {
        this.namingStrategy = namingStrategy;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.SqlStatementsFactory#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws InitializationException {
        // A missing location fails with IllegalArgumentException rather than
        // InitializationException.
        if (configLocation == null) {
            throw new IllegalArgumentException("configLocation is required");
        }
        URL url = Thread.currentThread().getContextClassLoader().getResource(configLocation);
        if (url != null) {
            try {
                template = new SqlStatements();
                
                Document doc = DOMUtils.loadDocument(url);
                Element rootElement = doc.getDocumentElement();
                
                List childElementList = DOMUtils.getChildElementList(rootElement, SQL_STATEMENT);
                // Each sql-statement element contributes its name attribute and its text; a
                // repeated name keeps the last definition.
                for (int i = 0; i < childElementList.size(); i++) {
                    Element childElement = (Element) childElementList.get(i);
                    template.addStatement(
                        childElement.getAttribute(NAME),
                        DOMUtils.getChildText(childElement));
                }
            }
            catch (Exception e) {
                // Parse and read errors are wrapped, so callers see a single
                // InitializationException type.
                throw new InitializationException(e);
            }
        }
        else {
            throw new InitializationException(
                configLocation + " could not be located; check the classpath");
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.SqlStatementsFactory#createStatementsFor(Class)
     */
    public SqlStatements createStatementsFor(Class clazz) {
        SqlStatements result = new SqlStatements();
        
        String myTableName = null;
        // Without tableName, a namingStrategy must be set, or this throws NullPointerException.
        if (tableName == null) {
            myTableName = namingStrategy.getTableNameFor(clazz);
        }
        else {
            myTableName = tableName;
        }
        String[] sqlNameArray = template.getStatementNameArray();
        for (int i = 0; i < sqlNameArray.length; i++) {
            String sql = template.getStatement(sqlNameArray[i]);
            // Only the literal ${table.name} token is replaced; other ${...} references stay as
            // written. For example, with class FooBar and the default strategy, SELECT * FROM
            // ${table.name} becomes SELECT * FROM FOO_BAR.
            sql = StringUtils.replace(sql, "${table.name}", myTableName);
            result.addStatement(sqlNameArray[i], sql);
        }
        
        return result;
    }
}
