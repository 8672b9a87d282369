/*
 * Converts an ArtifactDeliver to and from an artifact-deliver DOM element. Marshal writes an
 * optional name, an optional artifactSet wrapper holding the element produced by the shared Handle
 * marshaller, and four flag elements holding "true" or "false". Unmarshal builds a fresh instance,
 * sets the handle field directly so the cached set stays empty, injects the name through class
 * metadata, and applies the flags through their setters. These element names differ from the ones
 * the importer/exporter uses, so the two formats can't be swapped.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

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

/**
 * Marshaller for an {@link ArtifactDeliver}.
 */
public class ArtifactDeliverXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Element names shared by marshal and unmarshal; renaming one side breaks reading earlier
     * output.
     */
    private static final String ME = "artifact-deliver";
    private static final String NAME = "name";
    private static final String ARTIFACT_SET = "artifactSet";
    private static final String OVERRIDE = "override";
    private static final String INCLUDE_OWNER = "include-owner";
    private static final String INCLUDE_GROUP = "include-group";
    private static final String INCLUDE_PERMISSIONS = "include-permissions";
    
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        Element result = null;
        ArtifactDeliver artifactDeliver = null;
        XMLMarshaller marshaller = null;
        String name = null;
        Handle artifactSetHandle = null;
        Boolean isOverride = null;
        Boolean isIncludeOwner = null;
        Boolean isIncludeGroup = null;
        Boolean isIncludePermissions = null;
        
        // A null input, or any object other than ArtifactDeliver, yields null rather than an
        // exception.
        if (o == null) {
            return null;
        }
        
        if (o instanceof ArtifactDeliver) {
            artifactDeliver = (ArtifactDeliver) o;
        } else {
            return null;
        }
        
        result = doc.createElement(ME);
        
        name = artifactDeliver.getName();
        // A null name writes no element; unmarshal then injects configName, which is null on a new
        // instance.
        if (name != null) {
            Element nameElement = doc.createElement(NAME);
            nameElement.appendChild(doc.createTextNode(name));
            result.appendChild(nameElement);
        }
        
        // May resolve the set by configName first when no handle is held yet.
        artifactSetHandle = artifactDeliver.getArtifactSetHandle();
        if (artifactSetHandle != null) {
            Element artifactSetElement = doc.createElement(ARTIFACT_SET);
            // The handle's element comes from the shared Handle marshaller; unmarshal looks for a
            // child named "handle", so that marshaller's element name must match.
            marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
            artifactSetElement.appendChild(marshaller.marshal(artifactSetHandle, doc));
            result.appendChild(artifactSetElement);
        }
        
        // All four flags are always written, so a marshalled element holds a value for each one.
        isOverride = Boolean.valueOf(artifactDeliver.isOverride());
        Element overrideElement = doc.createElement(OVERRIDE);
        overrideElement.appendChild(doc.createTextNode(isOverride.toString()));
        result.appendChild(overrideElement);
        
        isIncludeOwner = Boolean.valueOf(artifactDeliver.isIncludeOwner());
        Element ownerElement = doc.createElement(INCLUDE_OWNER);
        ownerElement.appendChild(doc.createTextNode(isIncludeOwner.toString()));
        result.appendChild(ownerElement);
        
        isIncludeGroup = Boolean.valueOf(artifactDeliver.isIncludeGroup());
        Element groupElement = doc.createElement(INCLUDE_GROUP);
        groupElement.appendChild(doc.createTextNode(isIncludeGroup.toString()));
        result.appendChild(groupElement);
        
        isIncludePermissions = Boolean.valueOf(artifactDeliver.isIncludePermissions());
        Element permsElement = doc.createElement(INCLUDE_PERMISSIONS);
        permsElement.appendChild(doc.createTextNode(isIncludePermissions.toString()));
        result.appendChild(permsElement);
        
        return result;
    }

    public Object unmarshal(Element element)
            throws MarshallingException {
        ArtifactDeliver result = null;
        // Class metadata is used to write the name field directly instead of calling a setter.
        ClassMetaData md = ClassMetaData.get(ArtifactDeliver.class);
        FieldMetaData fmd = null;
        try {
            // A null element returns null.
            if (element != null) {
                result = new ArtifactDeliver();
                
                Element artifactSetElement = DOMUtils.getFirstChild(element, ARTIFACT_SET);
                if (artifactSetElement != null) {
                    Element handleElement = DOMUtils.getFirstChild(artifactSetElement, "handle");
                    if (handleElement != null) {
                        XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                        Handle artifactSetHandle = handleMarshaller.unmarshal(handleElement);
                        // Assigns the field directly and leaves the transient set null, so the
                        // first getArtifactSet dereferences this handle.
                        result.setHandle = artifactSetHandle;
                    }
                }
                
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                // Default when the name element is absent; on a freshly built instance configName
                // is null.
                String name = result.configName;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);            
                }
                fmd = md.getFieldMetaData("name");
                // Injected even when null, so a missing name element leaves the name null.
                fmd.injectValue(result, name);
                
                Element overrideElement = DOMUtils.getFirstChild(element, OVERRIDE);
                // Each flag is read from its element and applied through its setter; the same
                // pattern follows for owner, group and permissions.
                boolean isOverride = DOMUtils.getChildTextAsBoolean(overrideElement);
                result.setOverride(isOverride);
                
                Element ownerElement = DOMUtils.getFirstChild(element, INCLUDE_OWNER);
                boolean isIncludeOwner = DOMUtils.getChildTextAsBoolean(ownerElement);
                result.setIncludeOwner(isIncludeOwner);
                
                Element groupElement = DOMUtils.getFirstChild(element, INCLUDE_GROUP);
                boolean isIncludeGroup = DOMUtils.getChildTextAsBoolean(groupElement);
                result.setIncludeGroup(isIncludeGroup);
                
                Element permElement = DOMUtils.getFirstChild(element, INCLUDE_PERMISSIONS);
                boolean isIncludePermissions = DOMUtils.getChildTextAsBoolean(permElement);
                result.setIncludePermissions(isIncludePermissions);
            }
        } catch (Exception e) {
            // Any failure, including handle unmarshalling or metadata injection, is wrapped in a
            // MarshallingException.
            throw new MarshallingException(e);
        }
        return result;
    }
}
