/*
 * Extends the populate-workspace XML marshaller with the cleanWorkspace flag. Marshalling appends
 * a "clean-workspace" boolean child after the parent's elements. Unmarshalling lets the parent
 * create and fill the instance, then injects the flag into the field through class metadata. A
 * null element yields null.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an XML marshaller for DimensionsPopulateWorkspaceStepConfig instances.
 */
public class DimensionsPopulateWorkspaceStepConfigXMLMarshaller<T extends DimensionsPopulateWorkspaceStepConfig>
        extends PopulateWorkspaceStepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;
    /**
     * Element name shared by marshal and unmarshal; changing it makes stored XML unreadable for
     * this flag.
     */
    public static final String CLEAN_WORKSPACE = "clean-workspace";

    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        // The parent writes the common content first, so the flag ends up as a trailing child.
        Element result = super.marshal(stepConfig, doc);

        // append the elements specific to this subclass
        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());

        return result;
    }

    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;

        // Metadata is looked up on DimensionsPopulateWorkspaceStepConfig rather than on T, because
        // the cleanWorkspace field is declared in that class.
        ClassMetaData md = ClassMetaData.get(DimensionsPopulateWorkspaceStepConfig.class);
        if (element != null) {
            // The parent builds the instance and sets the inherited fields before the subclass
            // flag is injected.
            result = super.unmarshal(element);

            // set the subclass specific fields
            FieldMetaData fmd;

            // The string must match the declared field name in the config class; renaming that
            // field breaks injection of the flag.
            fmd = md.getFieldMetaData("cleanWorkspace");
            injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
        }

        // Returns null when no element was given, without consulting the metadata.
        return result;
    }
}
