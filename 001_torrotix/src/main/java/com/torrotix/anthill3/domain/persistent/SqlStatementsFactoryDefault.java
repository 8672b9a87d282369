package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.domain.InitializationException;
import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A Factory for creating SqlStatements.
 */
public class SqlStatementsFactoryDefault extends SqlStatementsFactory {
    private static final String SQL_STATEMENT = "sql-statement";
    private static final String NAME = "name";
    
    /** Matches ${name} references to other statements. */
    private static Pattern pattern = Pattern.compile("[$][{]([^}]*)[}]", Pattern.MULTILINE | Pattern.DOTALL);

    
    private SqlStatements template = null;
    private String configLocation = null;
    
    /**
     * Constructor.
     */
    protected SqlStatementsFactoryDefault() {
    }
    
    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.SqlStatementsFactory#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws InitializationException {
        // configLocation must be set before this runs. If it is not found on the context class
        // loader, initialization fails.
        Validate.notNull(configLocation, "configLocation is required");
        
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(configLocation);
        if (url != null) {
            try {
                template = new SqlStatements();

                // When install.db.type is set, it names a subdirectory beside the main file that
                // holds per-database overrides.
                String dbType = System.getProperty("install.db.type");
                // Statements loaded later override the base.sql.xml statements with the same name.
                String baseResource = configLocation.replaceFirst("([^/]+)$", "base.sql.xml");
                // Load order sets precedence because a later addStatement for the same name wins.
                // For "sql/foo.xml" with type "mysql" the order is sql/base.sql.xml,
                // sql/mysql/base.sql.xml, sql/foo.xml, then sql/mysql/foo.xml.
                addStatements(template, loader, baseResource);
        
                if (!StringUtils.isEmpty(dbType)) {
                    // if dbType is not null, a dbType specific base file will be added
                    String dbTypeBaseResource = configLocation.replaceFirst("([^/]+)$", Matcher.quoteReplacement(dbType) + "/base.sql.xml");
                    addStatements(template, loader, dbTypeBaseResource);
                }
                
                // The main sql statement file may add additional statements or override base statements.
                addStatements(template, url);
        
                if (!StringUtils.isEmpty(dbType)) {
                    // if dbType is not null, a dbType specific statement file will be added
                    //   The added statement may be new or an override from the main sql statements definition file. 
                    String dbTypeResource = configLocation.replaceFirst("([^/]+)$", Matcher.quoteReplacement(dbType) + "/$1");
                    // quoteReplacement keeps any $ or \ in the type literal, while "/$1" puts the
                    // matched file name back after the type directory.
                    addStatements(template, loader, dbTypeResource);
                }

                // Expansion runs only after every layer is loaded, so ${name} may refer to a
                // statement from any layer, including an override.
                resolveStatementReferences(template);
            }
            catch (Exception e) {
                // Any XML or I/O failure in any layer fails the whole factory.
                throw new InitializationException(e);
            }
        }
        else {
            throw new InitializationException(
                configLocation + " could not be located; check the classpath");
        }
    }
    
    /**
     * Add statement definitions from another statements xml file, if the resource exists.
     * @param statements the statements to add to
     * @param loader the class loader used to locate the resource
     * @param resourceString the resource name
     * @throws javax.xml.parsers.ParserConfigurationException 
     * @throws org.xml.sax.SAXException 
     * @throws java.io.IOException 
     */
    protected void addStatements(SqlStatements statements, ClassLoader loader, String resourceString)
            throws ParserConfigurationException, SAXException, IOException {
        // An absent optional layer is skipped without error; only the main file is required.
        URL resourceUrl = loader.getResource(resourceString);
        if (resourceUrl != null) {
            addStatements(statements, resourceUrl);
        }
    }

    /**
     * Add statement definitions from another statements xml file.
     * @param statements the statements to add to
     * @param additionalStatementsUrl the location of the xml file
     * @throws ParserConfigurationException 
     * @throws org.xml.sax.SAXException 
     * @throws java.io.IOException 
     */
    protected void addStatements(SqlStatements statements, URL additionalStatementsUrl)
            throws ParserConfigurationException, SAXException, IOException {
        Validate.notNull(statements, "Statements can not be null");
        Validate.notNull(additionalStatementsUrl, "Additional statements URL can not be null");
        
        Document doc = DOMUtils.loadDocument(additionalStatementsUrl);
        Element rootElement = doc.getDocumentElement();
        
        // Only direct sql-statement children of the root are read; a name repeated within one file
        // keeps its last text.
        List childElementList = DOMUtils.getChildElementList(rootElement, SQL_STATEMENT);
        for (Iterator i2 = childElementList.iterator(); i2.hasNext();) {
            Element childElement = (Element) i2.next();
            statements.addStatement(
                childElement.getAttribute(NAME),
                DOMUtils.getChildText(childElement));
        }
    }


    /**
     * Expand references to other sql, such as ${table.name}.  This method
     * assumes that statements has been completely loaded.
     * @param statements
     */
    protected void resolveStatementReferences(SqlStatements statements) {
        Matcher matcher = pattern.matcher("");  // Dummy.
        // Names are taken as a snapshot, so the addStatement calls below do not disturb the loop.
        String[] names = statements.getStatementNameArray();
        
        for (String name : names) {
            String sql = statements.getStatement(name);
            String result = sql;
            // Expansion repeats until a pass changes nothing (history.add returns false), the text
            // is null or empty, or 100 distinct forms have been seen. A cycle such as a=${b},
            // b=${a} stops at the first repeat.
            Set<String> history = new HashSet<String>();
            // HACK: To prevent infinite loops, only loop over the original
            // statement and it's derivative forms less than 100 times.
            while (result != null
                    && result.length() > 0
                    && history.add(result)
                    && history.size() < 100) {
                
                matcher.reset(result);
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    String rawVarName = matcher.group(); // Keep the ${} around
                    String varName = matcher.group(1); // Just the unqualified name.
                    // An unknown name leaves its ${...} text in place, and it survives into the
                    // final SQL.
                    String value = statements.getStatement(varName);
                    if (value == null) {
                        value = rawVarName; // No replacement.
                    }
                    // quoteReplacement stops $ and \ in the substituted SQL from being read as
                    // group references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                matcher.appendTail(sb);
                
                result = sb.toString();
            }
            // Written back at once, so statements handled later can pick up this expanded form.
            statements.addStatement(name, result);
        }
    }


    
    /**
     * @see com.torrotix.anthill3.domain.persistent.SqlStatementsFactory#createStatementsFor(Class)
     */
    public SqlStatements createStatementsFor(Class clazz) {
        // Every class receives the same shared instance; nothing here depends on clazz.
        SqlStatements result = template;
        return result;
    }
}
