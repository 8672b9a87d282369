/*
 * Orders AgentStatus values by ascending throughput: for throughputs 3 and 5, compare returns 3 -
 * 5 = -2, so the first comes first.
 */
package com.torrotix.anthill3.services.agent;

import java.util.Comparator;

/**
 * Compares two AgentStatus object on their throughput.
 */
public class ThroughputComparator implements Comparator<AgentStatus> {
    public static final ThroughputComparator INSTANCE = new ThroughputComparator();

    @Override
    public int compare(AgentStatus o1, AgentStatus o2) {
        return o1.getThroughput() - o2.getThroughput();
    }
}
