/*
 * Converts a PerforceRepository to and from a DOM element with the root tag
 * "clear-case-repository-config". marshal always creates description, port, username, password and
 * command-path elements, filling each with a CDATA section only when the value is non-null, and
 * encrypts the password with CryptStringUtil. It then appends the password script and the charsets
 * only when set, and the source viewer type by enum name. unmarshal builds a non-new
 * PerforceRepository and injects each value through FieldMetaData, decrypting the password first.
 * It skips blank values, so those fields stay null. Tag names must stay identical between marshal
 * and unmarshal because each side looks children up by these constants.
 */
package com.torrotix.anthill3.domain.repository.perforce;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PerforceRepositoryXMLMarshaller extends RepositoryXMLMarshaller {

	/**
	 * Root tag written by marshal; unmarshal never checks it, so it reads any element that has
	 * matching children.
	 */
	private static final String CLEAR_CASE_REPO_CONFIG = 
                    "clear-case-repository-config";
	private static final String DESC = "description";	
	private static final String COMMAND_PATH = "command-path";
	private static final String PORT = "port";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
    /**
     * The camel-case tags here are used by both methods and must not be renamed on one side only.
     */
    private static final String PASS_SCRIPT = "passwordScript";
	private static final String CHARSET = "charset";
	private static final String CMD_CHARSET = "commandCharset";
	private static final String SOURCE_VIEWER_TYPE = "sourceViewerType";
	
	
	
	public Element marshal(Object o, Document doc) throws MarshallingException {
		Element result = null;
        PerforceRepository perforceRepositoryConfig = null;
		
		// A null or non-Perforce argument returns null rather than failing.
		if (o != null && o instanceof PerforceRepository) {
			perforceRepositoryConfig = (PerforceRepository) o;
			result =  doc.createElement(CLEAR_CASE_REPO_CONFIG);
            
			// The element is created even for a null value and is then left without content.
			Element portElement = doc.createElement(PORT);
            if (perforceRepositoryConfig.getPort() != null) {
                // CDATA keeps characters such as < and & in the value as literal text.
                portElement.appendChild(doc.createCDATASection(perforceRepositoryConfig.getPort()));
            }
			
            Element descElement = doc.createElement(DESC);
            if (perforceRepositoryConfig.getDescription() != null) {
                descElement.appendChild(doc.createCDATASection(perforceRepositoryConfig.getDescription()));
            }
            
            Element commandPathElement = doc.createElement(COMMAND_PATH);
            if (perforceRepositoryConfig.getCommandPath() != null) {
                commandPathElement.appendChild(doc.createCDATASection(perforceRepositoryConfig.getCommandPath()));
            }
            
            Element usernameElement = doc.createElement(USERNAME);
            if (perforceRepositoryConfig.getUsername() != null) {
                usernameElement.appendChild(doc.createCDATASection(perforceRepositoryConfig.getUsername()));
            }
            
            Element passwordElement = doc.createElement(PASSWORD);
            if (perforceRepositoryConfig.getPassword() != null) {
                try {
                    // The stored text is ciphertext; unmarshal runs CryptStringUtil.decrypt on it
                    // before injecting.
                    passwordElement.appendChild(doc.createCDATASection(
                            CryptStringUtil.encrypt(perforceRepositoryConfig.getPassword())));
                } 
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            // The children are appended in this fixed order; unmarshal finds them by name, so the
            // order does not affect reading.
            result.appendChild(descElement);
            result.appendChild(portElement);
            result.appendChild(usernameElement);
            result.appendChild(passwordElement);
            result.appendChild(commandPathElement);
            
            // The optional values use createTextElement rather than CDATA and are omitted entirely
            // when null.
            if (perforceRepositoryConfig.getPasswordScript() != null) {
                result.appendChild(createTextElement(doc, PASS_SCRIPT, perforceRepositoryConfig.getPasswordScript()));
            }
            
            if (perforceRepositoryConfig.getCharset() != null) {
            	result.appendChild(createTextElement(doc, CHARSET, perforceRepositoryConfig.getCharset()));
            }
            
            if (perforceRepositoryConfig.getCommandCharset() != null) {
            	result.appendChild(createTextElement(doc, CMD_CHARSET, perforceRepositoryConfig.getCommandCharset()));
            }
            
            // The viewer is stored by its enum name, and null is passed when no viewer is chosen.
            appendChildTextElement(result, SOURCE_VIEWER_TYPE, 
            		perforceRepositoryConfig.getSourceViewerTypeEnum() != null ? 
            				perforceRepositoryConfig.getSourceViewerTypeEnum().getName() : null);
		}
		
		return result;
	}

	/**
	 * Unlike marshal, this declares no exception. A failure is rethrown as an unchecked exception.
	 * The result is null when e is null.
	 */
	public Object unmarshal(Element e) {
		PerforceRepository result = null;
		
		String 	desc		= null;
		String 	port		= null;
		String 	username	= null;
        String 	password	= null;
        String  commandPath = null;
		
		Element childElement = null;
		
		// The metadata is fetched before the null check, so it is looked up even when e is null.
		ClassMetaData md = ClassMetaData.get(PerforceRepository.class);
        FieldMetaData fmd = null;
		
		try {
            if (e != null){
                // The false flag builds a repository that is not new.
                result = new PerforceRepository(false);
                
                childElement = DOMUtils.getFirstChild(e, DESC);
                // The description is injected without a blank check, so empty text is stored as
                // found.
                desc = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                childElement = DOMUtils.getFirstChild(e, COMMAND_PATH);
                commandPath = DOMUtils.getChildText(childElement);
                // Blank values are skipped and the field stays null: "   " trims to length 0, so
                // it is not injected.
                if (commandPath != null && commandPath.trim().length() > 0) {
                    fmd = md.getFieldMetaData("commandPath");
                    fmd.injectValue(result, commandPath);
                }
                
                childElement = DOMUtils.getFirstChild(e, PORT);
                port = DOMUtils.getChildText(childElement);
                if (port != null && port.trim().length() > 0) {
                    fmd = md.getFieldMetaData("port");
                    fmd.injectValue(result, port);                    
                }
                
                childElement = DOMUtils.getFirstChild(e, USERNAME);
                username = DOMUtils.getChildText(childElement);
                if (username != null && username.trim().length() > 0) {
                    fmd = md.getFieldMetaData("username");
                    fmd.injectValue(result, username);
                }
                
                childElement = DOMUtils.getFirstChild(e, PASSWORD);
                // Decryption happens before the blank check, so the check applies to the plain
                // text.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                if (password != null && password.trim().length() > 0) {
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }
                
                String passwordScript = DOMUtils.getFirstChildText(e, PASS_SCRIPT);
                // These three checks use length() without trim, so a value of "  " is stored,
                // unlike the fields above.
                if (passwordScript != null && passwordScript.length() > 0) {
                    fmd = md.getFieldMetaData("passwordScript");
                    fmd.injectValue(result, passwordScript);
                }
                
                
                String charset = DOMUtils.getFirstChildText(e, CHARSET);
                if (charset != null && charset.length() > 0) {
                    fmd = md.getFieldMetaData("charset");
                    fmd.injectValue(result, charset);
                }
                
                String commandCharset = DOMUtils.getFirstChildText(e, CMD_CHARSET);
                if (commandCharset != null && commandCharset.length() > 0) {
                    fmd = md.getFieldMetaData("commandCharset");
                    fmd.injectValue(result, commandCharset);
                }
                
                
                Element sourceViewerTypeElement = DOMUtils.getFirstChild(e, SOURCE_VIEWER_TYPE);
                // A present element, even an empty one, is passed to SourceViewerTypeEnum.getEnum;
                // an absent one leaves the enum null.
                if (sourceViewerTypeElement != null) {
                    fmd = md.getFieldMetaData("sourceViewerEnum");
                    fmd.injectValue(result, SourceViewerTypeEnum.getEnum(DOMUtils.getChildText(sourceViewerTypeElement)));
                }
            }
		}
		catch (Exception ex) {
			// Any failure, including decryption or missing field metadata, is rethrown unchecked.
			throw new RuntimeException(ex);
		}
				
		return result;
	}

	/**
	 * The argument is ignored; unmarshal always builds a PerforceRepository.
	 */
	public void setTargetClass(Class targetClass) {
		// intentionally empty
	}
}
