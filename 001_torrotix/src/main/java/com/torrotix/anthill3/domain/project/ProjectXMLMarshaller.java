/*
 * Maps a Project's quiet-period settings to a "project" element and back. marshal writes a
 * quiet-period element only when the period is nonzero. It appends the quiet-period config in
 * whatever form the marshaller that XMLMarshallerFactory returns for that instance produces.
 * unmarshal builds a new Project(false) and injects quietPeriod and quietPeriodConfig directly
 * through ClassMetaData rather than through setters. It then points the config's owner back at the
 * new project, and any failure is wrapped in a MarshallingException.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectXMLMarshaller extends AbstractXMLMarshaller<Project> {

    private static Logger log = Logger.getLogger(ProjectXMLMarshaller.class);
    
    private static final String CLASS = "class";

    private static final String PROJECT = "project";

    private static final String QUIET_PERIOD = "quiet-period";
    
    // property list
    private static final String PROPERTIES = "propertyList";
    
    // quiet period selector
    private static final String QUIET_PERIOD_SERVICE_SELECTOR = "quiet-period-service-selector";

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(
     *                       java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Project project, Document doc)
        throws MarshallingException {

        Element result = doc.createElement(PROJECT);

        long quietPeriod = project.getQuietPeriod();
        // A zero period writes no element, so unmarshal leaves the field as new Project(false)
        // sets it.
        if (quietPeriod != 0) {
            Element period = doc.createElement(QUIET_PERIOD);
            period.appendChild(doc.createTextNode(String.valueOf(quietPeriod)));
            result.appendChild(period);
        }
        
        QuietPeriodConfig quietPeriodConfig = project.getQuietPeriodConfig();
        if (quietPeriodConfig != null) {
            // The marshaller is chosen for the config instance. unmarshal only finds the result if
            // its tag is quiet-period-service-selector.
            XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().
                    getXMLMarshaller(quietPeriodConfig);
            Element selectorElement = marshaller.marshal(quietPeriodConfig, doc);
            result.appendChild(selectorElement);
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(
     *                       org.w3c.dom.Element)
     */
    public Project unmarshal(Element element) throws MarshallingException {
        Project result = null;
        ClassMetaData<Project> md = ClassMetaData.get(Project.class);
        
        try {
            // A null element or any other tag name returns null rather than throwing.
            if ((element != null) && (element.getTagName().equals(PROJECT))) {
                result = new Project(false);
                Element periodElement = DOMUtils.getFirstChild(element,
                                                                   QUIET_PERIOD);
                if (periodElement != null) {
                    String periodStr = DOMUtils.getChildText(periodElement);
                    if (periodStr != null) {
                        try {
                            // Long.valueOf accepts only a plain long: "30" gives 30, while "30s"
                            // or " 30" throws and is ignored, so the default period stays.
                            Long quietPeriod = Long.valueOf(periodStr);
                            // The field is written by name, bypassing the setter, so the string
                            // must match the field name in Project.
                            md.injectFieldValue(result, "quietPeriod", quietPeriod);
                        }
                        catch (NumberFormatException nfe) {
                            // non-numeric value; keep the default
                        }
                    }
                }
                
                // Get the quiet period config object
                Element selectorElement = DOMUtils.getFirstChild(element, QUIET_PERIOD_SERVICE_SELECTOR);
                if (selectorElement != null) {
                    // The class attribute is only logged; the marshaller is chosen by
                    // QuietPeriodConfig.class, not by this attribute.
                    String className = selectorElement.getAttribute(CLASS);
                    log.trace("unmarshall() QPselector className: "+className);
                    
                    @SuppressWarnings("unchecked")
                    XMLMarshaller<QuietPeriodConfig> marshaller = XMLMarshallerFactory.getInstance().
                            getXMLMarshaller(QuietPeriodConfig.class);
                    QuietPeriodConfig quietPeriodConfig = marshaller.unmarshal(selectorElement);
                    md.injectFieldValue(result, "quietPeriodConfig", quietPeriodConfig);
                    // The owner link back to the project is set after the config is injected.
                    quietPeriodConfig.setOwner(result);
                }
            }
            return result;
        }
        catch (Exception e) {
            // Every failure, including casts and injection errors, reaches the caller as a
            // MarshallingException.
            throw new MarshallingException(e);
        }
    }
}
