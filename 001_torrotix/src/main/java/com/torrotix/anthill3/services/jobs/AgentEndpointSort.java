/*
 * Orders agent service endpoints by EndpointThroughputWeightFunction weight, using the comparator
 * from JavaUtilFactory.reverseOrder and lock state from the agent lock manager.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.services.lock.LockManagerService;
import com.torrotix.commons.util.weighted.Weighted;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.jdkfactory.JavaUtilFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgentEndpointSort {
    public void sortAgentEndpoints(List<ServiceEndpoint> endpointSortList) {
        final JavaUtilFactory javaUtil = new JavaUtilFactory();
        final Comparator<Double> comparator = javaUtil.reverseOrder();
        final EndpointThroughputWeightFunction weightFunction =
            new EndpointThroughputWeightFunction(
                    LockManagerService.getAgentLockManager());
        // Weighted.sort reorders the list it is given; the array overload below depends on that.
        new Weighted().sort(endpointSortList, weightFunction, comparator);
    }

    public ServiceEndpoint[] sortAgentEndpoints(ServiceEndpoint[] endpointArray) {
        final List<ServiceEndpoint> endpointSortList = new ArrayList<ServiceEndpoint>();
        Collections.addAll(endpointSortList, endpointArray);
        sortAgentEndpoints(endpointSortList);
        // The list holds exactly as many elements as the array, so toArray writes the sorted
        // endpoints back into endpointArray and returns that same array.
        return endpointSortList.toArray(endpointArray);
    }
}
