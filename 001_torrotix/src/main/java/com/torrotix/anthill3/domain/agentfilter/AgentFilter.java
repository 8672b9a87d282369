/*
 * Base type for agent filters, which narrow a list of service endpoints to those a job may use and
 * return them as AgentFilterResults. Subclasses supply the filtering and duplicate; each filter
 * carries an optional name that is persisted and serialized to XML.
 */
package com.torrotix.anthill3.domain.agentfilter;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.Serializable;
import java.util.Map;

@XMLSerializableElement(name="agent-filter")
public abstract class AgentFilter 
        extends AbstractPersistentDependent 
        implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @XMLBasicElement(name="name")
    protected String name = null;
    
    
    public AgentFilter() {
        super();
    }
    
    
    public void setName(String value) {
        // An empty string is stored as null, so an empty name and no name are the same state.
        value = "".equals(value) ? null : value;
        name = value;
    }
    
    
    public String getName() {
        return name;
    }
    
    
    public AgentFilterResults filter(ServiceEndpoint[] agentList) {
        return filter(agentList, null);
    }
    
    
    public abstract AgentFilterResults filter(ServiceEndpoint[] agentList, Map<String, Object> buildContext);

    public abstract AgentFilter duplicate();
    
    
    /**
     * Copies the name through setName; subclasses override this to copy their own state and then
     * call it.
     */
    protected void copyCommonAttributes(AgentFilter other) {
        other.setName(getName());
    }
}
