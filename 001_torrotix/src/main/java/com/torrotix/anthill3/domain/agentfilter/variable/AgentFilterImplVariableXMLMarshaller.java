/*
 * Writes a variable agent filter as an agent-filter element holding its class, its name and one
 * child element per criterion, and reads such an element back. Only equals and present criteria
 * are supported, and marshal rejects any other type with a MarshallingException. Unmarshal sets
 * the name through field injection and assigns the criteria list directly rather than through
 * addCriterion.
 */
package com.torrotix.anthill3.domain.agentfilter.variable;

import com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.equals.EqualsCriterion;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.present.PresentCriterion;
import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgentFilterImplVariableXMLMarshaller extends AbstractXMLMarshaller<AgentFilterImplVariable> {

    private static final long serialVersionUID = 1L;

    private static final String AGENT_FILTER = "agent-filter";
    private static final String CLASS = "class";
    private static final String NAME = "name";

    private static final String VARIABLE_NAME = "variable_name";
    private static final String VARIABLE_VALUE = "variable_value";

    private static final String EQUALS_TYPE = "equals_criterion";
    private static final String PRESENT_TYPE = "present_criterion";


    public Element marshal(AgentFilterImplVariable agentFilter, Document doc) throws MarshallingException {
        // Example: an equals criterion os=linux yields an equals_criterion element holding
        // variable_name os and variable_value linux.
        Element result = doc.createElement(AGENT_FILTER);
        result.setAttribute(CLASS, agentFilter.getClass().getName());

        appendChildTextElement(result, NAME, agentFilter.getName());

        VariableBasedCriterion[] criteriaArray = agentFilter.getCriteriaArray();
        for (VariableBasedCriterion element : criteriaArray) {
            if (element instanceof EqualsCriterion) {
                EqualsCriterion equalsCrit = (EqualsCriterion)element;
                Element equalsCritElement = doc.createElement(EQUALS_TYPE);
                appendChildTextElement(equalsCritElement, VARIABLE_NAME, equalsCrit.getVariableName());
                appendChildTextElement(equalsCritElement, VARIABLE_VALUE, equalsCrit.getVariableValue());

                result.appendChild(equalsCritElement);
            }
            else if (element instanceof PresentCriterion) {
                PresentCriterion presentCrit = (PresentCriterion)element;
                Element presentCritElement = doc.createElement(PRESENT_TYPE);
                appendChildTextElement(presentCritElement, VARIABLE_NAME, presentCrit.getVariableNameRequired());
                result.appendChild(presentCritElement);
            }
            else {
                // Throwing here, rather than skipping, keeps an unknown criterion from being
                // dropped from the output without notice.
                throw new MarshallingException("Unknown criterion type: " + element.getClass());
            }
        }

        return result;
    }


    public AgentFilterImplVariable unmarshal(Element element) throws MarshallingException {
        AgentFilterImplVariable result = null;

        try {
            // A null element yields null rather than an empty filter.
            if (element != null) {
                result = new AgentFilterImplVariable();

                // The name is written into the field called name through class metadata rather
                // than through a setter.
                ClassMetaData<AgentFilterImplVariable> cmd = ClassMetaData.get(AgentFilterImplVariable.class);

                String name = DOMUtils.getFirstChildText(element, NAME);
                cmd.injectFieldValue(result,  "name", name);

                List<VariableBasedCriterion> critList = new ArrayList<VariableBasedCriterion>();

                // All equals criteria are read before all present criteria. A list that
                // interleaved them comes back regrouped: present then equals is marshalled in that
                // order, but returns as equals then present.
                Element[] equalsCritElementArray = DOMUtils.getChildElementArray(element, EQUALS_TYPE);
                for (Element equalsCritElement: equalsCritElementArray) {
                    String varName = DOMUtils.getFirstChildText(equalsCritElement, VARIABLE_NAME);
                    String varValue = DOMUtils.getFirstChildText(equalsCritElement, VARIABLE_VALUE);

                    critList.add(new EqualsCriterion(varName, varValue));
                }

                Element[] presentCritElementArray = DOMUtils.getChildElementArray(element, PRESENT_TYPE);
                for (Element presentCritElement: presentCritElementArray) {
                    String varName = DOMUtils.getFirstChildText(presentCritElement, VARIABLE_NAME);

                    critList.add(new PresentCriterion(varName));
                }

                // Replaces the list created by the constructor, bypassing addCriterion and its
                // dirty marking.
                result.criteriaList = critList;
            }
        }
        catch (Exception e) {
            // Any failure here, including one during field injection, is rethrown as a
            // MarshallingException.
            throw new MarshallingException(e);
        }

        return result;
    }

}
