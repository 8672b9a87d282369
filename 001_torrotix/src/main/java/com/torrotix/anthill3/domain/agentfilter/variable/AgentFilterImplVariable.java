/*
 * Filters service endpoints by querying each endpoint's variable service and keeping only those
 * whose variables satisfy every criterion in an ordered list. Each endpoint gets its own client
 * from a factory, which is looked up lazily in a service registry; both can be supplied through
 * the protected setters instead. The criteria list is edited through add and remove methods that
 * mark the object dirty, and duplicate copies each criterion. Results are always returned as not
 * cacheable.
 */
package com.torrotix.anthill3.domain.agentfilter.variable;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.anthill3.domain.agentfilter.variable.criteria.VariableBasedCriterion;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgentFilterImplVariable extends AgentFilter {

    private static final long serialVersionUID = -4769693010687380899L;

    private static final Logger log = Logger.getLogger(AgentFilterImplVariable.class);

    /**
     * Package-visible so the marshaller in this package can replace the whole list. The list order
     * is the order in which criteria are evaluated.
     */
    List<VariableBasedCriterion> criteriaList = new ArrayList<VariableBasedCriterion>();

    private ServiceRegistry serviceRegistry;

    private VarServiceClientFactory varServiceClientFactory;

    @Override
    public AgentFilterResults filter(ServiceEndpoint[] input, Map<String, Object> context) {

        ServiceEndpoint[] result = null;

        List<ServiceEndpoint> resultList = new ArrayList<ServiceEndpoint>();

        // Endpoints are checked one at a time, in input order. With an empty criteria list, every
        // endpoint whose variables can be listed is accepted.
        for (ServiceEndpoint element : input) {
            boolean agentOk = true;
            VarServiceClient client = newVarServiceClient(element);
            try {
                Variable[] agentVariableArray = client.list();
                // Stops at the first criterion that fails, so later criteria are not evaluated for
                // that endpoint.
                for (VariableBasedCriterion crit : criteriaList) {
                    if (!crit.evaluate(agentVariableArray)) {
                        agentOk = false;
                        break;
                    }
                }
            }
            catch (IOException ioe) {
                // An I/O or service error excludes only that endpoint; the remaining endpoints are
                // still checked.
                log.error("Could not retrieve variables from endpoint: "
                        + element);
                agentOk = false;
            }
            catch (InternalServiceException ise) {
                log.error("Could not retrieve variables from endpoint: "
                        + element);
                agentOk = false;
            }
            if (agentOk) {
                resultList.add(element);
            }
        }

        result = new ServiceEndpoint[resultList.size()];
        resultList.toArray(result);

        return new AgentFilterResults(result, false);
    }

    /**
     * Adds a criterion to this variable filter.
     *
     * @param crit
     *            the criterion to add
     */
    public void addCriterion(VariableBasedCriterion crit) {
        // Duplicates are allowed; a criterion added twice is evaluated twice.
        setDirty();
        criteriaList.add(crit);
    }

    /**
     * Remove a specific Variable from this Variable Filter. Equality is decided
     * by method.equals..
     *
     * @param crit
     *            The Variable to remove
     */
    public void removeCriteria(VariableBasedCriterion crit) {
        this.setDirty();
        // Removes only the first element equal to crit; if none matches, the list is unchanged,
        // but the object is still marked dirty.
        criteriaList.remove(crit);
    }

    /**
     * Remove a Variable for decided by index.
     *
     * @param index
     *            the index of the Variable to remove
     */
    public void removeCriteria(int index) {
        this.setDirty();
        // An index outside the list throws IndexOutOfBoundsException after the object has already
        // been marked dirty.
        criteriaList.remove(index);
    }

    /**
     * Returns a new array each time, so callers can iterate over it while the list itself is being
     * changed.
     */
    public VariableBasedCriterion[] getCriteriaArray() {
        VariableBasedCriterion[] result = new VariableBasedCriterion[criteriaList
                .size()];
        criteriaList.toArray(result);
        return result;
    }

    @Override
    public String toString() {
        String result = null;

        StringBuffer buf = new StringBuffer();

        String newline = System.getProperty("line.separator");

        buf.append("AgentFilterImplVariable ");

        for (int i = 0; i < criteriaList.size(); i++) {
            // allows each criteria to take care of it's own formatting and
            // toString.
            buf.append(newline);
            buf.append(criteriaList.get(i));
        }

        buf.append(newline);
        result = buf.toString();

        return result;
    }

    @Override
    public AgentFilterImplVariable duplicate() {
        AgentFilterImplVariable dupe = new AgentFilterImplVariable();
        copyCommonAttributes(dupe);
        return dupe;
    }

    @Override
    protected void copyCommonAttributes(AgentFilter filter) {
        // The cast fails for a target of another class. Each criterion is copied with duplciate
        // and added through addCriterion, which also marks the target dirty.
        AgentFilterImplVariable varfilter = (AgentFilterImplVariable) filter;

        VariableBasedCriterion[] criteria = this.getCriteriaArray();

        for (VariableBasedCriterion element : criteria) {
            varfilter.addCriterion(element.duplciate());
        }

        super.copyCommonAttributes(filter);
    }

    protected VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        VarServiceClientFactory factory = getVarServiceClientFactory();
        return factory.newVarServiceClient(endpoint);
    }

    /**
     * Falls back to the process-wide registry instance only when none has been set.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }

        return serviceRegistry;
    }

    protected synchronized void setServiceRegistry(
                                                   ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected synchronized VarServiceClientFactory getVarServiceClientFactory() {
        // Looked up by name only once, then reused for the client of every endpoint.
        if (varServiceClientFactory == null) {
            ServiceRegistry registry = getServiceRegistry();
            String serviceName = "VarServiceClientFactory";
            varServiceClientFactory = (VarServiceClientFactory) registry
                    .getService(serviceName);
        }

        return varServiceClientFactory;
    }

    protected synchronized void setVarServiceClientFactory(
                                                           VarServiceClientFactory varServiceClientFactory) {
        this.varServiceClientFactory = varServiceClientFactory;
    }
}
