/*
 * Converts a StarTeamRepository to and from a starteam-repository-config element whose children
 * hold the description and each StarTeam setting as CDATA text. marshal appends a child only for
 * non-null values, encrypting the password with CryptStringUtil first. unmarshal builds a
 * repository with isNew false and writes each value into its field by field name through
 * ClassMetaData and FieldMetaData instead of passing it to the setters. The element names differ
 * from those of StarTeamRepositoryXMLImporterExporter, for example jar-path and passfile here
 * versus jar-file and pass-file there. Decryption failures are logged and surface as
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Convert to/from the XML representation of a StarTeam Repository object.
 *
 */
public class StarTeamRepositoryXMLMarshaller extends RepositoryXMLMarshaller {

    /**
     * Used only to record decryption failures in unmarshal.
     */
    private static final Logger log = Logger.getLogger(StarTeamRepositoryXMLMarshaller.class);

    private static final String STARTEAM_REPO_CONFIG = "starteam-repository-config";
    
    private static final String DESC = "description";
    
    private static final String SERVER = "server";
    
    private static final String PORT = "port";

    private static final String COMMAND_PATH = "command-path";

    /**
     * Element name jar-path maps to the jarFile field, and passfile below maps to passFile;
     * marshal and unmarshal share these constants, so changing one changes both directions.
     */
    private static final String JAR_PATH = "jar-path";

    private static final String PASS = "password";
    
    private static final String PASS_SCRIPT = "passwordScript";
    
    private static final String PASS_FILE = "passfile";
    
    private static final String USER = "username";

    private static final String DATE_FORMAT = "date-format";

    /**
     * Constructor
     */
    public StarTeamRepositoryXMLMarshaller() {
    }
 
    /**
     * @see com.torrotix.commons.xml.marshalling.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) throws MarshallingException  {
        Element result = null;
        StarTeamRepository repo = null;
        
        // Null or any other type returns a null element.
        if (o != null && o instanceof StarTeamRepository) {
            repo = (StarTeamRepository) o;
            result = doc.createElement(STARTEAM_REPO_CONFIG);
            
            // Desc
            Element descElement = doc.createElement(DESC);
            // Each child is created up front but attached only when its value is non-null, so a
            // null description produces no description element.
            if (repo.getDescription() != null) {
                descElement.appendChild(doc.createCDATASection(repo.getDescription()));
                result.appendChild(descElement);
            }
            
            // Server
            Element serverElement = doc.createElement(SERVER);
            if (repo.getServer() != null) {
                serverElement.appendChild(doc.createCDATASection(repo.getServer()));
                result.appendChild(serverElement);
            }
            
            // Port
            Element portElement = doc.createElement(PORT);
            if (repo.getPort() != null) {
                portElement.appendChild(doc.createCDATASection(repo.getPort()));
                result.appendChild(portElement);
            }
            
            // CommandPath
            Element commandPathElement = doc.createElement(COMMAND_PATH);
            if (repo.getCommandPath() != null) {
                commandPathElement.appendChild(doc.createCDATASection(repo.getCommandPath()));
                result.appendChild(commandPathElement);
            }

            // jarPath
            Element jarPathElement = doc.createElement(JAR_PATH);
            if (repo.getJarFile() != null) {
                jarPathElement.appendChild(doc.createCDATASection(repo.getJarFile()));
                result.appendChild(jarPathElement);
            }
            
            // Username
            Element userElement = doc.createElement(USER);
            if (repo.getUsername() != null) {
                userElement.appendChild(doc.createCDATASection(repo.getUsername()));
                result.appendChild(userElement);
            }
            
            // Pass
            Element passwordElement = doc.createElement(PASS);
            // The password is encrypted before it goes into CDATA; any failure aborts marshal with
            // a MarshallingException, and no password child is added.
            if (repo.getPassword() != null) {
                try {
                    passwordElement.appendChild(
                        doc.createCDATASection(CryptStringUtil.encrypt(repo.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
                result.appendChild(passwordElement);
            }
            // The password script is written through the base class helper rather than a CDATA
            // element built here.
            appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            
            // Pass file
            Element passFileElement = doc.createElement(PASS_FILE);
            if (repo.getPassFile() != null) {
                passFileElement.appendChild(doc.createCDATASection(repo.getPassFile()));
                result.appendChild(passFileElement);
            }
            
            // Date format
            Element dateFormatElement = doc.createElement(DATE_FORMAT);
            if (repo.getDateFormat() != null) {
                dateFormatElement.appendChild(doc.createCDATASection(repo.getDateFormat()));
                result.appendChild(dateFormatElement);
            }
        }
        
        return result;
    }

    /**
     * @see com.torrotix.commons.xml.marshalling.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException  {
        Element childElement = null;
        StarTeamRepository result = null;

        String desc = null;
        String server = null;
        String port = null;
        String commandPath = null;
        String jarPath = null;
        String username = null;
        String password = null;
        String passFile = null;
        String dateFormat = null;
        
        // The strings passed to getFieldMetaData must match the field names declared in
        // StarTeamRepository, such as jarFile and passFile, not the XML element names.
        ClassMetaData md = ClassMetaData.get(StarTeamRepository.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                // Built with isNew false; values are injected through field metadata instead of
                // being passed to the setters.
                result = new StarTeamRepository(false);
                
                // Desc
                childElement = DOMUtils.getFirstChild(element, DESC);
                // Description is injected only when its child is present.
                if (childElement != null) {
                    desc = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("description");
                    fmd.injectValue(result, desc);
                }
                
                // Server
                childElement = DOMUtils.getFirstChild(element, SERVER);
                // Unlike description, server is injected without a presence check, so whatever
                // getChildText returns for the lookup replaces the field. The same holds for port,
                // jar path, username and date format, overriding defaults such as port "49201".
                server = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("server");
                fmd.injectValue(result, server);
    
                // Port
                childElement = DOMUtils.getFirstChild(element, PORT);
                port = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);
    
                // Command path
                childElement = DOMUtils.getFirstChild(element, COMMAND_PATH);
                if (childElement != null) {
                    commandPath = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("commandPath");
                    fmd.injectValue(result, commandPath);
                }
                
                // JAR path
                childElement = DOMUtils.getFirstChild(element, JAR_PATH);
                jarPath = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("jarFile");
                fmd.injectValue(result, jarPath);
                
                // Username
                childElement = DOMUtils.getFirstChild(element, USER);
                username = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("username");
                fmd.injectValue(result, username);
    
                // Password
                childElement = DOMUtils.getFirstChild(element, PASS);
                if (childElement != null) {
                    // The stored text is decrypted with CryptStringUtil.decrypt, reversing the
                    // encryption done in marshal; a GeneralSecurityException from it is handled
                    // below.
                    password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }
                // The password script is read with the base class helper, paired with
                // appendChildTextElement in marshal.
                injectChildElementText(element, PASS_SCRIPT, result, md.getFieldMetaData("passwordScript"));
                
    
                // Password file
                childElement = DOMUtils.getFirstChild(element, PASS_FILE);
                // Pass file, like command path, is injected only when its child exists, so the
                // field stays null otherwise.
                if (childElement != null) {
                    passFile = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("passFile");
                    fmd.injectValue(result, passFile);
                }
                
                // Date format
                childElement = DOMUtils.getFirstChild(element, DATE_FORMAT);
                dateFormat = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("dateFormat");
                fmd.injectValue(result, dateFormat);
            }
        }
        catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is converted here; the new message includes the
            // cause's message, and the error is logged before it is rethrown.
            MarshallingException ex = 
                new MarshallingException("Unable to unmarshal element: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }
}
