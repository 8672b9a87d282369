/*
 * Exports a variable-based agent filter as a criteria element with one criterion child per entry.
 * On import it rebuilds that filter, then converts it into a scripted filter. Each equals and
 * present criterion becomes a beanshell expression, and the expressions are wrapped in an all-of
 * criteria. The text is saved as a new script registered with the import context, a warning asks
 * the user to rename it, and a scripted filter pointing at that script is returned instead of the
 * variable filter.
 */
package com.torrotix.anthill3.domain.agentfilter.variable;

import com.torrotix.anthill3.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.equals.EqualsCriterion;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.present.PresentCriterion;
import com.torrotix.anthill3.domain.script.agentfilter.AgentFilterScript;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgentFilterImplVariableXMLImporterExporter extends AgentFilterXMLImporterExporter {
    /**
     * The current version of the agent-filter-variable class.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AgentFilterImplVariable agentFilter = (AgentFilterImplVariable) obj;
        Document doc = context.getDocument();
        Element element = createPersistentDependentElement(agentFilter, context, name,
                CURRENT_VERSION);
        doBaseExport(element, agentFilter, context);

        // handle the criteria
        Element criteriaElement = doc.createElement("criteria");

        // Each criterion is written by exportXML under the name criterion, in list order.
        VariableBasedCriterion[] criterion = agentFilter.getCriteriaArray();
        for (int i = 0; i < criterion.length; i++) {
            criteriaElement.appendChild(exportXML(criterion[i], "criterion", context));
        }

        element.appendChild(criteriaElement);

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentClass(element);
        getPersistentVersion(element);

        AgentFilterImplScripted agentFilter = null;

        // The rebuilt variable filter serves only to collect criteria before conversion; it is not
        // returned.
        AgentFilterImplVariable origAgentFilter = (AgentFilterImplVariable) super.doImport(element,
                context);

        try {
            StringBuffer scriptBody = new StringBuffer();

            Element criteriaElement = DOMUtils.getFirstChild(element, "criteria");

            // Expects a criteria child; criterion children are imported in document order.
            Element[] criterionElements = DOMUtils.getChildElementArray(criteriaElement,
                    "criterion");
            for (int i = 0; i < criterionElements.length; i++) {
                origAgentFilter.addCriterion((VariableBasedCriterion) importXML(
                        criterionElements[i], context));
            }

            VariableBasedCriterion[] crits = origAgentFilter.getCriteriaArray();
            for (int i = 0; i < crits.length; i++) {
                VariableBasedCriterion crit = crits[i];
                // Criteria that are neither equals nor present criteria are left out of the
                // generated script.
                if (EqualsCriterion.class.isInstance(crit)) {
                    EqualsCriterion equals = (EqualsCriterion) crit;
                    if (scriptBody.length() > 0) {
                        scriptBody.append(", ");
                    }

                    // A comma precedes every entry but the first. For example, name os with value
                    // linux becomes Variable.equals("os", "linux").
                    scriptBody.append("Variable.equals(" + "\""
                            + escapeScriptString(equals.getVariableName()) + "\", \""
                            + escapeScriptString(equals.getVariableValue()) + "\")");
                }
                else if (PresentCriterion.class.isInstance(crit)) {
                    PresentCriterion present = (PresentCriterion) crit;
                    if (scriptBody.length() > 0) {
                        scriptBody.append(", ");
                    }
                    scriptBody.append("Variable.isPresent(" + "\""
                            + escapeScriptString(present.getVariableNameRequired()) + "\")");
                }
            }

            // The prefix is inserted last. Equals os=linux plus present java give: return
            // Where.isAll(new Criteria[]{Variable.equals("os", "linux"),
            // Variable.isPresent("java")}); With no criteria the array is empty.
            scriptBody.insert(0, "return Where.isAll(new Criteria[]{");
            scriptBody.append("});");

            AgentFilterScript script = new AgentFilterScript();
            script.setName("Imported Agent Filter Script");
            script.setBody(scriptBody.toString());
            script.setLanguage("beanshell");
            // The new script is handed to the import context as an imported object; its fixed name
            // is why the warning asks for a rename.
            context.addImportedObject(script);
            context.addProcessResult("Created \"Imported Agent Filter Script\": please rename",
                    Severity.WARN);

            agentFilter = new AgentFilterImplScripted();
            agentFilter.setAgentFilterScript(script);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return agentFilter;
    }

    /**
     * Escapes backslashes and double quotes so the value stays inside a script string literal.
     */
    private static String escapeScriptString(String value) {
        // A null value returns null, which the concatenation above writes as the text null inside
        // the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled before quotes are escaped; in the other order, the backslash
        // added for each quote would itself be doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
