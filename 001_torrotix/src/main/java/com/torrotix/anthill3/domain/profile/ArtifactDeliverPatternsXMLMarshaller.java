/*
 * Converts ArtifactDeliverPatterns to and from an artifact-deliver XML element. marshal writes up
 * to four optional children. The first is the artifact set handle, marshalled by the Handle
 * marshaller from XMLMarshallerFactory inside an artifactSet element. The others are
 * base-directory, artifact-patterns and artifact-exclude-patterns as text. unmarshal finds the
 * same children by tag name, creates the object through its boolean constructor and injects each
 * value into its field through ClassMetaData and FieldMetaData. A child that is absent leaves the
 * matching field as the constructor set it.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArtifactDeliverPatternsXMLMarshaller extends AbstractXMLMarshaller {

    /**
     * Must match the child tag BuildProfileXMLMarshaller collects when it reads delivery configs
     * back from a profile element.
     */
    private static final String ME = "artifact-deliver";
    private static final String ARTIFACT_SET = "artifactSet";
    private static final String ARTIFACT_PATTERNS = "artifact-patterns";
    private static final String ARTIFACT_EXCLUDE_PATTERNS = "artifact-exclude-patterns";
    private static final String BASE_DIR = "base-directory";    
    
    /** 
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     * @param o
     * @param doc
     * @throws MarshallingException
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        ArtifactDeliverPatterns artifactDeliver = null;
        
        // Anything that is not an ArtifactDeliverPatterns, null included, returns null and creates
        // no element.
        if (o != null && o instanceof ArtifactDeliverPatterns) {
            artifactDeliver = (ArtifactDeliverPatterns)o;
            result = doc.createElement(ME);
            
            Handle artifactSetHandle = artifactDeliver.getArtifactSetHandle();
            // Example: a config with only patterns set yields artifact-deliver with a single
            // artifact-patterns child; null values produce no child at all, not an empty one.
            if (artifactSetHandle != null) {
                Element artifactSetElement = doc.createElement(ARTIFACT_SET);
                // The handle is written by the shared Handle marshaller, and unmarshal reads it
                // back through the same marshaller from the nested handle element.
                XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                artifactSetElement.appendChild(
                        handleMarshaller.marshal(artifactSetHandle, doc));    
                result.appendChild(artifactSetElement);
            }
            
            // Fields are read directly through package access instead of getters, so the stored
            // values are what gets written.
            String baseDir = artifactDeliver.baseDirectory;
            if (baseDir != null) {
                Element baseDirElement = doc.createElement(BASE_DIR);
                baseDirElement.appendChild(
                    doc.createTextNode(baseDir));
                result.appendChild(baseDirElement);
            }
            
            String artifactPatterns = artifactDeliver.artifactPatterns;
            if (artifactPatterns != null) {
                Element artPatElement = doc.createElement(ARTIFACT_PATTERNS);
                artPatElement.appendChild(
                    doc.createTextNode(artifactPatterns));
                result.appendChild(artPatElement);
            }
            
            String artifactExcludePatterns = artifactDeliver.artifactExcludePatterns;
            if (artifactExcludePatterns != null) {
                Element artPatExcElement = doc.createElement(ARTIFACT_EXCLUDE_PATTERNS);
                artPatExcElement.appendChild(
                    doc.createTextNode(artifactExcludePatterns));
                result.appendChild(artPatExcElement);
            }
        }
        
        return result;
    }
    
    /**
     * Unlike the other marshallers here, the root tag name is not checked: any non-null element
     * produces an object. The BuildProfileXMLMarshaller comment about non-null results depends on
     * this.
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        ArtifactDeliverPatterns result = null;
        // Metadata is looked up before the null check, so it is fetched even when element is null
        // and null is returned.
        ClassMetaData md = ClassMetaData.get(ArtifactDeliverPatterns.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                result = new ArtifactDeliverPatterns(false);
               
                Element artifactSetElement = DOMUtils.getFirstChild(element, ARTIFACT_SET);
                if (artifactSetElement != null) {
                    // Only the first child named handle inside artifactSet is read; if there is
                    // none, the set handle field keeps its constructed value.
                    Element handleElement = DOMUtils.getFirstChild(artifactSetElement, "handle");
                    if (handleElement != null) {
                        XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                        Handle artifactSetHandle = handleMarshaller.unmarshal(handleElement);
                        // Values are injected by field name through the class metadata, so each
                        // string here must match a field declared in ArtifactDeliverPatterns.
                        fmd = md.getFieldMetaData("setHandle");                                    
                        fmd.injectValue(result, artifactSetHandle);                    
                    }
                }                
                
                Element baseDirElement = DOMUtils.getFirstChild(element, BASE_DIR);
                if (baseDirElement != null) {
                    // Only the element's presence is checked, so an empty base-directory element
                    // still leads to injection of whatever getChildText returns for it.
                    String baseDir = DOMUtils.getChildText(baseDirElement);
                    fmd = md.getFieldMetaData("baseDirectory");
                    fmd.injectValue(result, baseDir);
                }
                
                Element artPatElement = DOMUtils.getFirstChild(element, ARTIFACT_PATTERNS);
                if (artPatElement != null) {
                    // Text is injected as read; the patterns string is not split or validated
                    // here.
                    String artPatterns = DOMUtils.getChildText(artPatElement);
                    fmd = md.getFieldMetaData("artifactPatterns");
                    fmd.injectValue(result, artPatterns);
                }
                
                Element artExcPatElement = DOMUtils.getFirstChild(element, ARTIFACT_EXCLUDE_PATTERNS);
                if (artExcPatElement != null) {
                    String artExcPatterns = DOMUtils.getChildText(artExcPatElement);
                    fmd = md.getFieldMetaData("artifactExcludePatterns");
                    fmd.injectValue(result, artExcPatterns);
                }
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }

        return result;
    }

}
