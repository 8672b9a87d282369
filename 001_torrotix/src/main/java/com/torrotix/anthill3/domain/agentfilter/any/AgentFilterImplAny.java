/*
 * Agent filter that accepts every endpoint offered to it and never narrows the list.
 */
package com.torrotix.anthill3.domain.agentfilter.any;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterResults;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.Map;

@XMLSerializableElement(name="agent-filter")
public class AgentFilterImplAny 
        extends AgentFilter {
    
    private static final long serialVersionUID = 7006063080139182176L;

    
    public AgentFilterImplAny() {
        super();
    }

    
    @Override
    public String getName() {
        // Falls back to "Any" when no name is set; because setName turns "" into null, an empty
        // name also shows as "Any".
        return (name == null) ? "Any" : name;
    }

    
    @Override
    public AgentFilterResults filter(ServiceEndpoint[] agentList, Map<String, Object> buildContext) {
        // Returns the input array as given, with cacheable false; the build context is ignored.
        return new AgentFilterResults(agentList, false);
    }
    

    @Override
    public String toString() {
           
        return "AgentFilterImplAny {"
                    + "\n}";
    }
   
    
    @Override
    public AgentFilterImplAny duplicate() {
        AgentFilterImplAny dupe = new AgentFilterImplAny();
        // The copy gets only the name, which is all the state this filter has.
        copyCommonAttributes(dupe);
        return dupe;
    }
}
