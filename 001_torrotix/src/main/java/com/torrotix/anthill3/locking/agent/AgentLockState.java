package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.RequestPriority.BasePriority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lock state of one agent: its config, the permits held and the directories locked on it.
 * A directory is held by one acquirer at a time, which may lock it more than once.
 */
public class AgentLockState {
    private AgentLockConfig config;
    private int permits;
    private final Map<String, List<Object>> directoryHolders = new HashMap<String, List<Object>>();

    AgentLockState(AgentLockConfig config) {
        this.config = config;
    }

    public AgentLockConfig getConfig() {
        return config;
    }

    /**
     * @return the number of permits held
     */
    public int getPermits() {
        return permits;
    }

    void setConfig(AgentLockConfig config) {
        this.config = config;
    }

    /**
     * High-priority requests may fill every permit, normal ones all but the high-priority reserve,
     * low ones no more than the low-priority cap as well.
     */
    int getPermitLimit(BasePriority priority) {
        int unreserved = config.getMaxPermits() - config.getMinHighPermits();
        switch (priority) {
            case HIGH:
                return config.getMaxPermits();
            case NORMAL:
                return unreserved;
            default:
                return Math.min(config.getMaxLowPermits(), unreserved);
        }
    }

    boolean canGrant(Object acquirer, int requested, Collection<String> directories, BasePriority priority) {
        if (requested > 0 && permits + requested > getPermitLimit(priority)) {
            return false;
        }
        for (String directory : directories) {
            List<Object> holders = directoryHolders.get(directory);
            if (holders != null && !holders.isEmpty() && !holders.get(0).equals(acquirer)) {
                return false;
            }
        }
        return true;
    }

    void grant(Object acquirer, int requested, Collection<String> directories) {
        permits += requested;
        for (String directory : directories) {
            List<Object> holders = directoryHolders.get(directory);
            if (holders == null) {
                holders = new ArrayList<Object>();
                directoryHolders.put(directory, holders);
            }
            holders.add(acquirer);
        }
    }

    void releasePermits(int released) {
        permits = Math.max(0, permits - released);
    }

    void releaseDirectories(Object acquirer, Collection<String> directories) {
        for (String directory : directories) {
            List<Object> holders = directoryHolders.get(directory);
            if (holders != null) {
                holders.remove(acquirer);
                if (holders.isEmpty()) {
                    directoryHolders.remove(directory);
                }
            }
        }
    }

    /**
     * @return throughput divided by permits held plus one: the agent that does the most with the
     *         least load weighs most
     */
    double getWeight() {
        return (double) config.getThroughput() / (permits + 1);
    }

    AgentLockState copy() {
        AgentLockState copy = new AgentLockState(config);
        copy.permits = permits;
        for (Map.Entry<String, List<Object>> entry : directoryHolders.entrySet()) {
            copy.directoryHolders.put(entry.getKey(), new ArrayList<Object>(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString() {
        return "AgentLockState[permits " + permits + ", directories " + directoryHolders.keySet() + ", " + config + "]";
    }
}
