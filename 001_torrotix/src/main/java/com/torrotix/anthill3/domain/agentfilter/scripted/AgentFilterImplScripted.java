/*
 * Filters a set of service endpoints by running a stored agent-filter script that must return a
 * Criteria, then applying that Criteria to the agents behind the endpoints. The script is
 * referenced by a persisted Handle and is dereferenced lazily by getAgentFilterScript. Changing
 * the handle clears the resolved script, the cached criteria and the cached results together, so
 * none of them outlives the script it came from. filter calls getCriteria, which evaluates the
 * script body with the caller's context, then restores one Agent per endpoint, runs the criteria
 * and maps the matches back to input endpoints. Criteria and results are each kept only when they
 * report themselves cacheable.
 */
package com.torrotix.anthill3.domain.agentfilter.scripted;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.script.agentfilter.AgentFilterScript;
import com.torrotix.anthill3.domain.script.agentfilter.criteria.Criteria;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@XMLSerializableElement(name = "agent-filter")
public class AgentFilterImplScripted extends AgentFilter {

    /**
     * The version of the agent-filter-scripted class.
     */
    private static final long serialVersionUID = -6630880618058990193L;
    private static final Logger log = Logger.getLogger(AgentFilterImplScripted.class.getName());

    /**
     * The handle to the agent-filter-script.
     */
    @XMLBasicElement(name = "handle")
    protected Handle agentFilterScriptHandle = null;
    /**
     * The agent-filter-script.
     */
    protected transient AgentFilterScript agentFilterScript = null;
    /**
     * The cached criteria.
     */
    protected transient Criteria cachedCriteria;
    /**
     * Holds the results of a filter call whose criteria were result-cacheable. Once set, filter
     * returns it on every later call without looking at the input or the context, until the script
     * handle changes.
     */
    protected transient AgentFilterResults cachedResults;

    /**
     * Default constructor.
     */
    public AgentFilterImplScripted() {
    }

    /**
     * Constructor.
     *
     * @param agentFilterScript
     *            the script that supplies the criteria to use
     */
    public AgentFilterImplScripted(AgentFilterScript agentFilterScript) {
        // Goes through the public setter, so both the handle and the resolved script object are
        // set.
        setAgentFilterScript(agentFilterScript);
    }

    /**
     * Pass through method to retrieve the agent-filter-script.
     *
     * @return the agent-filter-script
     */
    public AgentFilterScript getAgentFilterScript() {
        // Dereferences at most once per handle; the resolved script is kept until the handle
        // setter clears it. With no handle this returns null.
        if (agentFilterScript == null && agentFilterScriptHandle != null) {
            agentFilterScript = (AgentFilterScript) agentFilterScriptHandle.dereference();
        }

        return agentFilterScript;
    }

    /**
     * Pass through method to set the agent-filter-script.
     *
     * @param agentFilterScript
     *            the agent filter script
     */
    public void setAgentFilterScript(AgentFilterScript agentFilterScript) {
        // The handle setter must run first, because a handle change nulls agentFilterScript.
        // Assigning the object afterwards keeps it, so it is not dereferenced again; swapping
        // these two lines would leave the field null.
        setAgentFilterScript(Handle.valueOf(agentFilterScript));
        this.agentFilterScript = agentFilterScript;
    }

    /**
     * Set the handle of the agent-filter-script object.
     *
     * @param agentFilterScriptHandle
     *            the handle of the agent-filter-script
     */
    protected void setAgentFilterScript(Handle agentFilterScriptHandle) {
        // set the attribute
        if (agentFilterScriptHandle == null ? this.agentFilterScriptHandle != null : !agentFilterScriptHandle.equals(this.agentFilterScriptHandle)) {
            // An equal handle changes nothing, so setting the same script again keeps the caches.
            // A different handle, or a newly null one, marks the object dirty and drops every
            // value derived from the old script.
            this.setDirty();
            this.agentFilterScript = null;
            this.cachedCriteria = null;
            this.cachedResults = null;
            this.agentFilterScriptHandle = agentFilterScriptHandle;
        }
    }

