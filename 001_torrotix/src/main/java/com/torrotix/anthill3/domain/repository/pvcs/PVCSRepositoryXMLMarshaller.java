/*
 * Converts a PVCSRepository to and from a "pvcs-repository-config" element using the inherited
 * append and inject helpers, with the password going through the password-specific variants.
 * unmarshal builds a PVCSRepository(false) and writes fields by name through the class metadata
 * rather than through setters, so the names given to getFieldMetaData must match the declared
 * fields. The element names here differ from those used by PVCSRepositoryXMLImporterExporter.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshalling code for <code>PVCSRepository</code> objects.
 */
public class PVCSRepositoryXMLMarshaller extends RepositoryXMLMarshaller{
    
    private static final String PVCS_REPO_CONFIG = "pvcs-repository-config";
    private static final String DESC = "description";
    private static final String COMMAND_PATH = "command-path";
    private static final String USER = "username";
    private static final String PASS = "password";
    /**
     * The script is written and read under this exact name, so changing it stops documents already
     * written from supplying the password script.
     */
    private static final String PASS_SCRIPT = "passwordScript";
    private static final String PROJECT_DATABASE = "project-database";
    private static final String IN_DATE_FORMAT = "in-date-format";
    private static final String OUT_DATE_FORMAT = "out-date-format";


    public PVCSRepositoryXMLMarshaller() {
        super();
    }

    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        PVCSRepository repo = null;
        // Null, or any object that is not a PVCSRepository, yields null rather than an exception.
        if (o != null && o instanceof PVCSRepository) {
            repo = (PVCSRepository) o;
            
            result = doc.createElement(PVCS_REPO_CONFIG);

            try {
                appendChildTextElement(result, DESC, repo.getDescription());
                appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
                appendChildTextElement(result, USER, repo.getUsername());
                // The password goes through appendChildPasswordElement instead of the plain text
                // helper, and unmarshal reads it back with the matching
                // injectChildElementPassword.
                appendChildPasswordElement(result, PASS, repo.getPassword());
                appendChildTextElement(result, PROJECT_DATABASE, repo.getProjectDatabase());
                appendChildTextElement(result, IN_DATE_FORMAT, repo.getInDateFormatString());
                appendChildTextElement(result, OUT_DATE_FORMAT, repo.getOutDateFormatString());
                appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            }
            catch (Exception e) {
                // Any exception from the append helpers is handed to throwMarshallingException.
                throwMarshallingException(e);
            }
        }
        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        PVCSRepository result = null;
        String inDateFormat = null;
        String outDateFormat = null;
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(PVCSRepository.class);
        
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                // A null element returns null. Otherwise the fields start from the constructor
                // state, including the default date patterns, and each inject call targets one
                // field by name.
                result = new PVCSRepository(false);
                
                injectChildElementText(element, DESC, result, md.getFieldMetaData("description"));
                injectChildElementText(element, COMMAND_PATH, result, md.getFieldMetaData("commandPath"));
                injectChildElementText(element, USER, result, md.getFieldMetaData("username"));
                injectChildElementPassword(element, PASS, result, md.getFieldMetaData("password"));
                injectChildElementText(element, PASS_SCRIPT, result, md.getFieldMetaData("passwordScript"));
                injectChildElementText(element, PROJECT_DATABASE, result, md.getFieldMetaData("projectDatabase"));

                // Date formats are not plain strings, so they are read by hand and converted with
                // SynchronizedDateFormat.getInstance. When a child is absent, the default pattern
                // from PVCSRepository stays.
                childElement = DOMUtils.getFirstChild(element, IN_DATE_FORMAT);
                if (childElement != null) {
                    inDateFormat = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("inDateFormat");
                    fmd.injectValue(result, SynchronizedDateFormat.getInstance(inDateFormat));
                }

                childElement = DOMUtils.getFirstChild(element, OUT_DATE_FORMAT);
                if (childElement != null) {
                    outDateFormat = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("outDateFormat");
                    fmd.injectValue(result, SynchronizedDateFormat.getInstance(outDateFormat));
                }
            }
        }
        catch (Exception e) {
            // Failures while reading are also handed to throwMarshallingException.
            throwMarshallingException(e);
        }

        return result;
    }
}
