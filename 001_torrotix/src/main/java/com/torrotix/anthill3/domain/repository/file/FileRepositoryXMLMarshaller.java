/*
 * Maps a FileRepository to a file-sys-repository-config element with description and
 * file-sys-location children, and back again. marshal reads through the getters and wraps each
 * value in CDATA. unmarshal builds an instance and writes each field by name through persistence
 * metadata rather than through the setters.
 */
package com.torrotix.anthill3.domain.repository.file;

import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileRepositoryXMLMarshaller extends RepositoryXMLMarshaller {
    
    private static final String FILE_SYS_REPO_CONFIG = "file-sys-repository-config";
    private static final String DESC = "description";
    private static final String LOCATION = "file-sys-location";
    
    public FileRepositoryXMLMarshaller() {
        super();
    }

    
    public Element marshal(Object obj, Document doc) {
        Element result = null;
        FileRepository fileSysRepositoryConfig = null;
        
        // A null or non-FileRepository argument yields null instead of an element.
        if (obj != null && obj instanceof FileRepository) {
            fileSysRepositoryConfig = (FileRepository) obj;
            result = doc.createElement(FILE_SYS_REPO_CONFIG);
            
            // Both child elements are always created; a null value leaves the element empty rather
            // than leaving it out.
            Element descElement = doc.createElement(DESC);
            if (fileSysRepositoryConfig.getDescription() != null) {
                descElement.appendChild(doc.createCDATASection(fileSysRepositoryConfig.getDescription()));
            }
            
            Element fileSysRootElement = doc.createElement(LOCATION);
            if (fileSysRepositoryConfig.getRootPath() != null) {
                fileSysRootElement.appendChild(doc.createCDATASection(fileSysRepositoryConfig.getRootPath()));
            }
            
            result.appendChild(descElement);
            result.appendChild(fileSysRootElement);
        }
        
        return result;
    }
    
    
    /**
     * Returns null for a null element. Otherwise it returns a FileRepository whose description and
     * rootPath come from the first child element with each tag.
     */
    public Object unmarshal(Element element) {
        FileRepository result = null;
        String desc = null;
        String location = null;
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(FileRepository.class);
        FieldMetaData fmd = null;
        
        // Any exception is rethrown unchecked, so the caller never gets a partially filled object.
        try {
            
            if (element != null) {
                result = new FileRepository(false);
                
                childElement = DOMUtils.getFirstChild(element, DESC);
                desc = DOMUtils.getChildText(childElement);
                // The name given to getFieldMetaData must match the FileRepository field name, not
                // the XML tag. Injecting by name does not go through setRootPath or its setDirty
                // call.
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                childElement = DOMUtils.getFirstChild(element, LOCATION);
                location = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("rootPath");
                fmd.injectValue(result, location);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to unmarshal " + FILE_SYS_REPO_CONFIG, e);
        }
        
        return result;
    }


    /**
     * The target class is ignored; unmarshal only ever creates a FileRepository.
     */
    public void setTargetClass(Class targetClass) {
        return;
    }

}
