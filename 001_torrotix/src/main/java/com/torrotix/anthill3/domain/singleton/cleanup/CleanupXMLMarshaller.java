/*
 * Writes the Cleanup singleton as a cleanup element whose children hold the active flag and the
 * three retention day counts as text, and reads such an element back into a new Cleanup. unmarshal
 * assigns the package-visible fields directly, so the setters' range check and setDirty calls do
 * not apply to values read from XML.
 */
package com.torrotix.anthill3.domain.singleton.cleanup;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CleanupXMLMarshaller
extends AbstractXMLMarshaller<Cleanup> {
    private static final long serialVersionUID = 1L;
    private static final String ACTIVE = "active";
    private static final String CLEANUP = "cleanup";
    private static final String KEEP_DAYS_LOCKABLE_RESOURCES = "keep-days-lockable-resources";
    private static final String KEEP_DAYS_OPERATION_WORKFLOWS = "keep-days-operation-workflows";
    private static final String KEEP_DAYS_OPERATION_MISC_JOBS = "keep-days-operation-misc-jobs";

    public Element marshal(Cleanup cleanup, Document doc)
    throws MarshallingException {
        
        Element result = doc.createElement(CLEANUP);
        
        Element activeElement = doc.createElement(ACTIVE);
        // Values are written as their String.valueOf text; for example, KEEP_FOREVER appears as -1
        // and Integer.valueOf reads it back unchanged.
        activeElement.appendChild(doc.createCDATASection(String.valueOf(cleanup.isActive())));
        result.appendChild(activeElement);

        Element keepLockableResourcesElement = doc.createElement(KEEP_DAYS_LOCKABLE_RESOURCES);
        keepLockableResourcesElement.appendChild(doc.createCDATASection(String.valueOf(cleanup.getDaysToKeepLockableResources())));
        result.appendChild(keepLockableResourcesElement);
        
        Element keepOpWorkflowsElement = doc.createElement(KEEP_DAYS_OPERATION_WORKFLOWS);
        keepOpWorkflowsElement.appendChild(doc.createCDATASection(String.valueOf(cleanup.getDaysToKeepOperationWorkflows())));
        result.appendChild(keepOpWorkflowsElement);

        Element keepOpMiscJobsElement = doc.createElement(KEEP_DAYS_OPERATION_MISC_JOBS);
        keepOpMiscJobsElement.appendChild(doc.createCDATASection(String.valueOf(cleanup.getDaysToKeepOperationMiscJobs())));
        result.appendChild(keepOpMiscJobsElement);

        return result;
    }

    public Cleanup unmarshal(Element element)
    throws MarshallingException {
        // Stays null when element is null.
        Cleanup result = null;
        
        if (element != null) {
            // The package-private constructor yields the same defaults a new Cleanup has, and
            // these stay for any missing element.
            result = new Cleanup();
            
            try {
                Element activeElement = DOMUtils.getFirstChild(element, ACTIVE);
                // Boolean.valueOf gives true only for the text true, in any letter case. Any other
                // text, or null, gives false.
                result.active = Boolean.valueOf(DOMUtils.getChildText(activeElement));

                Element keepLockableResourcesElement = DOMUtils.getFirstChild(element, KEEP_DAYS_LOCKABLE_RESOURCES);
                // A missing element keeps the field initializer's value; for example, lockable
                // resources stay at 30 days.
                if (keepLockableResourcesElement != null) {
                    // Non-numeric text makes Integer.valueOf throw NumberFormatException, which is
                    // caught below. The number is unboxed into the int field as written.
                    result.daysToKeepLockableResources = Integer.valueOf(DOMUtils.getChildText(keepLockableResourcesElement));
                }
                
                Element keepOpWorkflowsElement = DOMUtils.getFirstChild(element, KEEP_DAYS_OPERATION_WORKFLOWS);
                if (keepOpWorkflowsElement != null) {
                    result.daysToKeepOperationWorkflows = Integer.valueOf(DOMUtils.getChildText(keepOpWorkflowsElement));
                }

                Element keepOpMiscJobsElement = DOMUtils.getFirstChild(element, KEEP_DAYS_OPERATION_MISC_JOBS);
                if (keepOpMiscJobsElement != null) {
                    result.daysToKeepOperationMiscJobs = Integer.valueOf(DOMUtils.getChildText(keepOpMiscJobsElement));
                }
            }
            catch (Exception e) {
                // One bad value aborts the whole read rather than returning a partial Cleanup.
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
