/*
 * Marshals a minimal view of a workflow: marshal writes a "workflow" element holding only the
 * skip-quiet-period flag, and unmarshal builds a Workflow from such an element, reading that flag
 * and an optional max-user-preflight-builds count. Null input yields null in both directions.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowXMLMarshaller 
    extends AbstractXMLMarshaller<Workflow> {

    protected static final String ME = "workflow";
    protected static final String SERVER_GROUPS = "server-groups";
    protected static final String SKIP_QUIET_PERIOD = "skip-quiet-period";
    protected static final String MAX_USER_PREFLIGHT_BUILDS = "max-user-preflight-builds";

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Workflow obj, Document doc)
            throws MarshallingException {
        
        Element result = null;
        // A null workflow produces no element, and null is returned.
        if (obj != null) { 
            result = doc.createElement(WorkflowXMLMarshaller.ME);
            
            Element skipQuietPeriodElement = doc.createElement(SKIP_QUIET_PERIOD);
            skipQuietPeriodElement.appendChild(doc.createTextNode(String.valueOf(obj.isSkippingQuietPeriod()))); 
            result.appendChild(skipQuietPeriodElement);
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Workflow unmarshal(Element element)
            throws MarshallingException {
        
        Workflow result = null;
        try {
            if (element != null) {
                // Fields are assigned directly, and each changes only when its child element is
                // present, so absent elements leave the values set by the constructor.
                result = new Workflow(false);

                Element skipQuietPeriodElement = DOMUtils.getFirstChild(element, SKIP_QUIET_PERIOD);
                if (skipQuietPeriodElement != null) {
                    result.skippingQuietPeriod = Boolean.valueOf(DOMUtils.getChildText(skipQuietPeriodElement));
                }

                Element maxUserPreflightBuilds = DOMUtils.getFirstChild(element, MAX_USER_PREFLIGHT_BUILDS);
                if (maxUserPreflightBuilds != null) {
                    // Non-numeric text makes Integer.valueOf throw; like any other failure here,
                    // it is rethrown as a MarshallingException.
                    result.maxUserPreflightBuilds = Integer.valueOf(DOMUtils.getChildText(maxUserPreflightBuilds));
                }
            }
            
            return result;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
