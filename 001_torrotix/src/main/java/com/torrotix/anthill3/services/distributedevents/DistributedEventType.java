/*
 * Kinds of distributed event: agent updates and dependency updates.
 */
package com.torrotix.anthill3.services.distributedevents;

public enum DistributedEventType {
    AgentUpdate,
    DependencyUpdate,

}
