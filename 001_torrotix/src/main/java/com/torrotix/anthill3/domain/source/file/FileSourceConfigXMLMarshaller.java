package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshaller for file source configs; only the common source-config elements are written and read.
 */
public class FileSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
    
    /**
     * Extracts the contents of the file source config into an XML element.
     * 
     * @param  o    file source config to translate
     * @param  doc  XML Document used to create the elements
     * @return      XML representation of the file source config
     * @throws MarshallingException
     */
    public Element marshal(Object o, Document doc) 
            throws MarshallingException {
        Element result = null;
        FileSourceConfig fileSource = null;

        // A null config marshals to null.
        if (o != null) {
            fileSource = (FileSourceConfig) o;
            result = doc.createElement("source-config");
            
            // Holds the runtime class name, so a subclass is written under its own name.
            result.setAttribute("class", fileSource.getClass().getName());
            
            appendCommonElements(result, fileSource);
        }
        return result;
    }

    /**
     * Pulls apart the XML and creates the file source config.
     * 
     * @param  element  XML representation of the file source config
     * @return          File source config created
     * @throws MarshallingException
     */
    public Object unmarshal(Element element) 
            throws MarshallingException {
        FileSourceConfig result = null;
        
        ClassMetaData md = ClassMetaData.get(FileSourceConfig.class);

        try {
            if (element != null) {
                // Built with isNew false, because the config is being loaded rather than created.
                result = new FileSourceConfig(false);
                
                injectCommonElements(element, result, md);
            }
        } 
        catch (Exception e) {
            // Any failure while injecting the common elements is wrapped in MarshallingException.
            throw new MarshallingException(e);
        }
        return result;
    }
}
