/*
 * Maps a HarvestRepository to a harvest-repository-config element and back. marshal writes broker,
 * command-location and revision-date-format itself as CDATA children, then hands description,
 * user-name, passwordScript and password to inherited helpers. unmarshal rebuilds an instance by
 * injecting each field by name through persistence metadata. Failures in either direction reach
 * the caller as MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HarvestRepositoryXMLMarshaller extends RepositoryXMLMarshaller {

    private static final String HARVEST_REPO_CONFIG = "harvest-repository-config";
    private static final String DESC = "description";
    private static final String BROKER = "broker";
    private static final String COMMAND_LOCATION = "command-location";
    private static final String USER_NAME = "user-name";
    private static final String PASS = "password";
    /**
     * This tag is camel-case, unlike the hyphenated ones, and both marshal and unmarshal read it
     * from here.
     */
    private static final String PASS_SCRIPT = "passwordScript";
    private static final String REVISION_DATE_FORMAT = "revision-date-format";
    
    public HarvestRepositoryXMLMarshaller() {
        super();
    }

    public Element marshal(Object obj, Document doc) 
                throws MarshallingException {
      
        Element result = null;
        HarvestRepository repo = null;
        // A null or non-HarvestRepository argument returns null with no exception.
        if (obj != null && obj instanceof HarvestRepository) {
           repo=(HarvestRepository) obj;
           result = doc.createElement(HARVEST_REPO_CONFIG);
           // These three elements are always present; a null value leaves the element empty.
           Element brokerElement = doc.createElement(BROKER);
           
           if (repo.getBroker() != null) {
               brokerElement.appendChild(doc.createCDATASection(repo.getBroker()));
           }
           
           Element commandLocationElement = doc.createElement(COMMAND_LOCATION);
           if (repo.getCommandLocation() != null) {
               commandLocationElement.appendChild(doc.createCDATASection(repo.getCommandLocation()));
           }
           
           Element dateFormatElement = doc.createElement(REVISION_DATE_FORMAT);
           if (repo.getRevisionDateFormat() != null) {
               dateFormatElement.appendChild(doc.createCDATASection(repo.getRevisionDateFormat()));
           }
           
           // Children appear in the order broker, command-location, revision-date-format,
           // description, user-name, passwordScript, password.
           result.appendChild(brokerElement);
           result.appendChild(commandLocationElement);
           result.appendChild(dateFormatElement);
           appendChildTextElement(result, DESC, repo.getDescription());
           appendChildTextElement(result,USER_NAME,repo.getUsername());
           appendChildTextElement(result,PASS_SCRIPT,repo.getPasswordScript());
           // Any exception from writing the password is rethrown as a MarshallingException.
           try {
               appendChildPasswordElement(result,PASS,repo.getPassword());
           } catch (Exception e) {
               throw new MarshallingException(e);
           }
        }
        return result;
    }
    
    
    /**
     * A null element yields null. Otherwise it returns a HarvestRepository built with isNew false,
     * whose fields are filled by injecting values into named fields rather than by calling
     * setters.
     */
    public Object unmarshal(Element element) 
                throws MarshallingException {
        HarvestRepository result = null;
        String broker = null;
        String commandLocation = null;
        String dateFormat = null;
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(HarvestRepository.class);
        FieldMetaData fmd = null;
        
        try {
            
            if (element != null) {
                // The constructor's default date pattern is overwritten by whatever the
                // revision-date-format child yields.
                result = new HarvestRepository(false);
                
                childElement = DOMUtils.getFirstChild(element, BROKER);
                broker = DOMUtils.getChildText(childElement);
                // The string given to getFieldMetaData must be the HarvestRepository field name,
                // which differs from the XML tag; for example, tag command-location maps to field
                // commandLocation.
                fmd = md.getFieldMetaData("broker");
                fmd.injectValue(result, broker);
                
                childElement = DOMUtils.getFirstChild(element, COMMAND_LOCATION);
                commandLocation = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("commandLocation");
                fmd.injectValue(result, commandLocation);
                
                childElement = DOMUtils.getFirstChild(element, REVISION_DATE_FORMAT);
                dateFormat = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("revisionDateFormat");
                fmd.injectValue(result, dateFormat);
                
                // The other four fields are handed to inherited helpers along with the parent
                // element, the tag, the target object and the field metadata. The password uses
                // its own helper.
                injectChildElementText(element,DESC,result,
                        md.getFieldMetaData("description"));
                injectChildElementText(element,USER_NAME,result,
                        md.getFieldMetaData("username"));
                injectChildElementText(element,PASS_SCRIPT,result,
                        md.getFieldMetaData("passwordScript"));
                injectChildElementPassword(element,PASS,result,
                        md.getFieldMetaData("password"));
            }
            
            return result;
        } 
            catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
