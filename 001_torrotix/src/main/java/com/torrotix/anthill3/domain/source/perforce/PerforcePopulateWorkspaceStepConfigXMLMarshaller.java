/*
 * Converts Perforce populate-workspace step configs to and from DOM elements, adding three child
 * elements to the XML produced by StepConfigXMLMarshaller. marshal appends force-sync, an optional
 * date-string and do-not-update-have-list after the parent's content. unmarshal lets the parent
 * create the object, then resolves the class named in the element's class attribute and injects
 * each value through field metadata, so fields are set by name rather than through setters.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PerforcePopulateWorkspaceStepConfigXMLMarshaller <T extends
        PerforcePopulateWorkspaceStepConfig> extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;

    private static final String FORCE_SYNC = "force-sync";
    private static final String DATE_STRING = "date-string";
    private static final String DO_NOT_UPDATE_HAVE_LIST = "do-not-update-have-list";

    /**
     * Returns true for null or whitespace-only text, such as "" or "  ". unmarshal treats such
     * text as an absent value and skips it.
     */
    private static boolean isNullOrTrimEmpty(String str) {
        return str == null ||
               str.trim().length() == 0;
    }

    @Override
    public Element marshal(T obj, Document doc) throws MarshallingException {
        Element result = super.marshal(obj, doc);

        Element forceSyncElement = doc.createElement(FORCE_SYNC);
        // Written as CDATA holding "true" or "false", while do-not-update-have-list below is
        // written as a plain text node.
        forceSyncElement.appendChild(doc.createCDATASection(Boolean.toString(obj.getForceSync())));
        result.appendChild(forceSyncElement);

        // The element is always created, but it is appended only when a workspace date script
        // exists.
        Element dateStringElement = doc.createElement(DATE_STRING);

        if (obj.getWorkspaceDateScript() != null) {

            // A null date script is not written; unmarshal sets the field by reflection only when present.

            dateStringElement.appendChild(doc.createCDATASection(obj.getWorkspaceDateScript()));
            result.appendChild(dateStringElement);
        }

        Element doNotUpdateHaveListElement = doc.createElement(DO_NOT_UPDATE_HAVE_LIST);
        doNotUpdateHaveListElement.appendChild(doc.createTextNode(Boolean.toString(obj.getDoNotUpdateHaveList())));
        result.appendChild(doNotUpdateHaveListElement);

        return result;
    }

    public Element marshalStepConfigArray() {
        return null;
    }

    /**
     * Unmarshals the given element into a Perforce populate workspace step config.
     * 
     * @param baseElement
     * @return the step config, or null if baseElement is null
     */
    @Override
    @SuppressWarnings("unchecked")
    public T unmarshal(Element baseElement) throws MarshallingException {
        // Stays null when baseElement is null, which is the documented result for null input.
        T result = null;

        try {
            //Just return null if we are unmarshalling up null
            if (baseElement != null) {

                // Call the super unmarshal method.
                result = super.unmarshal(baseElement);

                // Field metadata is looked up on the class named in the element rather than on T,
                // so forceSync, dateScript and doNotUpdateHaveList are resolved on that class. An
                // unknown class name surfaces as a MarshallingException.
                String className = baseElement.getAttribute("class");
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;

                String forceSyncString = DOMUtils.getFirstChildText(baseElement, FORCE_SYNC);
                // Blank or missing text leaves whatever value super.unmarshal produced. Otherwise
                // Boolean.valueOf maps anything but a case-insensitive "true" to false, so "yes"
                // becomes false.
                if (!isNullOrTrimEmpty(forceSyncString)) {
                    Boolean forceSync = Boolean.valueOf(forceSyncString);
                    fmd = md.getFieldMetaData("forceSync");
                    fmd.injectValue(result, forceSync);
                }

                String dateStr = DOMUtils.getFirstChildText(baseElement, DATE_STRING);
                // The date-string text is injected as it is, without trimming, into the field
                // named dateScript.
                if (!isNullOrTrimEmpty(dateStr)) {
                    fmd = md.getFieldMetaData("dateScript");
                    fmd.injectValue(result, dateStr);
                }

                String doNotUpdateHaveListText = DOMUtils.getFirstChildText(baseElement, DO_NOT_UPDATE_HAVE_LIST);
                if (!isNullOrTrimEmpty(doNotUpdateHaveListText)) {
                    Boolean doNotUpdateHaveList = Boolean.valueOf(doNotUpdateHaveListText);
                    fmd = md.getFieldMetaData("doNotUpdateHaveList");
                    fmd.injectValue(result, doNotUpdateHaveList);
                }
            }
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }

        return result;

    }
}
