package com.torrotix.anthill3.services.workflow;

import com.torrotix.commons.dag.Graph;

/**
 * Specialization of the DAG used by the status service. <p>
 * 
 * The data of each Vertex is a Handle that is being represented in this DAG.
 * 
 * @see com.torrotix.anthill3.domain.persistent.Handle
 */
public class WorkflowStatusGraph extends Graph {}
