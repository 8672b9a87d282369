/*
 * Marshals an SVN populate-workspace config to a DOM element and back, on top of the parent's
 * workspace fields. marshal appends the two flags as boolean children and depth as a text child.
 * unmarshal looks up metadata for the class named in the element's class attribute and injects the
 * flags through it. depth is assigned straight to the package-private field.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SvnPopulateWorkspaceStepConfigXMLMarshaller<T extends SvnPopulateWorkspaceStepConfig>
extends PopulateWorkspaceStepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;

    public static final String CLEAN_WORKSPACE = "clean-workspace";
    public static final String USE_EXPORT = "use-export";
    public static final String DEPTH = "depth";


    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {

        Element result = super.marshal(stepConfig, doc);

        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
        appendChildBooleanElement(result, USE_EXPORT, stepConfig.getUseExport());
        appendChildTextElement(result, DEPTH, stepConfig.getDepth());

        return result;
    }


    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        try {

            if (element != null) {
                result = super.unmarshal(element);

                // The class attribute selects the metadata, so subclasses written with their own
                // class name resolve their own field metadata.
                String className = element.getAttribute("class");
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("cleanWorkspace");
                injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);

                fmd = md.getFieldMetaData("useExport");
                injectChildElementBoolean(element, USE_EXPORT, result, fmd);

                // Direct assignment bypasses setDepth, so the dirty flag is not set for depth.
                result.depth = DOMUtils.getFirstChildText(element, DEPTH);
            }
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException raised in this block is wrapped in MarshallingException,
            // which is the only checked type the method declares.
            throw new MarshallingException(e);
        }

        return result;
    }
}
