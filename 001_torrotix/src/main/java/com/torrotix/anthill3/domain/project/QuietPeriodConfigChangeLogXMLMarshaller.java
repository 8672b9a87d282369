/*
 * Converts a change-log quiet-period config to and from a DOM element that uses the shared
 * quiet-period tag. marshal writes the runtime class name as an attribute and then adds children:
 * the agent filter (written by the filter's own marshaller), the cleanup flag, an optional
 * precondition script handle, the stamp and label values, and the timeout. unmarshal finds the
 * same children by tag name and sets the new object's fields, some through persistence field
 * metadata and some directly. The tag constants therefore have to match on both sides. Any
 * exception raised while reading is wrapped in a MarshallingException.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class QuietPeriodConfigChangeLogXMLMarshaller
extends QuietPeriodConfigXMLMarshaller<QuietPeriodConfigChangeLog> {
    
    // Constants --------------------------------------------------------------

    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used only to report timeout text that cannot be parsed or is negative.
     */
    private static final Logger log =
        Logger.getLogger(QuietPeriodConfigChangeLogXMLMarshaller.class);

    /**
     * Tag names for this variant's own children; the shared tag names come from the base
     * marshaller.
     */
    private static final String STAMP_VALUE = "stamp-value";
    private static final String LABEL_VALUE = "label-value";
    private static final String TIMEOUT = "timeout";
    private static final String PRECONDITION_SCRIPT_HANDLE = "precondition-script-handle";
    
    // Public methods
    
    
    public Element marshal(QuietPeriodConfigChangeLog o,
                           Document doc) throws MarshallingException {
        Element result = null;

        // A null config fails this test, so marshal returns null instead of throwing.
        if (o instanceof QuietPeriodConfigChangeLog) {
            QuietPeriodConfigChangeLog selector = o;
            
            result = doc.createElement(QuietPeriodConfigXMLMarshaller.MY_ELEMENT);
            // The base marshaller's unmarshal reads this class attribute to send the element back
            // to this marshaller.
            result.setAttribute(QuietPeriodConfigXMLMarshaller.CLASS,
                                selector.getClass().getName());

            // Filter
            AgentFilter agentFilter = selector.getAgentFilter();
            if (agentFilter != null) {
                Element agentFilterElement = null;

                // The factory chooses a marshaller from the filter object itself, so each filter
                // subtype writes its own layout.
                XMLMarshaller marshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(agentFilter);
                
                agentFilterElement = marshaller.marshal(agentFilter, doc);

                // unmarshal looks for a child tagged agent-filter that carries a class attribute.
                // The filter's element therefore needs both for the filter to survive a round
                // trip.
                result.appendChild(agentFilterElement);
            }
            
            Element cleanupElement = doc.createElement(QuietPeriodConfigXMLMarshaller.SHOULD_CLEANUP);
            cleanupElement.appendChild(doc.createTextNode(String.valueOf(selector.getShouldCleanup())));
            result.appendChild(cleanupElement);

            // The field is read directly. When it is null, no element is written and unmarshal
            // leaves the field unset.
            Handle preConditionHandle = selector.preConditionScriptHandle;
            if (preConditionHandle != null) {
                Element handleElem = createHandleElement(doc, PRECONDITION_SCRIPT_HANDLE, preConditionHandle);
                result.appendChild(handleElem);
            }
            
            String[] stampValues = selector.getStampValues();
            // unmarshal gathers the children with this tag back into an array.
            appendChildTextArrayElement(result, STAMP_VALUE, stampValues);
            
            String[] labelValues = selector.getLabelValues();
            appendChildTextArrayElement(result, LABEL_VALUE, labelValues);

            Element timeoutEl = doc.createElement(TIMEOUT);
            // Written as a decimal long, so 300 becomes "300".
            Text timeoutText = doc.createTextNode(String.valueOf(selector.getTimeout()));
            timeoutEl.appendChild(timeoutText);
            result.appendChild(timeoutEl);
        }
        
        return result;
    }

    
    public QuietPeriodConfigChangeLog unmarshal(Element element)
    throws MarshallingException {
        QuietPeriodConfigChangeLog result = null;
        
        // This lookup runs before the try, so a failure here is not wrapped in
        // MarshallingException.
        ClassMetaData md = ClassMetaData.get(QuietPeriodConfigChangeLog.class);
        FieldMetaData fmd = null;
        
        try {
            // A null element, or one with a different tag, gives null rather than an exception.
            if (element != null &&
                element.getTagName().equals(QuietPeriodConfigXMLMarshaller.MY_ELEMENT)) {
                result = new QuietPeriodConfigChangeLog();
                
                // Agent filter
                Element filterElement =
                    DOMUtils.getFirstChild(element, QuietPeriodConfigXMLMarshaller.AGENT_FILTER);
                
                if (filterElement != null) {
                    // The filter's own class attribute names its type, so the factory is asked for
                    // a marshaller by name.
                    String className = filterElement.getAttribute(QuietPeriodConfigXMLMarshaller.CLASS);
                    XMLMarshaller filterMarshaller =
                        XMLMarshallerFactory.getInstance().getXMLMarshaller(className);
                    AgentFilter filter =
                        (AgentFilter)filterMarshaller.unmarshal(filterElement);
    
                    if (filter != null) {
                        // The value is injected by field name, so renaming the agentFilter field
                        // breaks this lookup.
                        fmd = md.getFieldMetaData("agentFilter");
                        fmd.injectValue(result, filter);
                        
                        // Setting the owner after injection makes the filter point back at the
                        // config being built.
                        filter.setOwner(result);
                    }
                }
                
                Element cleanupElement =
                    DOMUtils.getFirstChild(element, QuietPeriodConfigXMLMarshaller.SHOULD_CLEANUP);

                if (cleanupElement != null) {
                    // Boolean.valueOf gives true only for "true", in any letter case. "yes" or an
                    // empty text both give false.
                    Boolean shouldCleanup = Boolean.valueOf(DOMUtils.getChildText(cleanupElement));
                    
                    fmd = md.getFieldMetaData("shouldCleanup");
                    fmd.injectValue(result, shouldCleanup);
                }

                Element handleElem = DOMUtils.getFirstChild(element, PRECONDITION_SCRIPT_HANDLE);
                if (handleElem != null) {
                    result.preConditionScriptHandle = unmarshalHandle(handleElem); 
                }

                List<String> stampValues = DOMUtils.getChildElementValues(element, STAMP_VALUE);
                result.stampValues = stampValues.toArray(new String[stampValues.size()]);

                List<String> labelValues = DOMUtils.getChildElementValues(element, LABEL_VALUE);
                result.labelValues = labelValues.toArray(new String[labelValues.size()]);
                
                Element timeoutEl = DOMUtils.getFirstChild(element, TIMEOUT);
                if (timeoutEl != null) {
                    String timeoutStr = DOMUtils.getChildText(timeoutEl);
                    // Zero is set before parsing so that any parse failure below leaves the
                    // timeout at zero. When there is no timeout element at all, the field keeps
                    // whatever the constructor set.
                    result.timeout = 0L;
                    
                    try {
                        result.timeout = Long.parseLong(timeoutStr);
                    }
                    catch (NullPointerException e) {
                        log.error("Invalid QP timeout, using zero.");
                    }
                    catch (NumberFormatException e) {
                        log.error("Invalid QP timeout, using zero.");
                    }
                    
                    // Negative values are also replaced by zero. For example, "-30" parses but
                    // ends as 0, "30" stays 30, and "abc" ends as 0 through the catch.
                    if (result.timeout < 0L) {
                        result.timeout = 0L;
                        log.error("Invalid QP timeout, using zero.");
                    }
                }
            }
        }
        catch (Exception e) {
            // This also covers a failed cast, such as a filter class attribute that names a type
            // which is not an AgentFilter.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
