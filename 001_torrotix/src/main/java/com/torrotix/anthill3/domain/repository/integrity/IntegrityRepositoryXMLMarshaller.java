/*
 * Marshals an IntegrityRepository to an "integrity-repository-config" element and back using the
 * base marshaller's helpers. marshal writes the description, date format, hostname, port, command
 * path, user name and password script as text children, and writes the password through the
 * separate password helper. unmarshal builds a non-new IntegrityRepository and injects each
 * child's text into the matching field through ClassMetaData field metadata. Its tag names
 * ("command-path", "user-name") differ from IntegrityRepositoryXMLImporterExporter, so the two XML
 * formats cannot be read by each other's code.
 */
package com.torrotix.anthill3.domain.repository.integrity;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegrityRepositoryXMLMarshaller extends RepositoryXMLMarshaller {

	/**
	 * Root tag of the marshalled element; unmarshal does not check it.
	 */
	private static final String INTEGRITY_REPO_CONFIG = 
                    "integrity-repository-config";
	private static final String DESC = "description";	
	private static final String HOSTNAME = "hostname";
	private static final String PORT = "port";
	private static final String COMMAND_PATH = "command-path";
	private static final String USER_NAME = "user-name";
	private static final String PASS = "password";
    /**
     * Camel-case unlike the other tags; the same constant is used on both sides, so it must stay
     * in sync.
     */
    private static final String PASS_SCRIPT = "passwordScript";
	private static final String DATE_FORMAT = "date-format";
	
	
	public Element marshal(Object o, Document doc) throws MarshallingException {
		Element result = null;
		IntegrityRepository repo = null;
		
		// A null or non-Integrity argument yields null instead of an exception.
		if (o != null && o instanceof IntegrityRepository) {
			repo = (IntegrityRepository) o;
			result =  doc.createElement(INTEGRITY_REPO_CONFIG);

	        appendChildTextElement(result, DESC, repo.getDescription());
	        appendChildTextElement(result, DATE_FORMAT, repo.getDateFormat());
            appendChildTextElement(result, HOSTNAME, repo.getHostname());
	        appendChildTextElement(result, PORT, repo.getPort());
	        appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
	        appendChildTextElement(result, USER_NAME, repo.getUsername());
            appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            try {
                // The password goes through its own helper; any failure there surfaces as a
                // MarshallingException.
                appendChildPasswordElement(result, PASS, repo.getPassword());
            } 
            catch (Exception e) {
                throw new MarshallingException(e);
            }
		}
		
		return result;
	}

	public Object unmarshal(Element e) throws MarshallingException {
		IntegrityRepository result = null;
		
		try {
            if (e != null){
                // The false flag marks the repository as not new.
                result = new IntegrityRepository(false);
                
                // The field names passed below are strings and must match IntegrityRepository's
                // field names; a renamed field only fails at runtime, inside the try block.
                ClassMetaData md = ClassMetaData.get(IntegrityRepository.class);
                
                injectChildElementText(e, DESC, result, 
                                       md.getFieldMetaData("description"));
    
                injectChildElementText(e, DATE_FORMAT, result, 
                                       md.getFieldMetaData("dateFormat"));
                
                injectChildElementText(e, HOSTNAME, result, 
                                       md.getFieldMetaData("hostname"));
                
                injectChildElementText(e, PORT, result, 
                                       md.getFieldMetaData("port"));
                
                injectChildElementText(e, COMMAND_PATH, result, 
                                       md.getFieldMetaData("commandPath"));
                
                injectChildElementText(e, USER_NAME, result, 
                                       md.getFieldMetaData("username"));
                
                injectChildElementText(e, PASS_SCRIPT, result, 
                        md.getFieldMetaData("passwordScript"));
                
                injectChildElementPassword(e, PASS, result, 
                                           md.getFieldMetaData("password"));
            }
		}
		catch (Exception ex) {
			// Every failure, including missing field metadata or password handling, is wrapped in
			// one MarshallingException.
			throw new MarshallingException(ex);
		}
		
		return result;
	}
}
