/*
 * Converts a CleanupConfig to and from a DOM element named cleanup-config. marshal writes one
 * status-2-expiration child per status in the config's status group, then a base-expiration block,
 * then the misc-expiration and request-expiration values; unmarshal reads the same tags back. A
 * single static handle marshaller writes and reads the status references. On read, values are put
 * into the new config by field metadata injection, so the names "statusHandle2settings",
 * "baseSettings", "miscJobExpire" and "buildRequestExpire" must match CleanupConfig's fields.
 */
package com.torrotix.anthill3.domain.cleanup;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CleanupConfigXMLMarshaller extends AbstractXMLMarshaller {
    /*------------------------------------------------------------ private class data section */
    private static final Logger log = Logger.getLogger(CleanupConfigXMLMarshaller.class.getName());

    /*------------------------------------------------------------ private class data section */
    private static final String CLEANUP_CONFIG = "cleanup-config";
    /**
     * Tag names are shared by marshal and unmarshal, so renaming one means XML written earlier can
     * no longer be read back.
     */
    private static final String BASE_SETTINGS = "base-expiration";
    private static final String STATUS_2_EXPIRATION = "status-2-expiration";
    private static final String STATUS = "status";
    private static final String EXPIRATION = "expiration";
    private static final String MIN_KEEP = "min-keep";
    private static final String CLEANUP_TYPE = "cleanup-type";
    private static final String MISC_EXPIRATION = "misc-expiration";
    private static final String REQUEST_EXPIRATION = "request-expiration";

    /**
     * unmarshal finds the status reference as a child with this tag, so it has to equal the tag of
     * the element that handleMarshaller.marshal creates.
     */
    private static final String HANDLE = "handle";
    
    
    /**
     * Looked up once when the class loads and reused for every status entry in both directions.
     */
    private static final XMLMarshaller<Handle> handleMarshaller;

    static {
        // An exception thrown from this static initializer makes class loading fail, so the
        // marshaller cannot be used at all if no Handle marshaller is available.
        try {
            handleMarshaller = 
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Returns null for any argument that is not a CleanupConfig; otherwise it returns a new
     * element that is not yet attached to the document.
     */
    public Element marshal(Object o, Document doc)
        throws MarshallingException {

        Element result = null;
        if (o instanceof CleanupConfig) {
        	CleanupConfig config = (CleanupConfig) o;

        	result = doc.createElement(CLEANUP_CONFIG);
        	
        	// Marshal our configured extra settings
        	if (config.getStatusGroup() != null) {
	        	// Without a status group no status-2-expiration elements are written, and
	        	// unmarshal then injects an empty map. Entries follow the order of the status
	        	// array.
	        	Status[] statusArray = config.getStatusGroup().getStatusArray();
	        	for (int i = 0; i < statusArray.length; i++) {
        			Element status2expirationElement = doc.createElement(STATUS_2_EXPIRATION);
	        			
        			// If the handle marshaller yields null, the status element is left out but the
        			// numeric values are still written; unmarshal later drops such an entry
        			// because it has no handle.
        			Element handleElement = handleMarshaller.marshal(new Handle(statusArray[i]), doc);
        			if (handleElement != null) {
        				Element statusElement = doc.createElement(STATUS);
        				statusElement.appendChild(handleElement);
        				status2expirationElement.appendChild(statusElement);
        			}
        			
        			// Numbers are written as decimal text, so an expiration of 30 becomes the text
        			// "30", which Integer.valueOf parses back on read.
        			int expiration = config.getStatusExpiration(statusArray[i]);
        			Element expirationElement = doc.createElement(EXPIRATION);
        			Text text = doc.createTextNode(String.valueOf(expiration));
        			expirationElement.appendChild(text);
        			status2expirationElement.appendChild(expirationElement);
        			
        			int minKeep = config.getStatusMinKeep(statusArray[i]);
        			Element minKeepElement = doc.createElement(MIN_KEEP);
        			text = doc.createTextNode(String.valueOf(minKeep));
        			minKeepElement.appendChild(text);
        			status2expirationElement.appendChild(minKeepElement);
        			
        			// The cleanup type is stored only by its numeric id; unmarshal turns it back
        			// into a type with CleanupConfig.getCleanupTypeForId.
        			CleanupConfig.StatusCleanupType cleanupType = config.getStatusCleanupType(statusArray[i]);
        			Element cleanupTypeElement = doc.createElement(CLEANUP_TYPE);
        			text = doc.createTextNode(String.valueOf(cleanupType.getId()));
        			cleanupTypeElement.appendChild(text);
        			status2expirationElement.appendChild(cleanupTypeElement);
        			
        			result.appendChild(status2expirationElement);
	        	}
        	}
        	
        	// Marshal the Base Settings
        	Element settingsElement = doc.createElement(BASE_SETTINGS);
			// The base block is written unconditionally, even when there is no status group.
			int expiration = config.getBaseExpiration();
			Element expirationElement = doc.createElement(EXPIRATION);
			Text text = doc.createTextNode(String.valueOf(expiration));
			expirationElement.appendChild(text);
			settingsElement.appendChild(expirationElement);
			
			int minKeep = config.getBaseMinKeep();
			Element minKeepElement = doc.createElement(MIN_KEEP);
			text = doc.createTextNode(String.valueOf(minKeep));
			minKeepElement.appendChild(text);
			settingsElement.appendChild(minKeepElement);
			
			CleanupConfig.StatusCleanupType cleanupType = config.getBaseCleanupType();
			Element cleanupTypeElement = doc.createElement(CLEANUP_TYPE);
			text = doc.createTextNode(String.valueOf(cleanupType.getId()));
			cleanupTypeElement.appendChild(text);
			settingsElement.appendChild(cleanupTypeElement);
			
			result.appendChild(settingsElement);
            
			// Marshal the base cleanup job expiration
			int cleanExp = config.getMiscExpire();
			// The misc and request expirations are direct children of cleanup-config, not of the
			// base block.
			Element cleanExpirationElement = doc.createElement(MISC_EXPIRATION);
			text = doc.createTextNode(String.valueOf(cleanExp));
			cleanExpirationElement.appendChild(text);
			
			result.appendChild(cleanExpirationElement);
			
			// Marshal the base cleanup build request expiration
			int requestExp = config.getBuildRequestExpire();
			Element requestExpirationElement = doc.createElement(REQUEST_EXPIRATION);
			text = doc.createTextNode(String.valueOf(requestExp));
			requestExpirationElement.appendChild(text);
			
			result.appendChild(requestExpirationElement);
        }
        
        return result;
    }

    /**
     * Returns null when the element is null or its tag is not cleanup-config; otherwise it builds
     * a new CleanupConfig from the child elements.
     */
    public Object unmarshal(Element element)
        throws MarshallingException {

        CleanupConfig result = null;
        // The metadata is used to set CleanupConfig fields by name.
        ClassMetaData md = ClassMetaData.get(CleanupConfig.class);
        FieldMetaData fmd = null;

        try {
            if (element != null && element.getTagName().equals(
                    CLEANUP_CONFIG)) {
            	
                result = new CleanupConfig(false);

                // Unmarshal the status-specific settings
                Map statusHandle2settings = new HashMap();
                // Each status-2-expiration child becomes at most one map entry, keyed by its
                // status handle.
                Element[] style2strategyElementArray = DOMUtils.getChildElementArray(element, STATUS_2_EXPIRATION);
                for (int i = 0; i < style2strategyElementArray.length; i++) {
                	Element status2expirationElement = style2strategyElementArray[i];
                	
                	Handle statusHandle = null;
                	// Defaults when a value is missing or not a number: expiration
                	// Integer.MAX_VALUE, minKeep and cleanupType null. For example,
                	// <expiration>abc</expiration> leaves the expiration at Integer.MAX_VALUE.
                	Integer expiration = Integer.MAX_VALUE;
                	Integer minKeep = null;
                	CleanupConfig.StatusCleanupType cleanupType = null;
					
                	Element statusElement = DOMUtils.getFirstChild(status2expirationElement, STATUS);
					if (statusElement != null) {
						Element handleElement = DOMUtils.getFirstChild(statusElement, HANDLE);
	                    if (handleElement != null) {
	                    	Handle handle = handleMarshaller.unmarshal(handleElement);
	                        statusHandle = handle;
	                    }	
					}
					
                    Element expirationElement = DOMUtils.getFirstChild(status2expirationElement, EXPIRATION);
                    if (expirationElement != null) {
                        String expStr = DOMUtils.getChildText(expirationElement);
                        try {
                        	// Integer.valueOf throws NumberFormatException for null as well as for
                        	// non-numeric text, so both cases keep the default.
                        	expiration = Integer.valueOf(expStr);
                        }
                        catch (NumberFormatException nfe) {
                        	// Keep the default
                        }
                    }
                    
                    Element minKeepElement = DOMUtils.getFirstChild(status2expirationElement, MIN_KEEP);
                    if (minKeepElement != null) {
                        String minKeepStr = DOMUtils.getChildText(minKeepElement);
                        try {
                        	minKeep = Integer.valueOf(minKeepStr);
                        }
                        catch (NumberFormatException nfe) {
                        	// Leave it null
                        }
                    }
                    
                    Element cleanupTypeElement = DOMUtils.getFirstChild(status2expirationElement, CLEANUP_TYPE);
                    if (cleanupTypeElement != null) {
                        String cleanupTypeStr = DOMUtils.getChildText(cleanupTypeElement);
                        try {
                        	cleanupType = CleanupConfig.getCleanupTypeForId(Integer.valueOf(cleanupTypeStr));
                        }
                        catch (NumberFormatException nfe) {
                        	// Leave it null
                        }
                    }
                    
                    // Entries without a readable handle are skipped. If two entries carry equal
                    // handles, the HashMap keeps the later one.
                    if (statusHandle != null) {
                    	CleanupConfig.StatusSettings ss = new CleanupConfig.StatusSettings(expiration, minKeep, cleanupType);
                    	// Each settings object is linked back to the config being built.
                    	ss.setOwner(result);
                    	statusHandle2settings.put(statusHandle, ss);
                    }
                }
                // The map is injected even when it is empty, so the field is replaced in every
                // successful unmarshal.
                fmd = md.getFieldMetaData("statusHandle2settings");
                fmd.injectValue(result, statusHandle2settings);
                
                
                // Unmarshal the base settings
                Element baseSettingsElement = DOMUtils.getFirstChild(element, BASE_SETTINGS);
                // Without a base-expiration element, baseSettings is not injected and keeps
                // whatever the CleanupConfig(false) constructor set.
                if (baseSettingsElement != null) {
                	Integer expiration = Integer.MAX_VALUE;
                	Integer minKeep = null;
                	CleanupConfig.StatusCleanupType cleanupType = null;
					
					Element expirationElement = DOMUtils.getFirstChild(baseSettingsElement, EXPIRATION);
                    if (expirationElement != null) {
                        String expStr = DOMUtils.getChildText(expirationElement);
                        try {
                        	expiration = Integer.valueOf(expStr);
                        }
                        catch (NumberFormatException nfe) {
                        	// Keep the default
                        }
                    }
                    
                    Element minKeepElement = DOMUtils.getFirstChild(baseSettingsElement, MIN_KEEP);
                    if (minKeepElement != null) {
                        String minKeepStr = DOMUtils.getChildText(minKeepElement);
                        try {
                        	minKeep = Integer.valueOf(minKeepStr);
                        }
                        catch (NumberFormatException nfe) {
                        	// Leave it null
                        }
                    }
                    
                    Element cleanupTypeElement = DOMUtils.getFirstChild(baseSettingsElement, CLEANUP_TYPE);
                    if (cleanupTypeElement != null) {
                        String cleanupTypeStr = DOMUtils.getChildText(cleanupTypeElement);
                        try {
                        	cleanupType = CleanupConfig.getCleanupTypeForId(Integer.valueOf(cleanupTypeStr));
                        }
                        catch (NumberFormatException nfe) {
                        	// Leave it null
                        }
                    }
                    
                    // The base settings use the same defaults as the per-status entries.
                    CleanupConfig.StatusSettings baseSettings = new CleanupConfig.StatusSettings(expiration, minKeep, cleanupType);
                    baseSettings.setOwner(result);
                    fmd = md.getFieldMetaData("baseSettings");
                    fmd.injectValue(result, baseSettings);                       
                }
                
                
                // Unmarshal the cleanup job expiration
                Element cleanExpirationElement = DOMUtils.getFirstChild(element, MISC_EXPIRATION);
                // Unlike the settings above, this parse has no NumberFormatException handler, so
                // non-numeric text ends unmarshal with that exception.
                if (cleanExpirationElement != null) {
                	fmd = md.getFieldMetaData("miscJobExpire");
                    fmd.injectValue(result, Integer.valueOf(DOMUtils.getChildText(cleanExpirationElement)));
                }
                
                Element requestExpirationElement = DOMUtils.getFirstChild(element, REQUEST_EXPIRATION);
                if (requestExpirationElement != null) {
                	fmd = md.getFieldMetaData("buildRequestExpire");
                    fmd.injectValue(result, Integer.valueOf(DOMUtils.getChildText(requestExpirationElement)));
                }
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as a NumberFormatException from the two expirations above,
            // reach the caller unchanged; only other exceptions are logged and wrapped in a
            // MarshallingException.
            throw e;
        }
        catch (Exception e) {
            log.error("Exception while unmarshalling XML: " + e.getMessage(), e);
            throw new MarshallingException(e);
        }

        return result;
    }
}
