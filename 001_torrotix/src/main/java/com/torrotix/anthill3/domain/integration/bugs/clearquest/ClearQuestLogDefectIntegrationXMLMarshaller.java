/*
 * Converts a ClearQuest log-defect integration to and from a DOM element for persistence. marshal
 * builds an integration element stamped with the runtime class name and appends eight child
 * elements in a fixed order. It writes name, description and defect description as CDATA and the
 * other five values as plain text. unmarshal checks the tag and class attribute, reads each
 * child's text by tag name, then creates a fresh instance through ClassMetaData and injects each
 * value into its field by field name. Several XML tag names differ from the field names they map
 * to, so both methods must be changed together.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearQuestLogDefectIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Tag and attribute names shared by marshal and unmarshal; unmarshal finds children only by
     * these names, so renaming one stops previously written XML from being read back into that
     * field.
     */
    private static final String INTEGRATION = "integration";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DEFECT_DESCRIPTION = "defect-description";
    private static final String DEFECT_OWNER = "defect-owner";
    private static final String HEADLINE = "headline";
    private static final String PRIORITY = "priority";
    private static final String PROJECT = "project";
    private static final String SEVERITY = "severity";

    /**
     * Every child element is appended even when its value is null, in which case it is left empty,
     * so the output always has all eight children. obj must be a ClearQuestLogDefectIntegration or
     * the cast throws ClassCastException.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        ClearQuestLogDefectIntegration integration = (ClearQuestLogDefectIntegration) obj;

        Element rootElement = doc.createElement(INTEGRATION);
        // The runtime class name is recorded, but unmarshal accepts only the exact
        // ClearQuestLogDefectIntegration name, so an element written from a subclass instance
        // would be refused there.
        rootElement.setAttribute(CLASS, integration.getClass().getName());

        Element nameElement = doc.createElement(NAME);
        if (integration.getName() != null) {
            // Name, description and defect description go into CDATA sections; assignee, summary,
            // priority, project key and severity use text nodes, which a DOM serializer escapes as
            // needed.
            nameElement.appendChild(doc.createCDATASection(integration.getName()));
        }
        rootElement.appendChild(nameElement);

        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (integration.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(integration.getDescription()));
        }
        rootElement.appendChild(descriptionElement);

        Element defectDescriptionElement = doc.createElement(DEFECT_DESCRIPTION);
        if (integration.getIssueDescription() != null) {
            // The defect-description element carries the integration's issue description, and
            // unmarshal injects it back into the issueDescription field.
            defectDescriptionElement.appendChild(doc.createCDATASection(integration.getIssueDescription()));
        }
        rootElement.appendChild(defectDescriptionElement);

        Element defectOwnerElement = doc.createElement(DEFECT_OWNER);
        if (integration.getAssignee() != null) {
            // defect-owner holds the assignee and headline holds the summary; on reading they are
            // injected into the assignee and summary fields.
            defectOwnerElement.appendChild(doc.createTextNode(integration.getAssignee()));
        }
        rootElement.appendChild(defectOwnerElement);

        Element headlineElement = doc.createElement(HEADLINE);
        if (integration.getSummary() != null) {
            headlineElement.appendChild(doc.createTextNode(integration.getSummary()));
        }
        rootElement.appendChild(headlineElement);

        Element priorityElement = doc.createElement(PRIORITY);
        if (integration.getPriority() != null) {
            priorityElement.appendChild(doc.createTextNode(integration.getPriority()));
        }
        rootElement.appendChild(priorityElement);

        Element projectElement = doc.createElement(PROJECT);
        // The project element stores the project key, read back into projectKey.
        if (integration.getProjectKey() != null) {
            projectElement.appendChild(doc.createTextNode(integration.getProjectKey()));
        }
        rootElement.appendChild(projectElement);

        Element severityElement = doc.createElement(SEVERITY);
        if (integration.getSeverity() != null) {
            severityElement.appendChild(doc.createTextNode(integration.getSeverity()));
        }
        rootElement.appendChild(severityElement);

        result = rootElement;
        return result;
    }

    /**
     * Returns null for a null element instead of throwing. A wrong tag or class attribute raises
     * IllegalArgumentException, which the PersistenceException handler does not catch, so it
     * reaches the caller unwrapped; only metadata failures become MarshallingException.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        ClearQuestLogDefectIntegration result = null;

        if (element != null) {

            try {
                if (!INTEGRATION.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + ClearQuestLogDefectIntegration.class.getName());
                }

                String className = element.getAttribute(CLASS);
                if (!ClearQuestLogDefectIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + ClearQuestLogDefectIntegration.class.getName());
                }

                String name = null;
                // Children are looked up by tag name, so their order in the XML is not relied on;
                // a missing child leaves its local value null, and that null is injected like any
                // other value.
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }

                String description = null;
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }

                String defectDescription = null;
                Element defectDescriptionElement = DOMUtils.getFirstChild(element, DEFECT_DESCRIPTION);
                if (defectDescriptionElement != null) {
                    defectDescription = DOMUtils.getChildText(defectDescriptionElement);
                }

                String defectOwner = null;
                Element defectOwnerElement = DOMUtils.getFirstChild(element, DEFECT_OWNER);
                if (defectOwnerElement != null) {
                    defectOwner = DOMUtils.getChildText(defectOwnerElement);
                }

                String headline = null;
                Element headlineElement = DOMUtils.getFirstChild(element, HEADLINE);
                if (headlineElement != null) {
                    headline = DOMUtils.getChildText(headlineElement);
                }

                String priority = null;
                Element priorityElement = DOMUtils.getFirstChild(element, PRIORITY);
                if (priorityElement != null) {
                    priority = DOMUtils.getChildText(priorityElement);
                }

                String project = null;
                Element projectElement = DOMUtils.getFirstChild(element, PROJECT);
                if (projectElement != null) {
                    project = DOMUtils.getChildText(projectElement);
                }

                String severity = null;
                Element severityElement = DOMUtils.getFirstChild(element, SEVERITY);
                if (severityElement != null) {
                    severity = DOMUtils.getChildText(severityElement);
                }

                // The instance is built through ClassMetaData with empty type and argument arrays,
                // selecting the no-argument constructor, and every value is then written through
                // field metadata rather than the public setters.
                ClassMetaData md = ClassMetaData.get(ClearQuestLogDefectIntegration.class);
                FieldMetaData fmd = null;
                Class[] types = new Class[] {};
                Object[] args = new Object[] {};
                result = (ClearQuestLogDefectIntegration) md.createNewInstance(types, args);

                // These strings are field names, not tag names: defect-description, defect-owner,
                // headline and project land in issueDescription, assignee, summary and projectKey
                // respectively.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("issueDescription");
                fmd.injectValue(result, defectDescription);

                fmd = md.getFieldMetaData("assignee");
                fmd.injectValue(result, defectOwner);

                fmd = md.getFieldMetaData("summary");
                fmd.injectValue(result, headline);

                fmd = md.getFieldMetaData("priority");
                fmd.injectValue(result, priority);

                fmd = md.getFieldMetaData("projectKey");
                fmd.injectValue(result, project);

                fmd = md.getFieldMetaData("severity");
                fmd.injectValue(result, severity);

            } catch (PersistenceException e) {
                // Wrapping keeps the declared checked exception to MarshallingException for
                // metadata and instantiation errors.
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