    /**
     * Synchronized on the same lock as getCriteria, so both cache fields are read and written
     * under one monitor.
     */
    @Override
    public synchronized AgentFilterResults filter(ServiceEndpoint[] input,
                                                  Map<String, Object> context) {

        AgentFilterResults result = null;
        if (this.cachedResults != null) {
            result = cachedResults;
        }
        else {
            // Null here means the script body was null, empty or only whitespace.
            Criteria criteria = getCriteria(context);
            if (criteria != null) {
                // Every endpoint must resolve to an agent. One unresolved endpoint aborts the
                // whole call with a RuntimeException, and a PersistenceException is rethrown
                // unchecked.
                Agent[] agents = new Agent[input.length];
                try {
                    for (int i = 0; i < input.length; i++) {
                        Agent agent = AgentFactory.getInstance().restoreByEndpoint(input[i]);
                        if (agent == null) {
                            throw new RuntimeException("Unable to restore a agent for endpoint " + input[i].getEndpointId());
                        }
                        agents[i] = agent;
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }

                Agent[] agentMatchArray;
                try {
                    // Failures inside the criteria are logged and rethrown, so no partial result
                    // is returned or cached.
                    agentMatchArray = criteria.filter(agents);
                }
                catch (RuntimeException e) {
                    // log error message
                    log.error(e);
                    // re-throw it to signal calling code that the filtering
                    // didn't happen
                    throw e;
                }

                List<ServiceEndpoint> resultList = new LinkedList<ServiceEndpoint>();
                // A matched agent is kept only if its endpoint equals some input endpoint, so the
                // criteria cannot add endpoints that were not in the input. The output follows the
                // order of the matches: input [A,B,C] with matches [C,A] gives [C,A].
                for (Agent element : agentMatchArray) {
                    for (ServiceEndpoint inputEndpoint : input) {
                        if (element.getEndpoint().equals(inputEndpoint)) {
                            resultList.add(element.getEndpoint());
                            break;
                        }
                    }
                }

                ServiceEndpoint[] filteredEndpoints = new ServiceEndpoint[resultList.size()];
                resultList.toArray(filteredEndpoints);

                // The results object carries the same cacheable flag that decides whether it is
                // stored below.
                boolean isResultCacheable = criteria.isResultCacheable();
                result = new AgentFilterResults(filteredEndpoints, isResultCacheable);
                // only cache returned result if resultCacheable returns true
                if (isResultCacheable) {
                    this.cachedResults = result;
                }
            }
            else {
                // if criteria could not be built, just return the input
                result = new AgentFilterResults(input, false);
            }
        }
        return result;
    }

    /**
     * Retrieve the criteria setup for this agent filter. Cache it for later use
     * if the criteria is cacheable
     *
     * @param context
     *            The context used to inject into the agent filter script
     * @return The criteria for this agent filter.
     */
    protected synchronized Criteria getCriteria(Map<String, Object> context) {
        Criteria criteria = null;
        if (this.cachedCriteria != null) {
            criteria = this.cachedCriteria;
        }
        else {
            // Without a cacheable criteria already stored, the script is evaluated again on every
            // call, using the context passed to that call.
            String scriptLang = getAgentFilterScript().getLanguage();
            String scriptBody = getAgentFilterScript().getBody();

            if (scriptBody != null && scriptBody.trim().length() != 0) {
                // This package name is handed to the evaluator along with the context; the value
                // the script returns becomes the criteria.
                String[] packages = { "com.torrotix.anthill3.domain.script.agentfilter.criteria" };

                Object scriptResult = ScriptEvaluator.evaluate(scriptBody, scriptLang, context,
                        packages, null);

                // A null return value, or one that is not a Criteria, is an error; the message
                // names the actual type.
                if (!Criteria.class.isInstance(scriptResult)) {
                    if (scriptResult == null) {
                        throw new RuntimeException(
                                "AgentFilterScript Returned Unexpected response of type: null");
                    }
                    else {
                        throw new RuntimeException(
                                "AgentFilterScript Returned Unexpected response of type: "
                                        + scriptResult.getClass().getName());

                    }
                }
                criteria = (Criteria) scriptResult;
                // Object cacheability controls reuse of the criteria itself. It is separate from
                // the result cacheability checked in filter.
                if (criteria.isObjectCacheable()) {
                    this.cachedCriteria = criteria;
                }
            }
            else {
                // An empty or blank body is only logged at debug level, and null is returned, so
                // filter passes the input through unchanged.
                log.debug("no agent-filter script");
            }
        }
        return criteria;
    }

    @Override
    public String getName() {
        // Name precedence: first the script's name, then the name stored in the superclass, then
        // this fixed default.
        String name = "Scripted Filter";

        // If a agent filter script is present, use it's name for this object.
        if (getAgentFilterScript() != null) {
            name = getAgentFilterScript().getName();
        }
        else if (super.getName() != null) {
            name = super.getName();
        }

        return name;
    }

    @Override
    public String toString() {
        String result = null;

        StringBuilder buf = new StringBuilder();

        String newline = System.getProperty("line.separator");

        buf.append("AgentFilterImplVariable ");

        buf.append(newline);

        result = buf.toString();

        return result;
    }

    @Override
    public AgentFilterImplScripted duplicate() {
        // The copy gets the same script through copyCommonAttributes but starts with empty caches,
        // so it evaluates the script again on first use.
        AgentFilterImplScripted dupe = new AgentFilterImplScripted();
        copyCommonAttributes(dupe);
        return dupe;
    }

    @Override
    protected void copyCommonAttributes(AgentFilter filter) {
        super.copyCommonAttributes(filter);

        // Only targets of this class receive the script; other AgentFilter subclasses get just the
        // superclass attributes.
        if (AgentFilterImplScripted.class.isInstance(filter)) {
            AgentFilterImplScripted varfilter = (AgentFilterImplScripted) filter;
            varfilter.setAgentFilterScript(getAgentFilterScript());
        }
    }
}
