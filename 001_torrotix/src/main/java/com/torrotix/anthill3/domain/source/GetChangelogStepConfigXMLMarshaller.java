/*
 * Marshals a GetChangelogStepConfig, or a subclass through the type parameter, to and from a DOM
 * element. Unlike the importer/exporter, it writes every field that is set instead of choosing one
 * start criterion. Most fields are read and written by name through ClassMetaData/FieldMetaData,
 * while stampPattern and persistingChanges are accessed directly. The start date is stored as
 * epoch milliseconds, and the status handle is nested through the Handle marshaller from
 * XMLMarshallerFactory. On unmarshal, field metadata is resolved from the element's class
 * attribute, and children are found by name, so their order does not matter.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetChangelogStepConfigXMLMarshaller <T extends GetChangelogStepConfig>
    extends StepConfigXMLMarshaller <T> {
    private static final long serialVersionUID = 1L;
    
    //XML element tags
    protected static final String SINCE_DATE = "since-date";
    protected static final String START_DATE_SCRIPT = "start-date-script";
    protected static final String START_STATUS = "start-status";
    protected static final String START_STATUS_SCRIPT = "start-status-script";
    protected static final String STATUS_SCRIPT_LANGUAGE = "status-script-language";
    protected static final String START_STAMP_PATTERN = "start-stamp-pattern";
    /**
     * Unmarshal expects the start-status element to wrap a child with this name. The round trip
     * therefore depends on the Handle marshaller producing an element named "handle", because
     * marshal never uses this constant.
     */
    protected static final String HANDLE = "handle";
    protected static final String PERSIST_CHANGES = "persist-changes";
    
    private static final Logger log = 
        Logger.getLogger(GetChangelogStepConfigXMLMarshaller.class.getName());
    

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(Object, Document)
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
    
    	 // The superclass writes the common step config content and returns the element that the
    	 // children below are added to.
    	 Element result = super.marshal(stepConfig, doc);
    	
         // create a meta data reference   
         ClassMetaData md = ClassMetaData.get(GetChangelogStepConfig.class);
         // A single holder is reused for each field lookup. The names passed to getFieldMetaData
         // must match the field names declared in GetChangelogStepConfig.
         FieldMetaData fmd = null;
        
         // start date element
         Element sinceDateElement = doc.createElement(SINCE_DATE);
         
         //start date
         fmd = md.getFieldMetaData("startDate");
         // extractValue reads the field by name, so this works without a public getter.
         Date startDate = (Date) fmd.extractValue(stepConfig);
         if (startDate != null) {
             // Stored as milliseconds since the epoch, so full precision survives. For example, a
             // date one second after the epoch is written as the CDATA text "1000".
             sinceDateElement.appendChild(doc.createCDATASection(Long.toString(startDate.getTime())));
             result.appendChild(sinceDateElement);
         }
         
        // start date script element
        Element childElement = doc.createElement(START_DATE_SCRIPT);
        
        //start date script
        fmd = md.getFieldMetaData("startDateScript");
        String startDateScript = (String) fmd.extractValue(stepConfig);
        // Only null is skipped, so an empty script is still written as an empty CDATA element.
        if (startDateScript != null) {
            childElement.appendChild(doc.createCDATASection(startDateScript));
            result.appendChild(childElement);
        }
         
        // start status status element
        childElement = doc.createElement(START_STATUS);
     
        //start status
        fmd = md.getFieldMetaData("statusHandle");
        Handle handle = (Handle) fmd.extractValue(stepConfig);
        // The nested handle element comes from the Handle marshaller, which keeps its format in
        // one place.
        if (handle != null) {
            Element handleElement = null;
            XMLMarshaller <Handle> handleMarshaller = 
                XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
            handleElement = handleMarshaller.marshal(handle, doc);
            childElement.appendChild(handleElement);
            result.appendChild(childElement);
        }
        
        // start stamp pattern element
        if ( stepConfig.stampPattern != null ) {
        	childElement = doc.createElement(START_STAMP_PATTERN);
            childElement.appendChild(doc.createTextNode(stepConfig.stampPattern));
            result.appendChild(childElement);
        }
        
        // status script language
        childElement = doc.createElement(STATUS_SCRIPT_LANGUAGE);
     
        fmd = md.getFieldMetaData("statusScriptLanguage");
        String statusScriptLanguage = (String) fmd.extractValue(stepConfig);
        if (statusScriptLanguage != null) {
            childElement.appendChild(doc.createCDATASection(statusScriptLanguage));
            result.appendChild(childElement);
        }
        
        // persist changes
        childElement = doc.createElement(PERSIST_CHANGES);
        // Always written, with the value "true" or "false", even when it is the default.
        childElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isPersistingChanges())));
        result.appendChild(childElement);
	        
         
        // start status script
        childElement = doc.createElement(START_STATUS_SCRIPT);
     
        // The field statusScript is stored under the start-status-script element.
        fmd = md.getFieldMetaData("statusScript");
        String statusScript = (String) fmd.extractValue(stepConfig);
        if (statusScript != null) {
            childElement.appendChild(doc.createCDATASection(statusScript));
            result.appendChild(childElement);
        }
	        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(Element)
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        // For a null element nothing is unmarshalled, the superclass is not called, and null is
        // returned.
        T result = null;
        Element childElement = null;
        Date sinceDate = null;
        
        try {
            if (element != null) { 
                // The superclass creates the instance of the concrete class and fills in the
                // common step fields.
                result = super.unmarshal(element);
                //determine the correct class
                String className = element.getAttribute("class");

                // build since date if any
                childElement = 
                    DOMUtils.getFirstChild(element, SINCE_DATE);
                
                // When since-date is absent, sinceDate stays null. Text that is not a number
                // throws NumberFormatException, which is not caught here.
                if (childElement != null) {
                    String dateString = DOMUtils.getChildText(childElement);
                    long time = Long.parseLong(dateString);
                    // For example, the text "1000" becomes a Date one second after the epoch.
                    sinceDate = new Date();
                    sinceDate.setTime(time);
    
                }

                // Logs the element object itself, not its serialized XML.
                log.debug("Step config element:" + element);
                // since date
                //create a meta data reference for this class
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;
                
                fmd = md.getFieldMetaData("startDate");
                // Injected unconditionally, so an absent since-date sets startDate to null and
                // overrides any value the superclass or constructor set.
                fmd.injectValue(result, sinceDate);
            
                // start date script
 
                childElement = 
                    DOMUtils.getFirstChild(element, START_DATE_SCRIPT);
                
                // The remaining fields are injected only when their element exists. Otherwise they
                // keep the values the instance already has.
                if (childElement != null) {
                    String startDateScript = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("startDateScript");
                    fmd.injectValue(result, startDateScript);
                }
                
                // start status

                childElement = 
                    DOMUtils.getFirstChild(element, START_STATUS);
                
                if (childElement != null) {
                    Element handleElement = 
                        DOMUtils.getFirstChild(childElement, HANDLE);
                    // A start-status element with no handle child leaves statusHandle unchanged.
                    if (handleElement != null) {
                         
                         XMLMarshaller <Handle> handleMarshaller = 
                            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                        
                         Handle handle = handleMarshaller.unmarshal(handleElement);
                         fmd = md.getFieldMetaData("statusHandle");
                         fmd.injectValue(result, handle);
                    }               
                }
                
                // status script language
                childElement = 
                    DOMUtils.getFirstChild(element, STATUS_SCRIPT_LANGUAGE);
                
                if (childElement != null) {
                    String statusScriptLanguage = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("statusScriptLanguage");
                    fmd.injectValue(result, statusScriptLanguage);
                }

                // start status script
                childElement = 
                    DOMUtils.getFirstChild(element, START_STATUS_SCRIPT);
                
                if (childElement != null) {
                    String statusScript = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("statusScript");
                    fmd.injectValue(result, statusScript);
                }

                // stamp pattern
                childElement = 
                    DOMUtils.getFirstChild(element, START_STAMP_PATTERN);
                
                if (childElement != null) {
                    result.stampPattern = DOMUtils.getChildText(childElement);
                } 
                
                // persist changes
                childElement = 
                    DOMUtils.getFirstChild(element, PERSIST_CHANGES);
                
                if (childElement != null) {
                    // Boolean.valueOf returns true only for "true", ignoring case, and false for
                    // any other text.
                    result.persistingChanges = Boolean.valueOf(DOMUtils.getChildText(childElement));
                }
            }
            return result;
        }
        catch (ClassNotFoundException e) {
            // This is raised when the class attribute names a class that cannot be loaded.
            throw new MarshallingException(e);
        }
    }
}
