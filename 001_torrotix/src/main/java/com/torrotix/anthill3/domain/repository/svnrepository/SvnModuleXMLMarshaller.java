/*
 * Converts an SvnModule to and from a second XML form rooted at svn-project-config. Its child
 * names, such as directoryOffset, trunk-url and branch-url, differ from those of the
 * importer/exporter, so neither format can read the other's output. Marshalling writes each
 * setting as a CDATA section inside its own child element. Unmarshalling finds each child by name
 * and writes its text into the matching field through the persistence metadata for SvnModule,
 * without calling the setters. The element name constants are shared by both directions, so
 * renaming one changes the format for reading and writing alike.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SvnModuleXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Element names of this format; marshal writes and unmarshal reads the same constant for each
     * setting.
     */
    private static final String SVN_PROJECT_CONFIG = "svn-project-config";
    private static final String DIRECTORY_OFFSET = "directoryOffset";
    private static final String TRUNK_URL = "trunk-url";
    private static final String BRANCH_URL = "branch-url";
    private static final String BRANCH = "branch";
    private static final String TAG_URL = "tag-url";
    private static final String TAG = "tag";
    private static final String REVISION = "revision";
    
    /**
     * The target class is ignored; this marshaller always works on SvnModule.
     */
    public void setTargetClass(Class targetClass) {
    }
    
    public Element marshal(Object o, Document doc) {
        Element result = null;
        SvnModule svnProjectConfig = null;
        
        // Anything that is not an SvnModule, including null, yields null rather than an element.
        if ((o != null) && (o instanceof SvnModule)) {
            svnProjectConfig = (SvnModule) o;
            result = doc.createElement(SVN_PROJECT_CONFIG);
            
            Element dirOffsetElement = doc.createElement(DIRECTORY_OFFSET);
            // A null setting leaves its child element empty rather than omitted, so all seven
            // children are always present; CDATA lets characters such as & or < in a URL go in
            // without escapes.
            if (svnProjectConfig.getDirectoryOffset() != null) dirOffsetElement.appendChild(doc.createCDATASection(svnProjectConfig.getDirectoryOffset()));
            
            Element trunkUrlElement = doc.createElement(TRUNK_URL);
            if (svnProjectConfig.getUrl() != null) trunkUrlElement.appendChild(doc.createCDATASection(svnProjectConfig.getUrl()));
            
            Element branchUrlElement = doc.createElement(BRANCH_URL);
            if (svnProjectConfig.getBranchesUrl() != null) branchUrlElement.appendChild(doc.createCDATASection(svnProjectConfig.getBranchesUrl()));
            
            Element branchElement = doc.createElement(BRANCH);
            if (svnProjectConfig.getBranch() != null) branchElement.appendChild(doc.createCDATASection(svnProjectConfig.getBranch()));
            
            Element tagUrlElement = doc.createElement(TAG_URL);
            if (svnProjectConfig.getTagsUrl() != null) tagUrlElement.appendChild(doc.createCDATASection(svnProjectConfig.getTagsUrl()));
            
            Element tagElement = doc.createElement(TAG);
            if (svnProjectConfig.getTag() != null) tagElement.appendChild(doc.createCDATASection(svnProjectConfig.getTag()));
            
            Element revisionElement = doc.createElement(REVISION);
            if (svnProjectConfig.getRevision() != null) revisionElement.appendChild(doc.createCDATASection(svnProjectConfig.getRevision()));
            
            // Children are appended in a fixed order, from offset first to revision last, though
            // unmarshal looks them up by name.
            result.appendChild(dirOffsetElement);
            result.appendChild(trunkUrlElement);
            result.appendChild(branchUrlElement);
            result.appendChild(branchElement);
            result.appendChild(tagUrlElement);
            result.appendChild(tagElement);
            result.appendChild(revisionElement);
        }
        
        return result;
    }

    public Object unmarshal(Element element) {
        SvnModule result = null;
        
        try {
            if (element != null) {
                // Field names passed to getFieldMetaData must match the private field names
                // declared in SvnModule, not the getter names; for example, the directory offset
                // is stored in dirOffset.
                ClassMetaData cmd = ClassMetaData.get(SvnModule.class);
                FieldMetaData fmd = null;
                result = new SvnModule();
                
                Element childElement = DOMUtils.getFirstChild(element, DIRECTORY_OFFSET);
                // A missing child leaves that field at its initial null, so partial documents
                // still unmarshal.
                if (childElement != null) {
                    String dirOffset = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("dirOffset");
                    fmd.injectValue(result, dirOffset);
                }
                
                childElement = DOMUtils.getFirstChild(element, TRUNK_URL);
                if (childElement != null) {
                    String trunkUrl = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("url");
                    fmd.injectValue(result, trunkUrl);
                }
                
                childElement = DOMUtils.getFirstChild(element, BRANCH_URL);
                if (childElement != null) {
                    String branchUrl = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("branchesUrl");
                    fmd.injectValue(result, branchUrl);
                }
                
                childElement = DOMUtils.getFirstChild(element, BRANCH);
                if (childElement != null) {
                    String branch = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("branch");
                    fmd.injectValue(result, branch);
                }
                
                childElement = DOMUtils.getFirstChild(element, TAG_URL);
                if (childElement != null) {
                    String tagUrl = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("tagsUrl");
                    fmd.injectValue(result, tagUrl);
                }
                
                childElement = DOMUtils.getFirstChild(element, TAG);
                if (childElement != null) {
                    String tag = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("tag");
                    fmd.injectValue(result, tag);
                }
                
                childElement = DOMUtils.getFirstChild(element, REVISION);
                if (childElement != null) {
                    String revision = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("revision");
                    fmd.injectValue(result, revision);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
}
