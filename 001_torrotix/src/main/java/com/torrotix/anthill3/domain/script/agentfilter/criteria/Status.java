/*
 * Factory holder returning a new online-agent criteria on each call.
 */
package com.torrotix.anthill3.domain.script.agentfilter.criteria;

abstract class Status {
    
    public static Criteria online() {
        return new OnlineCriteria();
    }
}
